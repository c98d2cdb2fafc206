/*
 * Settings screen for one device, received as a serialized DevInfo extra. onCreate registers the
 * activity as the OnlineService callback and loads the stored password. It then reads alarm
 * sensitivity and LED state from the device as semicolon-separated key=value replies and draws the
 * switches from them. Each toggle sends its new value over LAN with hkid when the net type is 1,
 * and over WAN otherwise. The password and alarm screens return results through onActivityResult,
 * which update pwd, devInfo or sensValue. goBack, also run on the back key, saves the edited name
 * and password to the local database and returns devInfo to the caller.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.nio.ByteBuffer;

import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DataBaseOfDev;
import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

public class ViewOfSettingMenu_ extends Activity implements IVideoDataCallCack{
	private EditText nameEdit;
	private ImageView alarmSwitch;
	private String devid,pwd;
	private OnlineService ons;
	private DevInfo devInfo;
	/**
	 * Serves as the request code for the password screen and as the result code set in goBack.
	 * onActivityResult compares it with ViewOfSettingPwd.UPDATE_CODE, which is also 2.
	 */
	public static int UPDATE_CODE=0x2;
	/**
	 * Request code for the alarm screen; a reply counts only when its result code equals
	 * ViewOfSettingAlarm.alarm_CODE.
	 */
	private int alarm_CODE=0x3;
	/**
	 * 0 means alarm off, and any other value draws the switch on.
	 */
	int sensValue=0;
	int modeValue=0;
	private Button restoreBtn;
	private String tag=this.getClass().getName();
	private int type;
	private SharedPreferences ReversalFlag;
	private ImageView ledSwitch;
	/**
	 * Starts true and stays true until getLed finds a "led" key in the device reply.
	 */
	private boolean isLedOn=true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_setting_menu_);
		devInfo=(DevInfo) getIntent().getSerializableExtra("devInfo");
		ons=OnlineService.getInstance(this);
		// Registering here routes OnCallbackFunForComData to this activity, so a type 311 reply
		// re-reads the LED state.
		ons.setCallBackData(this);
		devid=devInfo.getDevId();
		type=devInfo.getNetType();
		DataBaseOfDev db=new DataBaseOfDev(this);
		pwd=db.getPassWord(devid);
		// initView reads devInfo and ons, so both must be set before this call.
		this.initView();
		if(type==2){
			ons.getWanSysDevInfo(devid, 0); 
		}
		// Needs ledSwitch, which initView assigns.
		getLed();
	}
	private void initView() {
		ReversalFlag=getSharedPreferences("ReversalFlag", MODE_PRIVATE);
		nameEdit=(EditText) findViewById(R.id.setting_device_edit);
		nameEdit.setText(devInfo.getName());
		ledSwitch=(ImageView) findViewById(R.id.setting_led_switch);
		alarmSwitch=(ImageView) findViewById(R.id.setting_alarmsens_switch);
		alarmSwitch.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// toggle alarm sensitivity between off (0) and 3
				if(sensValue!=0){
					sensValue=0;
				}else{
					sensValue=3;
				}
				if(devInfo.getNetType() == 1){
					ons.setLanAlarmSensitivity(devInfo.getDevId(), devInfo.getHkid(), sensValue, 0);
				}else{
					ons.setWanAlarmSensitivity(devInfo.getDevId(), sensValue, 0);
				}
				updateSensSwitch();
			}
			
		});
		// Runs after alarmSwitch is assigned, because updateSensSwitch draws on it.
		getAlarmSens();
		restoreBtn=(Button) findViewById(R.id.setting_info_restore_btn);
		restoreBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showRestoreDialog();
			}});
	}
	private void showRestoreDialog() {
		final Dialog d=new Dialog(this,R.style.dialog);
		d.setContentView(R.layout.dialog_restore);
		d.setCanceledOnTouchOutside(true); 
		d.show();
		Button restoreBtn=(Button) d.getWindow().findViewById(R.id.restore_btn);
		Button restoreCancalBtn=(Button) d.getWindow().findViewById(R.id.restore_cancal_btn);
		restoreBtn.setOnClickListener(new RestoreBtnListeren());
		restoreCancalBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}});
	}
	class RestoreBtnListeren implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Reads reply 201, takes its "mac" value and writes it back with code 202. A result of
			// -1 shows the failure toast.
			String info=ons.getLanSysInfo(201, devInfo.getDevId());
			int result=ons.setLanSysInfo(devInfo.getHkid(), 202, getMacData(info));
			Toast.makeText(ViewOfSettingMenu_.this, getResources().getString(result!=-1?R.string.DeviceConfig_SaveSuccTitle:R.string.app_failed), Toast.LENGTH_SHORT).show();
		}
	}
	public void goUpdatePwd(View v){
		Intent intent=new Intent();
		intent.setClass(this, ViewOfSettingPwd.class);
		Bundle mBundle = new Bundle();
		Log.i(tag,devInfo.getName());
		mBundle.putSerializable("devInfo", devInfo);
		intent.putExtras(mBundle);
		// The edited devInfo comes back in onActivityResult, which takes the new password from it.
		startActivityForResult(intent, UPDATE_CODE);
	}
	public void SettingMode(View v){
	}
	public void goSettingSdfile(View v){
		goSetting(ViewOfSettingSdfile.class, "");
	}
	
	/**
	 * Wi-Fi settings are offered only for net type 1. A 204 reply of "0" counts as a failed read;
	 * any other reply is passed unchanged as the "info" extra.
	 */
	public void goSettingWifi(View v) {
		if(devInfo.getNetType() != 1){
			Toast.makeText(this, getResources().getString(R.string.Parameter_Get_Param_Failed_Message), Toast.LENGTH_SHORT).show();
		}else{
			String info=ons.getLanSysInfo(204, devInfo.getDevId());
			if(info.equals("0")){
				Toast.makeText(this, getResources().getString(R.string.Parameter_Get_Param_Failed_Message), Toast.LENGTH_LONG).show();
			}else{
				goSetting(ViewOfSettingWifi_.class, info);
			}
		}
	}

	/**
	 * c is cast to Class<?>, so callers pass an Activity class. info travels as the "info" extra
	 * and is empty for the SD card screen.
	 */
	private void goSetting(Object c,String info){
		Intent intent=new Intent();
		intent.setClass(this,(Class<?>) c);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("devInfo", devInfo);
		mBundle.putString("info", info);
		intent.putExtras(mBundle);
		startActivity(intent);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// goBack finishes the activity, and the key event still goes on to super afterwards.
			goBack(null);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	public void goBack(View v){
		updateDevData();
		Intent intent=new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("devInfo", devInfo);
		setResult(UPDATE_CODE, intent);
		intent.putExtras(mBundle);
		finish();
	}
	private void updateDevData(){
		String name=nameEdit.getText().toString();
		// A cleared name field falls back to the device id, so an empty name is never stored.
		if(name.equals(""))	{devInfo.setName(devid);}
		else{devInfo.setName(name);}
		// pwd may have been replaced in onActivityResult after a password change.
		devInfo.setPassword(pwd);
		DataBaseOfDev db=new DataBaseOfDev(this);
		db.update(devInfo);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child screen closed without a result intent delivers null data, and then nothing
		// changes.
		if(data!=null){
			Bundle bundle=data.getExtras();
			// Read for every reply and 0 when absent, but used only by the alarm branch.
			int result=bundle.getInt("result");
			if(requestCode==alarm_CODE&&resultCode==ViewOfSettingAlarm.alarm_CODE){
				sensValue=result;
				updateSensSwitch();
			}
			if (requestCode==UPDATE_CODE&&resultCode==ViewOfSettingPwd.UPDATE_CODE){
				devInfo=(DevInfo) bundle.getSerializable("devInfo");
				pwd=devInfo.getPassword();
			}	
		}
	}
	@Override
	public void OnCallbackFunForComData(int Type, int Result, int AttachValueBufSize, String AttachValueBuf) {
		if(Type==311){
			getLed();
		}
	}
	
	@Override
	public void OnCallbackFunForGetItem(byte[] byteArray, int result) {}
	@Override
	public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf, int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {}
	@Override
	public void OnCallbackFunForLanDate(String devid, String devType, int hkid,
			int channal, int stats, String audioType) {}
	@Override
	public void OnCallbackFunForRegionMonServer(int iFlag) {}
	
	private void getLed() {
		// device info comes as "key=value;key=value;..."
		String ledData=ons.getLanSysInfo(211, devInfo.getDevId());
		// Each entry is split at its first "=". An entry without "=" makes substring throw, and
		// the catch ends the loop. For example, "led=0;x" turns the LED off and then stops at "x".
		String[] data=ledData.split(";");
		try{
			if(data.length>0){
				for(int i=0;i<data.length;i++){
					String key=data[i].substring(0, data[i].indexOf("="));
					String value=data[i].substring(data[i].indexOf("=")+1, data[i].length());
					if(key.equals("led")){
						// Only "1" means on; any other value, including an empty one, means off.
						if(value.equals("1")){
							isLedOn=true;
							ledSwitch.setBackgroundResource(R.drawable.swich_on);
						}
						else {
							isLedOn=false;
							ledSwitch.setBackgroundResource(R.drawable.swich_off);
						}
					}		
				}
			}
		}catch(Exception e){
			
		}
		
	}
	
	/**
	 * Flips the LED with command 204, sending level 2 for off and 1 for on. It uses LAN with hkid
	 * when the net type read in onCreate is 1, and WAN otherwise.
	 */
	public void setMode(View v){
		if(type==1){
			if(isLedOn==true){
				isLedOn=false;
                ons.SetLanLevel(204, devInfo.getDevId(), devInfo.getHkid(), 2, 0);
				ledSwitch.setBackgroundResource(R.drawable.swich_off);
			}else{
				isLedOn=true;
				ons.SetLanLevel(204, devInfo.getDevId(), devInfo.getHkid(), 1, 0);
				ledSwitch.setBackgroundResource(R.drawable.swich_on);
			}
			
		}
		else{
			if(isLedOn==true){
				isLedOn=false;
                ons.setWanLevel(204, devInfo.getDevId(), 2, 0);
				ledSwitch.setBackgroundResource(R.drawable.swich_off);
			}else{
				isLedOn=true;
				ons.setWanLevel(204, devInfo.getDevId(), 1, 0);
				ledSwitch.setBackgroundResource(R.drawable.swich_on);
			}
			
		}
		
	}
	
	private void getAlarmSens() {
		String sensData = ons.getLanSysInfo(205, devInfo.getDevId());
		String[] data=sensData.split(";");
		// Needs at least two entries, so a single-entry reply such as "sens=3", or the failed read
		// "0", leaves sensValue unchanged.
		if(data.length>1){
			for(int i=0;i<data.length;i++){
				String key=data[i].substring(0, data[i].indexOf("="));
				String value=data[i].substring(data[i].indexOf("=")+1, data[i].length());
				if(key.equals("sens")){
					sensValue=Integer.parseInt(value);
				}
			}
		}
		updateSensSwitch();
	}
	private void updateSensSwitch(){
		if(sensValue!=0){
			alarmSwitch.setBackground(getResources().getDrawable(R.drawable.swich_on));
		}else{
			alarmSwitch.setBackground(getResources().getDrawable(R.drawable.swich_off));
		}
	}
	public void goSettingAlarm(View v){
		// The 205 reply is read again on each tap. "0" shows the failure toast; anything else goes
		// to the alarm screen as "sensData", and that screen's result sets sensValue.
		String sensData = ons.getLanSysInfo(205, devInfo.getDevId());
		if(sensData.equals("0")){
			Toast.makeText(this, getResources().getString(R.string.Parameter_Get_Param_Failed_Message), Toast.LENGTH_LONG).show();
		}else{
			Intent intent=new Intent();
			intent.setClass(this, ViewOfSettingAlarm.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("devInfo", devInfo);
			mBundle.putString("sensData", sensData);
			intent.putExtras(mBundle);
			startActivityForResult(intent, alarm_CODE);
		}
	}
	/**
	 * Returns the last "mac" value, or "" if there is none. Example: "ip=1;mac=AB" gives "AB".
	 * Entries without "=", such as the failed read "0", are skipped.
	 */
	private String getMacData(String info){
		System.out.println(info);
		String mac="";
		String[] data=info.split(";");
		if(data.length>0||data!=null){
			for(int i=0;i<data.length;i++){
				if(data[i].indexOf("=")<0)continue;
				String key=data[i].substring(0, data[i].indexOf("="));
				String value=data[i].substring(data[i].indexOf("=")+1, data[i].length());
				if(key.equals("mac")){
					mac=value;
				}
			}
			return mac;
		}else{
			return mac;
		}
	}
}
