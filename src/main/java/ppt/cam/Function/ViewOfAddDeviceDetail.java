/*
 * Shows a form for naming a camera and entering its ID and password, prefilled with the ID of a
 * DevInfo passed in under the "devInfo" extra, or left blank with a new DevInfo when none is
 * passed. On save, a non-empty ID is written with the name and password into that DevInfo and its
 * status is set to 0. The object is then returned to the caller under the same key with result
 * code ADD_CODE, and the screen closes.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

public class ViewOfAddDeviceDetail extends Activity{
	
	public static int ADD_CODE = 1;
	
	// 服务
	private OnlineService ons;
	
	private EditText nameEdit;
	
	private EditText uidEdit;
	
	private EditText pwdEdit;
	
	private Button saveBtn;
	
	private String devid;
	private DevInfo devInfo;
	
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_add_device);
		// The extra is absent when the list screen's add button starts this screen; devid then
		// becomes "", which initView uses to decide whether the ID field starts enabled.
		devInfo = (DevInfo)getIntent().getSerializableExtra("devInfo");
		if(devInfo != null)
			 devid = devInfo.getDevId();
		else{
			 devInfo = new DevInfo();
			 devid = "";
		}
		initView();
	}
	
	private void initView(){
		saveBtn = (Button)findViewById(R.id.add_device_add_btn);
		nameEdit = (EditText)findViewById(R.id.add_device_name_edit);
		uidEdit = (EditText)findViewById(R.id.add_device_id_edit);
		pwdEdit = (EditText)findViewById(R.id.add_device_pwd_edit);
		
		uidEdit.setText(devid);
		
		// Only when no ID was passed is the field explicitly enabled; with a passed ID it keeps
		// whatever enabled state the layout gives it.
		if(devid.equals(""))
			uidEdit.setEnabled(true);
		
		saveBtn.setOnClickListener(new SaveBtnClickListener());
	}
	
	private void saveDevice(){
		// With an empty UID, only a toast is shown, no result is set and the screen stays open.
		if(uidEdit.getText().toString().equals("")){
			Toast.makeText(this,
					getResources().getString(R.string.AddDevice_UID_Cannot_NULL),
					Toast.LENGTH_LONG).show();
		} else{
			devInfo.setDevId(uidEdit.getText().toString());
			devInfo.setPassword(pwdEdit.getText().toString());
			devInfo.setName(nameEdit.getText().toString());
			devInfo.setStatus(0);
			
			Intent intent= new Intent();
			
			Bundle mBundle = new Bundle(); 
			mBundle.putSerializable("devInfo", devInfo);
			
			setResult(ADD_CODE,intent);
			
			intent.putExtras(mBundle);
			finish();
		}
	}
    
    public void goBack(View v){
    	finish();
    }
  
	
	class SaveBtnClickListener implements View.OnClickListener{

		public void onClick(View v) {
			saveDevice();
		}
		
	}
}
