/*
 * Lists stored events from DataBaseOfEvent in a swipe list whose one swipe action deletes an
 * entry, and registers itself as the OnlineService data callback. eventList caches what the store
 * returned and eventAdapter is built once. getEventList reads the store only when eventList is
 * null, so callers clear it first to force a fresh read. Of the callbacks, only the LAN one with
 * device id "302" acts, and it refreshes the list on the UI thread.
 */
package ppt.cam.Main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.List;

import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DataBaseOfEvent;
import ppt.cam.Data.EventInfo;
import ppt.cam.UI.DensityUtil;
import ppt.cam.UI.SwipeMenuListView.SwipeMenu;
import ppt.cam.UI.SwipeMenuListView.SwipeMenuCreator;
import ppt.cam.UI.SwipeMenuListView.SwipeMenuItem;
import ppt.cam.UI.SwipeMenuListView.SwipeMenuListView;
import ppt.cam.UI.xEventListAdapter;

import x.ppt.cam.R;

public class EventView extends Activity implements IVideoDataCallCack
{
	
	private List<EventInfo> eventList;
	private SwipeMenuListView  eventListView;	
	private xEventListAdapter eventAdapter;	
	private OnlineService ons;
	DataBaseOfEvent ebv;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_event);
		
		ons=OnlineService.getInstance(this);
		
		// Makes this activity the receiver of the service's data callbacks, and onResume repeats
		// this.
		ons.setCallBackData(this);
		ebv=new DataBaseOfEvent(this);
		
		initView();
		getEventList();
	}	
	
	private void initView() 
	{
		SwipeMenuCreator creator ;
		eventListView = (SwipeMenuListView)findViewById(R.id.event_list);

		// step 1. create a MenuCreator
		creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// There is one item per row, so the click handler below always sees it as menu
				// index 0. Its width is 80 dp converted to pixels for the screen density.
				SwipeMenuItem openItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(0xf9,
						0x3f, 0x25)));
				// set item width
				openItem.setWidth(DensityUtil.dip2px(EventView.this, 80));
				// set item title
				openItem.setTitle(getResources().getString(R.string.DeviceList_Delete_Device_Title));
				// set item title fontsize
				openItem.setTitleSize(18);
				// set item title font color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(openItem);
			}
		};
		// set creator
		eventListView.setMenuCreator(creator);
		eventListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					// The event's time is the key passed to Del. The row leaves the list only if
					// Del reports success. getEventList then just notifies the adapter, because
					// both the list and the adapter already exist.
					if (ebv.Del(eventList.get(position).getTime())) 
					{
						eventList.remove(position);
						
						getEventList();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});

	}


	@Override 
	protected void onResume() 
	{  
	      ons.setCallBackData(this);
	      
	      // Read again: alarms may have been stored while another screen was shown.
	      eventList=null;
	      getEventList();
	      
	      super.onResume();
	}

	@Override
	public void OnCallbackFunForGetItem(byte[] byteArray, int result) 
	{
		
	}

	@Override
	public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,
			int mFrameWidth, int mFrameHeight, int mEncode, int mTime) 
	{
		
	}

	public void DelectEvent(View v)
	{
		// Calls the Del overload that takes this activity, then clears the cache so the list is
		// read again from the store.
		ebv.Del(this);
		
		eventList=null;
		getEventList();
	}
	
	@Override
	public void OnCallbackFunForLanDate(String devid, String devType,
			int hkid, int channal, int stats, String audioType) 
	{
		 // eventList is not cleared here, so the refresh redraws the list already held. The
		 // adapter is touched only on the UI thread, through runOnUiThread.
		 if(devid.equals("302"))
		 {
				 runOnUiThread(new Runnable()
		         {
		               public void run()
		               {
		            	   getEventList();
		               }
		         });
		 }
	}

	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {
		
	}

	@Override
	public void OnCallbackFunForRegionMonServer(int iFlag) {
		
	}
	
	private void getEventList() 
	{
		if(eventList==null)
			eventList=ebv.GetEventList();
		
		// The first call creates the adapter and attaches it. Later calls point its DataSource at
		// the current list, which is a new object after a fresh read, and then notify it.
		if(eventAdapter==null)
		{
			eventAdapter=new xEventListAdapter(this,eventList);
	        eventListView.setAdapter(eventAdapter);
		}
		else
		{
			eventAdapter.DataSource=eventList;
			eventAdapter.notifyDataSetChanged();
		}
	}

	public void goFile(View v)
	{
		Intent i=new Intent();
		i.setClass(this, FileView.class);
		startActivity(i);
	}
}
