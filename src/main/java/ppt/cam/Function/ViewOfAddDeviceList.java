/*
 * Searches the local network for cameras, lists them, and hands a chosen one to the detail screen.
 * On creation it registers itself as the data callback of the shared OnlineService and starts a
 * LAN scan. Each reported device is posted through a Handler made on the main thread, then
 * appended to devInfoList, which backs the adapter and the count label. Tapping a row or the add
 * button opens ViewOfAddDeviceDetail for a result, passing the row's DevInfo or null. The returned
 * DevInfo is stored and, on back, returned to this screen's caller under "devInfo" with result
 * ADD_CODE.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;
import ppt.cam.UI.xDeviceListAdapterForLan;

import x.ppt.cam.R;

public class ViewOfAddDeviceList extends Activity implements IVideoDataCallCack{
	
	public static int ADD_CODE = 1;
	
	// 服务
	private OnlineService ons;
	
	private List<DevInfo> devInfoList;
	
	private ListView devListView;
	
	private TextView devCountText;
	
	// 列表适配器
	private xDeviceListAdapterForLan lanListAdapter;
	// 列表刷新
    private Handler mHandler;
    
	private Button addBtn;
	
	private ImageButton refreshBtn;
	
	private DevInfo devInfo;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_add_dialog);
		// The callback must be registered before refreshLan so that scan results reach this
		// activity.
		ons = OnlineService.getInstance(this);
		ons.setCallBackData(this);
		// May be null; goBack returns it unchanged unless the detail screen reports a DevInfo
		// first.
		devInfo = (DevInfo)getIntent().getSerializableExtra("devInfo");
		initView();
		ons.refreshLan();
	}
	
	private void initView(){
		devListView = (ListView)findViewById(R.id.add_dialog_list);
		devCountText = (TextView)findViewById(R.id.add_dialog_count_text);
		addBtn = (Button)findViewById(R.id.add_dialog_add_btn);
		refreshBtn = (ImageButton)findViewById(R.id.add_dialog_refresh_btn);
		// Created on the thread running onCreate, so posted updateListView runnables touch the
		// views and the list on the main thread.
		mHandler = new Handler();
		devListView.setOnItemClickListener(new ListViewItemClickListener());
		addBtn.setOnClickListener(new AddBtnClickListener());
		refreshBtn.setOnClickListener(new refreshBtnClickListener());
	}
	
	/**
	 * Turns one LAN report into a new DevInfo and appends it through createList.
	 */
	private void setDevList(String devid, String devType, 
			int hkid, int channal, int stats, String audioType){
		DevInfo devInfo = new DevInfo();
		devInfo.setDevId(devid);
		devInfo.setVideotype(devType);
		devInfo.setHkid(hkid);
		devInfo.setChannel(channal);
		devInfo.setAudioType(audioType);
		createList(devInfo);
	}

	private void setDevCount(){
        devCountText.setText("一共找到" + devInfoList.size() + "台摄像机");
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createList(DevInfo devInfo){          
        // The list is created lazily so refresh can drop it by setting it to null; the first
        // device reported after a refresh starts a fresh list.
        if(devInfoList == null)
        	devInfoList = new ArrayList();
        devInfoList.add(devInfo);
        
        setDevCount();
        
        // The adapter is built once, on the first device; later calls hand it the current list and
        // notify it. After a refresh, it keeps showing the previous list until a new device
        // arrives.
        if (lanListAdapter == null) {
        	lanListAdapter = new xDeviceListAdapterForLan(ViewOfAddDeviceList.this, devInfoList);
        	devListView.setAdapter(lanListAdapter);
        } else {
            try {
                lanListAdapter.DataSource = devInfoList;
                lanListAdapter.notifyDataSetChanged();
                Log.v("DevList", "notifyDataSetChanged..." + lanListAdapter.DataSource.size()
                        );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void refresh(){
    	devInfoList = null;
    	ons.refreshLan();
    }
    
    /**
     * With null the detail screen opens with an empty, editable ID; with a row's DevInfo the ID is
     * prefilled.
     */
    private void goAddDecive(DevInfo devInfo){
    	Intent intent = new Intent();
        intent.setClass(this, ViewOfAddDeviceDetail.class);
        
        Bundle mBundle = new Bundle(); 
        mBundle.putSerializable("devInfo", devInfo);
        intent.putExtras(mBundle);
        
        startActivityForResult(intent,ADD_CODE);
    }
   
	
	@Override
	public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf, int mFrameWidth, int mFrameHeight, int mEncode,
			int mTime) {
		
	}

	@Override
	public void OnCallbackFunForLanDate(String devid, String devType, 
			int hkid, int channal, int status, String audioType) {
		// Reports whose devid is "302" are skipped, and a null devid would throw here. The others
		// are posted to the main thread because the list and the adapter are only changed there.
		if(!devid.equals("302")){	
    		mHandler.post(new updateListView(devid, devType, hkid, channal, status, audioType));
    	}
	}
	
	/**
	 * Captures the fields of one report so they can be replayed later on the handler's thread.
	 */
	class updateListView implements Runnable{
		String devid;
		String devType;
		int hkid;
		int channal;
		int status;
		String audioType;
		
		public updateListView(String devid, String devType, 
				int hkid, int channal, int status, String audioType){
			this.devid = devid;
			this.devType = devType;
			this.hkid = hkid;
			this.channal = channal;
			this.status = status;
			this.audioType = audioType;
		}
		
		public void run() {
			setDevList(devid, devType, hkid, channal, status, audioType);
		}
		
	}

	@Override
	public void OnCallbackFunForRegionMonServer(int iFlag) {
		
	}

	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {
		
	}

	@Override
	public void OnCallbackFunForGetItem(byte[] byteArray, int result) {
		
	}

    /**
     * Returns whatever devInfo holds, the one received at start or the last one saved on the
     * detail screen, then closes; onKeyDown calls it with a null view.
     */
    public void goBack(View v){
    	Intent intent= new Intent();
		
		Bundle mBundle = new Bundle(); 
		mBundle.putSerializable("devInfo", devInfo);
		
		setResult(ADD_CODE,intent);
		
		intent.putExtras(mBundle);
		
    	finish();
    }
    
    @Override
    protected void onPause() {
    	// A closing screen hands the callback back before the one beneath resumes.
    	if(isFinishing())
    		ons.setCallBackData(null);
    	super.onPause();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	  switch (keyCode) 
          {
          case KeyEvent.KEYCODE_BACK: // 返回
        	  // goBack already calls finish, and the key event is still passed on to the
        	  // superclass afterwards.
        	  goBack(null);
              break;
          }
          return super.onKeyDown(keyCode, event);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
    	// 详情页未保存就关闭时没有返回数据
    	if(data == null || data.getExtras() == null)
    		return;
    	// Keeps the DevInfo saved on the detail screen so that goBack passes it on to this
    	// screen's caller.
    	devInfo = (DevInfo)data.getExtras().getSerializable("devInfo");
    	System.out.println("..." + devInfo.getDevId());
 	}  
	
	class AddBtnClickListener implements View.OnClickListener{

		public void onClick(View v) {
			goAddDecive(null);
			
		}
	}
	
	class ListViewItemClickListener implements AdapterView.OnItemClickListener{

		public void onItemClick(AdapterView<?> parent, View view, int postion,
				long id) {
			// The clicked position indexes DataSource directly; the size check only guards against
			// an empty list.
			if(lanListAdapter.DataSource.size() > 0){
				goAddDecive(lanListAdapter.DataSource.get(postion));
			}
		}
	}
	
	class refreshBtnClickListener implements View.OnClickListener{

		public void onClick(View v) {
			refresh();
		}
		
	}
}
