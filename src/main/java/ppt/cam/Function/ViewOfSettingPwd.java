/*
 * Changes the device access password. save validates the three fields and calls setAccessPswd, and
 * a progress dialog shows unless that call returns -1. The outcome arrives through the callback.
 * Type 115 with Result 1 requests the device status, and a type 119 status reply containing a
 * "pwd" key stores the WAN password and the typed new password in devInfo. goBack then returns
 * devInfo to the caller with UPDATE_CODE.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.nio.ByteBuffer;

import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

public class ViewOfSettingPwd extends Activity implements IVideoDataCallCack{
	private EditText newPwdEdit,oldPwdEdit,confirmPwdEdit;
	private DevInfo devInfo;
	private OnlineService ons;
	private String devId;
	public static final int mode_CODE=0x1;
	/**
	 * ViewOfSettingMenu_ checks this result code together with its own request code; both are 2.
	 */
	public static int UPDATE_CODE=0x02;
	private ProgressDialog progressDialog=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_setting_password);
		ons=OnlineService.getInstance(this);
		ons.setCallBackData(this);
		devInfo=(DevInfo) getIntent().getSerializableExtra("devInfo");
		this.initView();
	}
	private void initView() {
		newPwdEdit=(EditText) findViewById(R.id.setting_pwd_new_edit);
		oldPwdEdit=(EditText) findViewById(R.id.setting_pwd_old_edit);
		confirmPwdEdit=(EditText) findViewById(R.id.setting_pwd_confirm_edit);
		
	}
	/**
	 * All three checks run, so several toasts can appear at once. For example, new "abc" with
	 * confirm "abd" fails both the match check and the length check. The old password is compared
	 * with the one the caller passed in devInfo.
	 */
	private boolean validate(){
		boolean v=true;
		if(!newPwdEdit.getText().toString().equals(confirmPwdEdit.getText().toString()))
		{Toast.makeText(this, getResources().getString(R.string.ChangeAccessPassword_notMatch), Toast.LENGTH_SHORT).show();v=false;}
		
		if(!oldPwdEdit.getText().toString().equals(devInfo.getPassword()))
		{Toast.makeText(this, getResources().getString(R.string.ChangeAccessPassword_oldPasswordError), Toast.LENGTH_SHORT).show();v=false;}
		
		// Four characters are rejected; five are accepted.
		if(newPwdEdit.getText().length()<5)
		{Toast.makeText(this, getResources().getString(R.string.ChangeAccessPassword_tooShort), Toast.LENGTH_SHORT).show();v=false;}
		
		return v;
	}
	public void goBack(View v){

		Intent intent=new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("devInfo", devInfo);
		setResult(UPDATE_CODE, intent);
		intent.putExtras(mBundle);
		finish();
	}
	public void save(View v) {
		if(validate()){
			// When the call returns -1, no dialog and no message are shown.
			if (ons.setAccessPswd(devInfo.getDevId(), newPwdEdit.getText().toString()) != -1) {ShowProgressDialog();}
		}
		
	}
	@Override
	public void OnCallbackFunForComData(int Type, int Result, int AttachValueBufSize, String AttachValueBuf) {
		// When 115 has Result 1, the device status is requested, and the new password is confirmed
		// from that status reply. Any other Result closes the progress dialog.
		if(Type==115){
			if(Result==1){
				ons.getDevStatus(devInfo.getDevId());
			}
			else{
				this.ShowCloseDialog();
				Toast.makeText(this, R.string.app_failed, Toast.LENGTH_SHORT).show();
			}
		}
		if(Type==119){			
			this.ShowCloseDialog();
			// The parsing shows toasts and calls goBack, so it is posted to the UI thread.
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					String[] devStatus = AttachValueBuf.split(";");
					for (int j = 0; j < devStatus.length; j++) {
						// Entries are split at every "=", and only those with exactly two parts
						// count, so "pwd=a=b" is skipped.
						String[] info = devStatus[j].split("=");
						if(info.length==2){
							String key = info[0];
							String value = info[1];
							if(key.equals("pwd")){
								devInfo.setWanPassword(value);
								devInfo.setPassword(newPwdEdit.getText().toString());
								Toast.makeText(ViewOfSettingPwd.this, R.string.app_success, Toast.LENGTH_SHORT).show();
								// Each "pwd" entry triggers goBack, which finishes the activity.
								goBack(null);
							}
						}
					}
				}
				
			});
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
	/**
	 * show the progress dialog
	 */
	private void ShowProgressDialog(){
		// The null check keeps a second tap from opening another dialog.
		if(progressDialog==null){
			progressDialog = ProgressDialog.show(this, "", "");
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode==KeyEvent.KEYCODE_BACK){
						ShowCloseDialog();
						finish();
					}
					// Returning true consumes every key, so only the back key closes the dialog,
					// and it also finishes the activity without a result.
					return true;
				}});
		}
	}
	/**
	 * close the dialog
	 */
	private void ShowCloseDialog(){
		if(progressDialog!=null){
			if(progressDialog.isShowing()){
				 progressDialog.dismiss();
			}
			// Reset to null so that the next ShowProgressDialog call creates a fresh dialog.
			progressDialog=null;
		}
	}
}
