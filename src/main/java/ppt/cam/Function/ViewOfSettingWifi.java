/*
 * Lets the user view and change a device's Wi-Fi settings. onCreate registers this activity as the
 * OnlineService callback target, then parses the device's current settings from getLanSysInfo as
 * ';'-separated key=value pairs into the switch state, SSID text, MAC and security fields. A scan
 * starts only on demand. Its reply arrives in OnCallbackFunForLanDate and is parsed into
 * wifiInfoList and the ssid array, which are handed to ViewOfSettingSelect. The index picked there
 * comes back in onActivityResult. processData then builds the save string from the edit fields,
 * and takes the security types from the chosen scan entry when a list exists.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;
import ppt.cam.Data.WifiInfo;

import x.ppt.cam.R;

public class ViewOfSettingWifi extends Activity implements IVideoDataCallCack {
	private OnlineService ons;
	private String info;
	private ImageView wifiSwitchImg,showSwitchImg;
	private EditText ssidEdit,pwdEdit;
	/**
	 * Names passed to the picker, built in wifiInfoList order so the returned index addresses both
	 * this array and the list.
	 */
	private String[] ssid;
	private static final int wifi_CODE=1;//wifi返回标识
	private DevInfo devInfo;
	/**
	 * Picked position, stays 0 until the picker returns a choice.
	 */
	private int wifiIndex;
	/**
	 * Null until a scan reply yields at least one named network; while non-null, processData takes
	 * satype and entype from the entry at wifiIndex instead of the stored ones.
	 */
	private List<WifiInfo> wifiInfoList;
	/**
	 * Read from the "open" key, flipped by setWifiSwitch and sent as the second argument of
	 * setLanWifi.
	 */
	private int open=1;//1为开启wifi
	private String wifiMac;
	private boolean isShowPwd=false;
	/**
	 * The device's current security values, used on save when no scan list exists.
	 */
	private String wifiSatype,wifiEntype;
	private ProgressDialog progressDialog =null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.function_setting_wifi);
		initView();
		devInfo=(DevInfo) getIntent().getSerializableExtra("devInfo");
		ons = OnlineService.getInstance(this);
		// Registered before any request so that scan replies reach OnCallbackFunForLanDate.
		ons.setCallBackData(this);
		info=getIntent().getStringExtra("info");		
		// The intent must carry "devInfo", because its id is needed here and its hkid is needed
		// for scanning.
		getWifiMac(ons.getLanSysInfo(204, devInfo.getDevId()));
	}

	/**
	 * 解析wifi参数，格式为 key=value;key=value
	 */
	private void getWifiMac(String sysInfo) {
		// Each entry is split at its first '=', so "sid=a=b" gives key "sid" and value "a=b". An
		// entry without '=' makes substring(0,-1) throw.
		String[] data=sysInfo.split(";");
		for (int i = 0; i < data.length; i++) {
			String key=data[i].substring(0,data[i].indexOf("="));
			String value=data[i].substring(data[i].indexOf("=")+1,data[i].length());
			System.out.println(key+"="+value);
			if(key.equals("mac")){
				wifiMac=value;
			}
			if(key.equals("open")){
				open=Integer.parseInt(value);
				// Applies the parsed state at once so the parameter layout matches the device.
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

	private void initView() {
		ssidEdit=(EditText) findViewById(R.id.setting_wifi_SSID_text);
		pwdEdit=(EditText) findViewById(R.id.setting_wifi_pwd_edit);
		wifiSwitchImg=(ImageView) findViewById(R.id.setting_wifi_swich_img);
		showSwitchImg=(ImageView) findViewById(R.id.setting_wifi_showpwd_img);
	}
	private void showProgressDialog() {
		// Kept in a field so that ShowCloseDialog can close it when the reply arrives or the
		// picker opens.
		progressDialog=ProgressDialog.show(this, "",getResources().getString(R.string.WifiConfig_Searching));
		progressDialog.setCancelable(true);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					 ShowCloseDialog();  
				}
				
				// Returning true consumes every key, so back closes the dialog only through
				// ShowCloseDialog.
				return true;
			}
		});
	}
	/**
	 * 搜索wifi
	 * @param v
	 */
	public void SearchWifi(View v){
		// The list is kept after a reply that found networks, so later taps reopen the picker
		// without scanning again.
		if(wifiInfoList!=null){
			goWifiSSID();
		}else{
			showProgressDialog();
			ons.getLanGetWifiSid(devInfo.getHkid(),wifiMac,0);//搜索wifi
		}
					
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
	
	/**
	 * 跳转到wifi
	 */
	public void goWifiSSID(){
		// Closes the search progress; nothing happens when no dialog is open because
		// ShowCloseDialog checks for null.
		ShowCloseDialog();
		Intent intent = new Intent();        
		intent.setClass(ViewOfSettingWifi.this ,ViewOfSettingSelect.class);
		Bundle mBundle = new Bundle();  
		mBundle.putString("function", "ssid");
		// The picker is expected to return the chosen index under "result" with code
		// ViewOfSettingSelect.ssid_CODE.
		mBundle.putStringArray("info", ssid);
		mBundle.putString("name", ssidEdit.getText().toString());

		intent.putExtras(mBundle);  
		ViewOfSettingWifi.this.startActivityForResult(intent, wifi_CODE);//返回wifi_CODE
	}
	
	private void getWifiSSID(){
		if(wifiInfoList.size()>0){
			ssid=new String[wifiInfoList.size()];
			for (int i = 0; i < wifiInfoList.size(); i++) {
				ssid[i]=wifiInfoList.get(i).getSSID();
			}
			goWifiSSID();	
		}else{
			// Nothing usable was found: the search ends, and save and the next search act as
			// before any scan.
			ShowCloseDialog();
			wifiInfoList=null;
		}
	}
	
	private void getData(String[] data){
		/**
		 * 每项格式为 ssid;安全模式;加密方式
		 */	
		wifiInfoList=new ArrayList<WifiInfo>();
		// Items are split on ":" and fields on ";". For example, "home;WPA2;AES:guest;OPEN;NONE"
		// gives two entries, and "home;WPA2;AES" one.
		if(data.length>0){
			for (int i = 0; i < data.length; i++) {
				String []info=data[i].split(";");
				WifiInfo wifiInfo=new WifiInfo();
				// Entries with an empty SSID are skipped. Any other entry needs three fields, or
				// info[1] and info[2] throw.
				if(!info[0].equals("")){
					wifiInfo.setSSID(info[0]);//ssid
					wifiInfo.setSafeType(info[1]);//安全模式
					wifiInfo.setEncryType(info[2]);//加密方式
					wifiInfoList.add(wifiInfo);
				}
			}
			getWifiSSID();
		}
	}
	
	/**
	 * 设置wifi开关
	 * @param v
	 */
	public void setWifiSwitch(View v){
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
	/**
	 * When open is 1, only the layout is shown and the switch image is left as the layout sets it.
	 */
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
	 * @param v
	 */
	public void savedata(View v){
		// Any return except -1 counts as accepted and shows the reboot dialog. On -1 the screen
		// stays as it is.
		if(ons.setLanWifi(1, open, processData())!=-1){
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
				// The activity closes only from this button, after the settings were sent.
				finish();
			}
		});
	}
	/**
	 * 设置wifi参数 
	 * @return
	 */
	private String processData() {
		// For SSID "home", password "pw" and a list entry WPA2/AES, the result is
		// "sid=home;pswd=pw;mac=" plus wifiMac plus ";satype=WPA2;entype=AES".
		String s="sid="+ssidEdit.getText().toString()+";pswd="+pwdEdit.getText().toString()+";mac="+wifiMac;
		
		if(wifiInfoList!=null){
			s=s+";satype="+wifiInfoList.get(wifiIndex).getSafeType()+";entype="+wifiInfoList.get(wifiIndex).getEncryType();	
		}else{
			s=s+";satype="+wifiSatype+";entype="+wifiEntype;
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
		// Only replies whose devid is "301" are handled; devType holds the ':'-separated scan
		// list.
		if(devid.equals("301")){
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
		// The result index is used only when the request code, the result code and the extras all
		// match, and it then sets both the SSID text and wifiIndex.
		if(requestCode==wifi_CODE&&resultCode==ViewOfSettingSelect.ssid_CODE&&data!=null&&data.getExtras()!=null){
			//得到参数  
			int result=data.getExtras().getInt("result"); 
			   ssidEdit.setText(ssid[result]);
			   wifiIndex=result;
		}
	}
	private void ShowCloseDialog() {
        // Can be called repeatedly; clearing the field makes later calls do nothing.
        if( progressDialog  != null  )
        {
            if( progressDialog.isShowing() )
                progressDialog.dismiss();
            progressDialog = null;
        }
	}
}
