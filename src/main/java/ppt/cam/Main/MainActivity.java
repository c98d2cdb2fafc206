/*
 * Builds the app's four-tab home screen, starting OnlineService before the tabs and fetching its
 * shared instance. Each tab hosts an activity through an Intent: camera list, events, files and
 * about. Each tab's indicator shows a label and an icon. Each label comes from the string
 * resources and is also the tab's tag, so onTabChanged compares the tag against those same
 * resources. It then repaints all four indicators by child index: the chosen one gets its _s icon
 * and top_backgound_color text, the rest get their plain icon and black_font. Adding, removing or
 * reordering tabs means updating those indices and drawables too.
 */
package ppt.cam.Main;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import ppt.Studio.Core.OnlineService;

import x.ppt.cam.R;

public class MainActivity extends TabActivity
{
	/**
	 * Set once in onCreate before any createTab call, because both createTab and the listener need
	 * it.
	 */
	TabHost tabHost;
	
	OnlineService ons;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.main);
		
		tabHost = getTabHost();
		
		// Started before any tab activity is created, since EventView fetches the same
		// OnlineService instance in its own onCreate.
		Intent i = new Intent(MainActivity.this,OnlineService.class);
		startService(i);
		
		ons=OnlineService.getInstance(this);
		
		Intent dev=new Intent(this, DevListView.class);
		// The first tab is child 0 and starts with its selected icon, because nothing repaints the
		// indicators before a tab change.
		createTab(getResources().getString(R.string.TabbarItem_Title_Camera), R.drawable.main_buttom_camera_s, dev);
		
		Intent event=new Intent(this, EventView.class);
		// Children 1 to 3 start with plain icons. The order of these calls fixes the child indices
		// that onTabChanged uses.
		createTab(getResources().getString(R.string.TabbarItem_Title_Event), R.drawable.main_buttom_event, event);
		
		Intent file=new Intent(this, FileView.class);
		createTab(getResources().getString(R.string.TabbarItem_Title_File), R.drawable.main_bottom_file, file);
		
		Intent about=new Intent(this, AboutView.class);
		createTab(getResources().getString(R.string.TabbarItem_Title_Info), R.drawable.main_buttom_about, about);
		
		tabHost.setOnTabChangedListener(new tabhosts());
		
		tabHost.setCurrentTab(0);
		
	}	
	
	
	/**
	 * Tag and label are the same string s.
	 */
	private void createTab(String s, int tabbarItemImage, Intent intent) {
		tabHost.addTab(tabHost.newTabSpec(s)
				.setIndicator(createTabView(s,tabbarItemImage))
				.setContent(intent));
	}
	
	private View createTabView(String s, int tabbarItemImage) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_main_indicator, null);
		TextView tv = (TextView)view.findViewById(R.id.tv_tab);
		tv.setText(s);
		// Every label starts in the selected color, including the three unselected tabs, until the
		// first tab change repaints them with black_font.
		tv.setTextColor(getResources().getColor(R.color.top_backgound_color));
		
		ImageView iv = (ImageView)view.findViewById(R.id.image_tab);
		// The icon is set as the background, and onTabChanged swaps it the same way.
		iv.setBackgroundResource(tabbarItemImage);
		
		return view;
		
	}
	/**
	 * Repaints all four indicators on each change rather than only the two that changed, so no
	 * record of the previous tab is needed.
	 */
	class tabhosts implements TabHost.OnTabChangeListener {

		@Override
		public void onTabChanged(String tabId) {
			// The resources are read on every change, so the comparison uses the same localized
			// strings the tags were made from. A tag that matches none of the four labels leaves
			// every indicator as it was.
			if(getResources().getString(R.string.TabbarItem_Title_Camera).equals(tabId)){	
				
				//选中
				ImageView iv1 = (ImageView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.image_tab);
				TextView tv1 = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.tv_tab);
						
				iv1.setBackgroundResource(R.drawable.main_buttom_camera_s);
				tv1.setTextColor(getResources().getColor(R.color.top_backgound_color));
				 
				//未选中				
				ImageView iv2 = (ImageView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.image_tab);
				// Children are looked up again on each change. getChildAt returns null if fewer
				// than four tabs exist, so these indices must match the createTab calls.
				TextView tv2 = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tv_tab);

				iv2.setBackgroundResource(R.drawable.main_buttom_event);
				tv2.setTextColor(getResources().getColor(R.color.black_font));  
				
				//未选中
				ImageView iv3 = (ImageView)tabHost.getTabWidget().getChildAt(2).findViewById(R.id.image_tab);
				TextView tv3 = (TextView)tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tv_tab);
						
				iv3.setBackgroundResource(R.drawable.main_bottom_file);
				tv3.setTextColor(getResources().getColor(R.color.black_font));
				
				//未选中
				ImageView iv4 = (ImageView)tabHost.getTabWidget().getChildAt(3).findViewById(R.id.image_tab);
				TextView tv4 = (TextView)tabHost.getTabWidget().getChildAt(3).findViewById(R.id.tv_tab);
						
				iv4.setBackgroundResource(R.drawable.main_buttom_about);
				tv4.setTextColor(getResources().getColor(R.color.black_font));
				
			}else if(getResources().getString(R.string.TabbarItem_Title_Event).equals(tabId)){
				//未选中
				ImageView iv1 = (ImageView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.image_tab);
				// Event chosen: in this branch, child 1 is the only one that gets an _s icon and
				// top_backgound_color text.
				TextView tv1 = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.tv_tab);
				
				iv1.setBackgroundResource(R.drawable.main_buttom_camera);
				tv1.setTextColor(getResources().getColor(R.color.black_font));
				
				//选中
				ImageView iv2 = (ImageView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.image_tab);
				TextView tv2 = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tv_tab);
				
				iv2.setBackgroundResource(R.drawable.main_buttom_event_s);
				tv2.setTextColor(getResources().getColor(R.color.top_backgound_color));
				
				//未选中
				ImageView iv3 = (ImageView)tabHost.getTabWidget().getChildAt(2).findViewById(R.id.image_tab);
				TextView tv3 = (TextView)tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tv_tab);
				
				iv3.setBackgroundResource(R.drawable.main_bottom_file);
				tv3.setTextColor(getResources().getColor(R.color.black_font));
				
				//未选中
				ImageView iv4 = (ImageView)tabHost.getTabWidget().getChildAt(3).findViewById(R.id.image_tab);
				TextView tv4 = (TextView)tabHost.getTabWidget().getChildAt(3).findViewById(R.id.tv_tab);
				
				iv4.setBackgroundResource(R.drawable.main_buttom_about);
				tv4.setTextColor(getResources().getColor(R.color.black_font));  
			}else if(getResources().getString(R.string.TabbarItem_Title_File).equals(tabId)){
				//未选中
				ImageView iv1 = (ImageView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.image_tab);
				// File chosen: children 0, 1 and 3 go back to plain icons and black_font, and only
				// child 2 takes main_bottom_file_s.
				TextView tv1 = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.tv_tab);
				
				iv1.setBackgroundResource(R.drawable.main_buttom_camera);
				tv1.setTextColor(getResources().getColor(R.color.black_font));
				
				//未选中
				ImageView iv2 = (ImageView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.image_tab);
				TextView tv2 = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tv_tab);
				
				iv2.setBackgroundResource(R.drawable.main_buttom_event);
				tv2.setTextColor(getResources().getColor(R.color.black_font));
				
				//选中
				ImageView iv3 = (ImageView)tabHost.getTabWidget().getChildAt(2).findViewById(R.id.image_tab);
				TextView tv3 = (TextView)tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tv_tab);
				
				iv3.setBackgroundResource(R.drawable.main_bottom_file_s);
				tv3.setTextColor(getResources().getColor(R.color.top_backgound_color));
				
				//未选中
				ImageView iv4 = (ImageView)tabHost.getTabWidget().getChildAt(3).findViewById(R.id.image_tab);
				TextView tv4 = (TextView)tabHost.getTabWidget().getChildAt(3).findViewById(R.id.tv_tab);
				
				iv4.setBackgroundResource(R.drawable.main_buttom_about);
				tv4.setTextColor(getResources().getColor(R.color.black_font));  
			}
			else if(getResources().getString(R.string.TabbarItem_Title_Info).equals(tabId)){
				//未选中
				ImageView iv1 = (ImageView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.image_tab);
				// About chosen: child 3 takes main_buttom_about_s and children 0 to 2 revert.
				TextView tv1 = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.tv_tab);
				
				iv1.setBackgroundResource(R.drawable.main_buttom_camera);
				tv1.setTextColor(getResources().getColor(R.color.black_font));
				
				//未选中
				ImageView iv2 = (ImageView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.image_tab);
				TextView tv2 = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tv_tab);
				
				iv2.setBackgroundResource(R.drawable.main_buttom_event);
				tv2.setTextColor(getResources().getColor(R.color.black_font));
				
				//未选中
				ImageView iv3 = (ImageView)tabHost.getTabWidget().getChildAt(2).findViewById(R.id.image_tab);
				TextView tv3 = (TextView)tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tv_tab);
				
				iv3.setBackgroundResource(R.drawable.main_bottom_file);
				tv3.setTextColor(getResources().getColor(R.color.black_font));
				
				//选中
				ImageView iv4 = (ImageView)tabHost.getTabWidget().getChildAt(3).findViewById(R.id.image_tab);
				TextView tv4 = (TextView)tabHost.getTabWidget().getChildAt(3).findViewById(R.id.tv_tab);
				
				iv4.setBackgroundResource(R.drawable.main_buttom_about_s);
				tv4.setTextColor(getResources().getColor(R.color.top_backgound_color));  
			}
			
		}
		
	}
}
