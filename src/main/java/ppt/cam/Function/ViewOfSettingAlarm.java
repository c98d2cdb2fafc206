/*
 * Edits two alarm settings of a device: motion-alarm sensitivity and an SD-card "move" flag.
 * Sensitivity is parsed from the "sensData" extra, and the flag comes from a synchronous LAN
 * system-info query with code 202. Both are held in sensValue and sdValue, and the switches and
 * the selection screen change them. saveData, run on back, writes both values to the device
 * through OnlineService and finishes. The activity registers itself for OnlineService callbacks,
 * but every callback method here is empty.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.ByteBuffer;

import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

public class ViewOfSettingAlarm extends Activity implements IVideoDataCallCack{
	private OnlineService ons;
	private DevInfo devInfo;
	private ImageView sdSwitch;
	private ImageView alarmSwitch;
	private String[] sensLevel; 
	private int sdValue;
	private String sensData;
	/**
	 * 0 means the motion alarm is off; 1 to 3 select sensLevel[sensValue-1].
	 */
	public int sensValue;
	private String sdAlarmInfo;
	private TextView sensText;
	public static int sens_CODE = 2;
	public static int alarm_CODE = 3;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_setting_alarm);
		devInfo = (DevInfo)getIntent().getSerializableExtra("devInfo");
		sensData  = getIntent().getStringExtra("sensData");
		ons = OnlineService.getInstance(this);
		ons.setCallBackData(this);
		initView();
		getData();
	}
	private void initView(){
		// Three labels, lowest first; a selection index maps to sensValue as index+1.
		sensLevel = new String[]{
				getResources().getString(R.string.AlarmConfig_Low),
				getResources().getString(R.string.AlarmConfig_Normal),
				getResources().getString(R.string.AlarmConfig_Good)
				};
		sdSwitch  = (ImageView)findViewById(R.id.setting_alarm_sdcard_img);
		alarmSwitch = (ImageView)findViewById(R.id.setting_alarm_mition_img);
		sensText = (TextView)findViewById(R.id.setting_alarm_sens_text);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		switch (keyCode) {  
		case KeyEvent.KEYCODE_BACK:   
			saveData();
			break;  
		} 
		return super.onKeyDown(keyCode, event); 
	} 
	public void goBack(View v){
		saveData();
	}
	public void goSens(View v){
		Intent intent = new Intent();
		intent.setClass(this,ViewOfSettingSelect.class);		
		Bundle mBundle = new Bundle(); 
		mBundle.putString("function", "sens");
		mBundle.putStringArray("info", sensLevel);		
		mBundle.putString("name", sensText.getText().toString());
		intent.putExtras(mBundle);
		startActivityForResult(intent,sens_CODE);
	}
	public void setAlarmSens(View v){
		// Turning the alarm on picks the lowest level, 1.
		if(sensValue!=0){
			sensText.setText("");
			sensValue=0;
			alarmSwitch.setBackgroundResource(R.drawable.swich_off);
		}else {
			sensText.setText(sensLevel[0]);
			sensValue=1;
			alarmSwitch.setBackgroundResource(R.drawable.swich_on);
		}
	}
	public void setSdAlarm(View v){
		if(sdValue==0){
			sdSwitch.setBackgroundResource(R.drawable.swich_on);
			sdValue=1;
		}else{
			sdValue=0;
			sdSwitch.setBackgroundResource(R.drawable.swich_off);
		}
	}
	private void saveData(){
		// Sends the sensitivity and the rebuilt SD string under code 108, then returns alarm_CODE
		// with sensValue as "result".
		ons.setLanAlarmSensitivity(devInfo.getDevId(),devInfo.getHkid(), sensValue,0);
		ons.setLanSysInfo(devInfo.getHkid(),108,processSdAlarm());
		Intent intent = new Intent();
		setResult(alarm_CODE, intent);   
		intent.putExtra("result", sensValue);
		ViewOfSettingAlarm.this.finish();
		ViewOfSettingAlarm.this.finish();
	}
	/**
	 * Rewrites the "move" entry to sdValue, keeps other entries in order and appends the device
	 * id. For example, "a=1;move=0" with sdValue 1 becomes "a=1;move=1;devid=" plus the id. A
	 * single entry gives an empty string, and each entry must contain "=".
	 */
	private String processSdAlarm(){
		String sdInfo="";
		String[] data = sdAlarmInfo.split(";");
		if(data.length>1){
			for(int i=0;i<data.length;i++){
				String key = data[i].substring(0,data[i].indexOf("="));
				if(key.equals("move")){
					data[i]=key+"="+sdValue;
				}
			}
			for(int i=0;i<data.length;i++){
				String key = data[i].substring(0,data[i].indexOf("="));
				String value = data[i].substring(data[i].indexOf("=")+1,data[i].length());
				sdInfo += key+"="+value+";";
			}
			sdInfo += "devid="+devInfo.getDevId();	
			return sdInfo; 
		}else{
			return sdInfo;
		}
	}
	private void getData(){
		getAlarmSens();
		getSdAlarm();
	}
	private void getAlarmSens(){
		// Entries must contain "=", and the last "sens" key wins. For example, "sens=2" gives
		// sensValue 2 and the label sensLevel[1].
		String[] data = sensData.split(";");
		for(int i=0;i<data.length;i++){
			String key = data[i].substring(0,data[i].indexOf("="));
			String value = data[i].substring(data[i].indexOf("=")+1,data[i].length());
			if(key.equals("sens")){
				sensValue = Integer.parseInt(value);
			}
		}
		if(sensValue!=0){
			alarmSwitch.setBackgroundResource(R.drawable.swich_on);
			sensText.setText(sensLevel[sensValue-1]);
		}else{
			sensText.setText("");
		}
	}
	private void getSdAlarm(){
		// sdValue is read only when more than one entry comes back; otherwise it stays 0 and the
		// switch keeps its layout image.
		sdAlarmInfo = ons.getLanSysInfo(202, devInfo.getDevId());
		String[] data = sdAlarmInfo.split(";");
		if(data.length>1){
			for(int i=0;i<data.length;i++){
				String key = data[i].substring(0,data[i].indexOf("="));
				String value = data[i].substring(data[i].indexOf("=")+1,data[i].length());
				System.out.println(key+"="+value);
				if(key.equals("move")){
					sdValue = Integer.parseInt(value);
				}
			}
		}
		if(sdValue==1){
			sdSwitch.setBackgroundResource(R.drawable.swich_on);
		}
	}
	public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,
			int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {		
	}	
	public void OnCallbackFunForLanDate(String devid, String devType,
			int hkid, int channal, int stats, String audioType) {
	}	
	public void OnCallbackFunForRegionMonServer(int iFlag) {		
	}	
	public void OnCallbackFunForComData(int Type, int Result,int AttachValueBufSize, String AttachValueBuf) {
	}	
	public void OnCallbackFunForGetItem(byte[] byteArray, int result) {

	}	
	protected void onActivityResult(int requestCode, int resultCode,Intent data) { 
		int result  = data.getExtras().getInt("result");
		// The selection screen returns a zero-based index, stored plus one; for example, result 2
		// gives sensValue 3.
		if (requestCode ==sens_CODE && resultCode == ViewOfSettingSelect.sens_CODE) { 
			sensText.setText(sensLevel[result]);
			sensValue = result+1;
			alarmSwitch.setBackgroundResource(R.drawable.swich_on);
		}
	}
}
