/*
 * Shows one camera device's saved name, password, thumbnail and online status, lets the user edit
 * the name and password, and refreshes the status on demand. The device arrives as a serialized
 * DevInfo in the launching intent. After edits are written to the device database, it goes on the
 * same way either to ViewOfSettingMenu or back to the caller. The activity registers itself as the
 * OnlineService callback target. Reconnect starts a DelayTimer and asks for login or status, and a
 * type 119 reply to OnCallbackFunForComData updates devInfo and stops that timer. isTimeOut and
 * timeOutCount are shared between the timer thread and the callback thread, and both reach the
 * views only through runOnUiThread.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;

import ppt.Studio.Core.Global;
import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DataBaseOfDev;
import ppt.cam.Data.DataBaseOfThumbnail;
import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

public class ViewOfSetting extends Activity implements IVideoDataCallCack{
	private int netType;
	private DevInfo devInfo;
	private String devid;
	private int hkid;
	private int status;
	private String pwd;
	/**
	 * Result code that goBack returns to the caller; it has the same value as UPDATE_CODE.
	 */
	public static int SETTING_CODE = 2;	
	/**
	 * Request code used when opening ViewOfSettingMenu.
	 */
	public static int UPDATE_CODE = 2;	
	private OnlineService ons;
	private EditText nameEdit;
	private TextView nameText;
	private EditText pwdEdit;
	private ImageView statusImg;
	private TextView statusText;
	private TextView idText;
	private ImageView thumbnail;
	private ProgressBar statusPb;
	/**
	 * Keeps DelayTimer looping; the status callback or the timer itself clears it.
	 */
	private boolean isTimeOut = true;
	private int timeOutCount = 0;
	private String tag = this.getClass().getName();;
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_setting);	
		ons = OnlineService.getInstance(this);
		// From here on, replies to requests made through ons arrive in the OnCallbackFunFor
		// methods below.
		ons.setCallBackData(this);
		// The intent must carry a "devInfo" extra. These fields are a snapshot used by initView,
		// getDevPrarm and validate, while updateView and goSettingMenu read the live devInfo.
		devInfo = (DevInfo)getIntent().getSerializableExtra("devInfo");
		devid   = devInfo.getDevId();
		hkid    = devInfo.getHkid();
		status  = devInfo.getStatus();
		netType = devInfo.getNetType();
		pwd     = devInfo.getPassword();
		initView();
	}
	
	private void initView(){
		thumbnail=(ImageView)findViewById(R.id.setting_device_thumbnail);
		nameText=(TextView)findViewById(R.id.setting_device_name_text);
		nameEdit=(EditText)findViewById(R.id.setting_device_name_edit);
		pwdEdit=(EditText)findViewById(R.id.setting_device_pwd_edit);
		idText   =(TextView)findViewById(R.id.setting_device_id_text);
		statusText= (TextView)findViewById(R.id.setting_device_status_text);
		statusImg = (ImageView)findViewById(R.id.setting_device_status_connected_icon);
		statusPb  = (ProgressBar)findViewById(R.id.setting_device_status_progressBar);
		
		nameText.setText(devInfo.getName());
		nameEdit.setText(devInfo.getName());
		idText.setText(devInfo.getDevId());
		DataBaseOfDev db = new DataBaseOfDev(this);
		// The shown password comes from the database entry for devid, not from the intent's
		// DevInfo; this local hides the pwd field.
		String pwd = db.getPassWord(devid);
		pwdEdit.setText(pwd);
		// Focus and click both open the update dialog, whose confirmed text is put back into this
		// field by setPwdInInput.
		pwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					showUpdatePwdDialog();
				}
				
			}
		});
		pwdEdit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showUpdatePwdDialog();
			}
		});
		// A thumbnail is shown only when one is stored for this device.
		DataBaseOfThumbnail  T = new DataBaseOfThumbnail(this).Get(devInfo.getDevId());
		if(T!=null){
			thumbnail.setImageBitmap(T.GetBitmap());
		}
		// Only status 1 counts as online here; any other value shows offline and leaves the icon
		// as the layout sets it.
		if(status==1){
			statusImg.setVisibility(View.VISIBLE);
			statusText.setText(getResources().getString(R.string.DeviceList_state_Online));
		}else{
			statusText.setText(getResources().getString(R.string.DeviceList_state_Offline));
		}	
	}
	/**
	 * type 1 shows the spinner and a "getting" message; any other type shows the result from
	 * devInfo, online when status is 1 or netType is 1.
	 */
	private void updateView(int type){
		this.runOnUiThread(new Runnable(){
			public void run() {
				if(type==1){
					statusImg.setVisibility(View.GONE);
					statusPb.setVisibility(View.VISIBLE);	
					statusText.setText(getResources().getString(R.string.DeviceList_state_Getting));
				}else{
					statusPb.setVisibility(View.GONE);
					if(devInfo.getStatus()==1){
						statusImg.setVisibility(View.VISIBLE);
						statusText.setText(getResources().getString(R.string.DeviceList_state_Online));
					}else if(devInfo.getNetType() == 1){
						statusImg.setVisibility(View.VISIBLE);
						statusText.setText(getResources().getString(R.string.DeviceList_state_Online));
					}else{
						statusImg.setVisibility(View.GONE);
						statusText.setText(getResources().getString(R.string.DeviceList_state_Offline));
					}
				}			
			}		
		});
	}
	private void getDevPrarm(){
		// netType 2 queries over WAN with codes 0 and 108; every other type queries over LAN by
		// hkid, and those results are not read here.
		if(netType == 2){
			System.out.println(ons.getWanSysDevInfo(devid,0));
			ons.getWanSysDevInfo(devid,108);
		}else{
			ons.getLanSysDevInfo(hkid,devid);
		}
	}
	//==============按钮事件
	public void goSettingMenu(View v){
		// An online device opens the menu directly when no WAN password is known, and otherwise
		// only after the typed password passes validate; an offline device starts a reconnect
		// instead.
		if(devInfo.getStatus()==1){
			getDevPrarm();
			if(devInfo.getWanPassword()!=null){
				if(validate()){
					goSettingMenu();
				}else{
					Toast.makeText(this, getResources().getString(R.string.RootConfig_Operation_Failed_Message), Toast.LENGTH_LONG).show();
				}
			}else{
				goSettingMenu();
			}
		}else{
			Reconnect(null);
		}
	}
	private void goSettingMenu(){
		// Edits are saved to devInfo and the database before devInfo is handed to the menu.
		updateDevData();
		Intent intent = new Intent();
		intent.setClass(this,ViewOfSettingMenu.class);
		Bundle mBundle = new Bundle();
		Log.i(tag,devInfo.getName());
		mBundle.putSerializable("devInfo", devInfo);
		intent.putExtras(mBundle);
		startActivityForResult(intent,UPDATE_CODE);
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Takes the DevInfo returned by the menu as the current one and shows its password.
		devInfo = (DevInfo)data.getExtras().getSerializable("devInfo");
		pwdEdit.setText(devInfo.getPassword());
	}
	public void Reconnect(View v){
		// Resets the shared timeout state before a new timer starts; the spinner stays until a
		// type 119 callback or the timeout.
		isTimeOut = true;
		timeOutCount = 0;
		DelayTimer delay = new DelayTimer();
		delay.start();
		if(!Global.isLogin){
			ons.login(Global.Name,Global.Password,Global.Host);
		}else{
			ons.getDevStatus(devid);
		}
		updateView(1);
	}
	private boolean validate(){
		boolean isValidate=false;
		// netType 1 always passes; other types pass only when doCheckAccessPwd returns 1 for the
		// typed password against the WAN password.
		if(netType != 1){	
			if(ons.doCheckAccessPwd(pwdEdit.getText().toString(),devInfo.getWanPassword())==1){
				isValidate = true;
			}
		}else{
			isValidate = true;
		}	
		return isValidate;
	}
	private void showUpdatePwdDialog(){
		final Dialog d  =new  Dialog(ViewOfSetting.this, R.style.dialog);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
		View powerContainer = inflater.inflate(R.layout.dialog_update_pwd, null);
		d.setContentView(R.layout.dialog_update_pwd);
		d.setCanceledOnTouchOutside(true);
		d.show();
		// Views are looked up through the dialog window after show, since the content comes from
		// the layout resource.
		EditText newPwdText = ((EditText) d.getWindow().findViewById(R.id.updatepwd_edit));
		TextView info = ((TextView) d.getWindow().findViewById(R.id.pwd_info));
		TextView title = ((TextView) d.getWindow().findViewById(R.id.pwd_title));
		info.setText(R.string.RootConfig_updatePassword_message);
		title.setText(R.string.RootConfig_updatePassword_title);
		Button updatePwdBtn = ((Button) d.getWindow().findViewById(R.id.updatepwd_btn));
		Button updatepwdCancalBtn = ((Button) d.getWindow().findViewById(R.id.updatepwd_cancal_btn));
		updatePwdBtn.setOnClickListener(new updateBtnListener(d,newPwdText));
		updatepwdCancalBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				d.dismiss();
			}		
		});
	}
	/**
	 * Confirms the update dialog; its pwdEdit is the dialog's input, not the activity's field of
	 * the same name.
	 */
	class updateBtnListener implements View.OnClickListener{
		Dialog dialog;
		EditText pwdEdit;
		int position;
		public updateBtnListener(Dialog d,EditText pwdEdit){
			this.dialog=d;
			this.pwdEdit=pwdEdit;
		}
		public void onClick(View v) {
			dialog.dismiss();
			setPwdInInput(pwdEdit.getText().toString());
		}
	}
	private void setPwdInInput(String pwd){
		pwdEdit.setText(pwd);
	}
	private void updateDevData(){
		String name = nameEdit.getText().toString();
		String pwd = pwdEdit.getText().toString();
		// A blank name falls back to the device id; the password is stored as shown, even when
		// empty.
		if(name.equals("")){
			devInfo.setName(devid);
		}else{
			devInfo.setName(name);
		}
		devInfo.setPassword(pwd);
		DataBaseOfDev db = new DataBaseOfDev(this);
		db.update(devInfo);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back saves and finishes through goBack; the key is still passed on to the superclass
			// afterwards.
			goBack(null);
		}
		return super.onKeyDown(keyCode, event);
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
		try{
			// Type 119 carries the status reply; it waits 3 seconds on the callback thread before
			// stopping the timer.
			if(Type==119){
				Thread.sleep(3000);
				isTimeOut = false;
				// The buffer holds ";"-separated key=value pairs, and entries that do not split
				// into exactly two parts are skipped. For example, "status=0;pwd=x" sets status 2
				// and WAN password "x"; any status other than "0" sets 1.
				String[] devStatus = AttachValueBuf.split(";");
				for (int j = 0; j < devStatus.length; j++) {
					String[] info = devStatus[j].split("=");
					if (info.length == 2) {
						String key = info[0];
						String value = info[1];
						if (key.equals("pwd")) {
							devInfo.setWanPassword(value);
						}
						if (key.equals("status")) {
							if (value.equals("0")) {
								devInfo.setStatus(2);
							} else {
								devInfo.setStatus(1);
							}
						}
					}
				}
				updateView(2);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void OnCallbackFunForGetItem(byte[] byteArray, int result) {
	}	
	public void goBack(View v){
		updateDevData();
		Intent intent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("devInfo", devInfo);
		// Returns SETTING_CODE with the edited devInfo in a bundle.
		setResult(SETTING_CODE, intent);
		intent.putExtras(mBundle);
		this.finish();		
	}
	private void processTimeOut(){	
		// called from DelayTimer, so views are touched on the UI thread
		this.runOnUiThread(new Runnable(){
			public void run() {
				statusImg.setVisibility(View.GONE);
				statusPb.setVisibility(View.GONE);
				statusText.setText(getResources().getString(R.string.DeviceList_state_Offline));
			}
		});
	}
	/**
	 * Ticks once a second while isTimeOut holds; counts 0 to 15 take 16 ticks, then the next tick
	 * ends the loop and shows offline. Any exception, including an interrupt, ends it silently.
	 */
	class DelayTimer extends Thread {
		public void run() {
			try {
				while (isTimeOut) {
					sleep(1000);
					if (timeOutCount == 15) {
						isTimeOut = false;
						processTimeOut();
					} else {
						timeOutCount++;
					}
				}
			} catch (Exception e) {
			}
		}
	}	
}
