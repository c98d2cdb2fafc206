/*
 * Shows and changes a device's Wi-Fi settings, and scans automatically instead of on demand.
 * onCreate registers this activity for OnlineService callbacks and parses the current settings.
 * Finding the "mac" key starts a scan with that MAC. The reply hides the progress bar and is
 * parsed into wifiInfoList, with an extra "其他网络" entry added last. That list is shown in a
 * ListView through xWifiListAdapter. Tapping a scanned network opens a password dialog that uses
 * its SSID and types, while the last entry opens a dialog for typing an SSID, with the types sent
 * as "auto". Both dialogs save through savedata and setLanWifi.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;
import ppt.cam.Data.WifiInfo;
import ppt.cam.UI.xWifiListAdapter;

import x.ppt.cam.R;

public class ViewOfSettingWifi_ extends Activity implements IVideoDataCallCack {
	private OnlineService ons;
	private String info;
	private ImageView wifiSwitchImg,showSwitchImg;
	/**
	 * A TextView that shows the SSID currently set on the device, taken from the "sid" key.
	 */
	private TextView ssidEdit;
	private EditText pwdEdit;
	private String[] ssid;
	private static final int wifi_CODE=1;//wifi返回标识
	private DevInfo devInfo;
	private int wifiIndex;
	private List<WifiInfo> wifiInfoList;
	private int open=1;//1为开启wifi
	private String wifiMac;
	private boolean isShowPwd=false;
	private String wifiSatype,wifiEntype;
	/**
	 * Visible until a scan reply arrives; if the settings lack a "mac" key no scan starts and it
	 * stays shown.
	 */
	private ProgressBar getWifiPb;
	private ListView wifiListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.function_setting_wifi_);
		initView();
		devInfo=(DevInfo) getIntent().getSerializableExtra("devInfo");
		ons = OnlineService.getInstance(this);
		ons.setCallBackData(this);
		info=getIntent().getStringExtra("info");		
		// Parsing starts the scan, so it must come after setCallBackData above.
		getWifiMac(ons.getLanSysInfo(204, devInfo.getDevId()));
	}

	/**
	 * 解析wifi参数，格式为 key=value;key=value
	 */
	private void getWifiMac(String sysInfo) {
		String[] data=sysInfo.split(";");
		for (int i = 0; i < data.length; i++) {
			String key=data[i].substring(0,data[i].indexOf("="));
			String value=data[i].substring(data[i].indexOf("=")+1,data[i].length());
			if(key.equals("mac")){
				wifiMac=value;
				// The scan is requested as soon as the MAC is known, with the parsed value.
				SearchWifi(value);
			}
			if(key.equals("open")){
				open=Integer.parseInt(value);
				getWifiSwitch();
			}
			if(key.equals("sid")){
				ssidEdit.setText(value);
			}
			if(key.equals("satype")){
				wifiSatype=value;
			}
			if(key.equals("entype")){
				wifiEntype=value;
			}
		}
	}

	/**
	 * The index only sets the title. The SSID and password are both typed, and the types are sent
	 * as "auto".
	 */
	private void showSettinWifiMoreDialog(final int index){
		final Dialog d=new Dialog(this,R.style.dialog);
		LayoutInflater mInflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View layout = mInflater.inflate(R.layout.dialog_setting_wifi_more, null);
		d.setContentView(layout);
		d.setCanceledOnTouchOutside(true);
		d.show();		
		TextView title=(TextView) d.getWindow().findViewById(R.id.title);
		final EditText ssid=(EditText) d.getWindow().findViewById(R.id.wifissid_edit);
		final EditText password=(EditText) d.getWindow().findViewById(R.id.wifipwd_edit);
		title.setText(wifiInfoList.get(index).getSSID());
		Button settingBtn=(Button) d.getWindow().findViewById(R.id.settingwifi_btn);
		Button cancalBtn=(Button) d.getWindow().findViewById(R.id.settingwifi_cancal_btn);
		settingBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This dialog is not dismissed here; the reboot dialog shown on success closes the
				// whole activity.
				savedata(ssid.getText().toString(),password.getText().toString(),"auto","auto");
			}
		});
		cancalBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
	}
	
	
	private void showSettinWifiDialog(final int index) {
		final Dialog d=new Dialog(this,R.style.dialog);
		LayoutInflater mInflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View layout = mInflater.inflate(R.layout.dialog_setting_wifi, null);
		d.setContentView(layout);
		d.setCanceledOnTouchOutside(true);
		d.show();		
		TextView ssid=(TextView) d.getWindow().findViewById(R.id.wifi_ssid);
		final EditText password=(EditText) d.getWindow().findViewById(R.id.wifipwd_edit);
		ssid.setText(wifiInfoList.get(index).getSSID());
		Button settingBtn=(Button) d.getWindow().findViewById(R.id.settingwifi_btn);
		Button cancalBtn=(Button) d.getWindow().findViewById(R.id.settingwifi_cancal_btn);
		settingBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The SSID and both types come from the tapped entry, so the user supplies only
				// the password.
				savedata(wifiInfoList.get(index).getSSID(), password.getText().toString(), wifiInfoList.get(index).getSafeType(), wifiInfoList.get(index).getEncryType());
			}
		});
		cancalBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
	}

	private void initView() {
		ssidEdit=(TextView) findViewById(R.id.setting_wifi_SSID_text);
		pwdEdit=(EditText) findViewById(R.id.setting_wifi_pwd_edit);
		wifiSwitchImg=(ImageView) findViewById(R.id.setting_wifi_swich_img);
		showSwitchImg=(ImageView) findViewById(R.id.setting_wifi_showpwd_img);
		getWifiPb=(ProgressBar) findViewById(R.id.getwifi_pb);
		wifiListView=(ListView) findViewById(R.id.wifi_list);
		wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last row is always the appended entry, because getData adds it after every
				// scanned network.
				if(position==wifiInfoList.size()-1){//其他网络
					showSettinWifiMoreDialog(position);
				}else{
					showSettinWifiDialog(position);	
				}
				
			}
		});
	}
	/**
	 * 搜索wifi
	 * @param mac
	 */
	private void SearchWifi(String mac){
		ons.getLanGetWifiSid(devInfo.getHkid(),mac,0);//搜索wifi								
	}
	public void goBack(View v) {
		finish();
	}
	/**
	 * 显示密码
	 * @param v
	 */
	public void ShowPwd(View v) {
		if(isShowPwd){
			isShowPwd=false;
			showSwitchImg.setBackgroundResource(R.drawable.swich_off);
			pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}else{
			isShowPwd=true;
			showSwitchImg.setBackgroundResource(R.drawable.swich_on);
			pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}

	private void getData(String[] data){
		/**
		 * 每项格式为 ssid;安全模式;加密方式
		 */	
		wifiInfoList=new ArrayList<WifiInfo>();
		// Items are split on ":" and fields on ";". For example, "home;WPA2;AES:guest;OPEN;NONE"
		// gives two entries plus the appended one, and "home;WPA2;AES" one plus the appended one.
		if(data.length>0){
			for (int i = 0; i < data.length; i++) {
				String []info=data[i].split(";");
				WifiInfo wifiInfo=new WifiInfo();
				// Empty SSIDs are skipped; other entries need three ';' fields or the index reads
				// throw.
				if(!info[0].equals("")){
					wifiInfo.setSSID(info[0]);//ssid
					wifiInfo.setSafeType(info[1]);//安全模式
					wifiInfo.setEncryType(info[2]);//加密方式
					wifiInfoList.add(wifiInfo);
				}
			}
			// Has no types; the manual dialog sends "auto" instead.
			WifiInfo wifiInfo=new WifiInfo();
			wifiInfo.setSSID("其他网络");
			wifiInfoList.add(wifiInfo);
			buildWifiList(wifiInfoList);
		}
	}
	
	private void buildWifiList(List<WifiInfo> wifiInfoList) {
		final xWifiListAdapter adapter=new xWifiListAdapter(this, wifiInfoList);
		// setAdapter is posted with runOnUiThread so that it runs on the UI thread whatever thread
		// delivers the reply.
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
			    try
			    {
					wifiListView.setAdapter(adapter);
			    }
			    catch(Exception e)
			    {
			    	e.printStackTrace();
			    }
			}
		});
	}

	/**
	 * 设置wifi开关
	 * @param v
	 */
	public void setWifiSwitch(View v){
		// Hides or shows the parameter layout and flips open; the value is sent on the next save.
		if(open==1){
			findViewById(R.id.setting_wifi_param_layout).setVisibility(View.GONE);
			wifiSwitchImg.setBackgroundResource(R.drawable.swich_off);
			open=0;
		}else{
			findViewById(R.id.setting_wifi_param_layout).setVisibility(View.VISIBLE);
			wifiSwitchImg.setBackgroundResource(R.drawable.swich_on);
			open=1;
		}
	}
	private void getWifiSwitch(){
		if(open==1){
			findViewById(R.id.setting_wifi_param_layout).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.setting_wifi_param_layout).setVisibility(View.GONE);
			wifiSwitchImg.setBackgroundResource(R.drawable.swich_off);
		}
	}
	/**
	 * 保存wifi设置
	 */
	public void savedata(String sid,String pwd,String satype,String entype){
		// Any return except -1 shows the reboot dialog; on -1 the open settings dialog simply
		// stays.
		if(ons.setLanWifi(1, open, processData(sid,pwd,satype,entype))!=-1){
			showRestoreDialog();
		}
		
	}
	private void showRestoreDialog() {
		final Dialog d=new Dialog(this,R.style.dialog);
		d.setContentView(R.layout.dialog_reboot);
		d.setCanceledOnTouchOutside(true);
		d.show();		
		Button restoreBtn=(Button) d.getWindow().findViewById(R.id.reboot_btn);
		restoreBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				d.dismiss();
				finish();
			}
		});
	}
	/**
	 * 设置wifi参数 
	 * @return
	 */
	private String processData(String sid,String pwd,String satype,String entype) {
		// For "home", "pw", "WPA2", "AES" this gives "sid=home;pswd=pw;mac=" plus wifiMac plus
		// ";satype=WPA2;entype=AES;", with a trailing ';'.
		String s="sid="+sid+";pswd="+pwd+";mac="+wifiMac;
		// Once a scan list exists, the passed types are used, including "auto" from the manual
		// dialog. Otherwise the types stored from the device are used.
		if(wifiInfoList!=null){
			s=s+";satype="+satype+";entype="+entype+";";
		}else{
			s=s+";satype="+wifiSatype+";entype="+wifiEntype+";";
		}
		
		return s;
	}

	@Override
	public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,
			int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {

	}

	@Override
	public void OnCallbackFunForLanDate(String devid, String devType, int hkid,
			int channal, int stats, String audioType) {
		// The progress bar is hidden on the UI thread, then the ':'-separated list in devType is
		// parsed on the calling thread.
		if(devid.equals("301")){
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					getWifiPb.setVisibility(View.GONE);
				}
				
			});
			String[] data=devType.split(":");
			this.getData(data);
		}
	}

	@Override
	public void OnCallbackFunForRegionMonServer(int iFlag) {
		// 区域监控回调

	}

	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {
		// 数据回调

	}

	@Override
	public void OnCallbackFunForGetItem(byte[] byteArray, int result) {
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		//得到参数  
		int result=data.getExtras().getInt("result"); 
		// Only request wifi_CODE with result code 1 updates the SSID text and wifiIndex.
		if(requestCode==wifi_CODE&&resultCode==1){
			   ssidEdit.setText(ssid[result]);
			   wifiIndex=result;
		}
	}
}
