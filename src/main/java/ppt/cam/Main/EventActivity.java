/*
 * Hosts two tabs, each running EventView through an Intent, and recolors their labels when the
 * user switches tabs. Each label string is also the tab's tag, so onTabChanged matches the tag
 * against the same literals passed to createTab. Renaming a label means changing both places.
 */
package ppt.cam.Main;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import ppt.Studio.Core.OnlineService;

import x.ppt.cam.R;

public class EventActivity extends TabActivity
{
	TabHost tabHost;
	
	OnlineService ons;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.main_event_tab);
		
		tabHost = getTabHost();
		
		Intent eventIntent=new Intent(this, EventView.class);
		// Added first, so this tab is child 0 of the tab widget, and the listener below relies on
		// that index.
		createTab("事件", eventIntent);
		
		Intent fileIntent=new Intent(this, EventView.class);
		createTab("文件", fileIntent);
		
		tabHost.setOnTabChangedListener(new tabhosts());
		
		tabHost.setCurrentTab(0);
		
		
	}	
	
	/**
	 * The string s serves as both the tab tag and the indicator text.
	 */
	private void createTab(String s, Intent i) {
		tabHost.addTab(tabHost.newTabSpec(s)
				.setIndicator(createTabView(s))
				.setContent(i));
	}
	
	private View createTabView(String s) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_event_indicator, null);
		TextView tv = (TextView)view.findViewById(R.id.event_tab);
		tv.setText(s);
		
		return view;
	}
	
	class tabhosts implements TabHost.OnTabChangeListener {

		@Override
		public void onTabChanged(String tabId) {
			// The chosen tab's label turns black_font and the other turns item_color. With the
			// second tab chosen, child 1 gets black_font and child 0 gets item_color. Colors
			// change only on a switch, so before the first switch both labels keep the layout's
			// own color.
			if("事件".equals(tabId)){
				TextView tv1 = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.event_tab);
				tv1.setTextColor(getResources().getColor(R.color.black_font));
				
				TextView tv2 = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.event_tab);
				tv2.setTextColor(getResources().getColor(R.color.item_color));
			}
			else if("文件".equals(tabId)){
				TextView tv1 = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.event_tab);
				tv1.setTextColor(getResources().getColor(R.color.black_font));
				
				TextView tv2 = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.event_tab);
				tv2.setTextColor(getResources().getColor(R.color.item_color));
			}
			
		}
		
	}
}
