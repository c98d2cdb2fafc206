/*
 * Screen with two switches, scene mode and light, whose states are read from the device at
 * creation. getMode takes the "scene" key from reply 211, and getLed takes the "light" key from
 * reply 209; a value of 1 draws the switch on. Each tap flips the stored value and redraws the
 * switch. A mode change is then sent over LAN with hkid for net type 1, or over WAN otherwise.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

public class ViewOfSettingMode extends Activity{
	private TextView idText;
	private ImageView modeSwitch,LedSwitch;
	private OnlineService ons;
	private DevInfo devInfo;
	/**
	 * -1 means not read yet. A toggle treats every value other than 1 as off, so the first tap
	 * from -1 sets 1.
	 */
	private int modeValue=-1,ledValue=-1,type;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_setting_mode);
		ons=OnlineService.getInstance(this);
		devInfo=(DevInfo) getIntent().getSerializableExtra("devInfo");
		type=devInfo.getNetType();
		this.initView();
		this.getMode();
		this.getLed();
	}
	public void goBack(View v){
		finish();
	}
	
	private void initView(){
		modeSwitch=(ImageView) findViewById(R.id.setting_mode_switch);
		LedSwitch=(ImageView) findViewById(R.id.setting_led_switch);
	}
	public void changeMode(View v){
		// runOnUiThread runs the block immediately when it is called on the UI thread, as it is
		// from a click.
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(modeValue==1){
					modeValue=0;
					modeSwitch.setBackgroundResource(R.drawable.swich_off);
				}else{
					modeSwitch.setBackgroundResource(R.drawable.swich_on);
					modeValue=1;
				}
				// Net type 1 sends over LAN with hkid, other types over WAN.
				if(type!=1)ons.setWanMode(devInfo.getDevId(), modeValue, 0);
				else ons.setLanMode(devInfo.getDevId(), devInfo.getHkid(), modeValue, 0);
			}
		});
	}
	public void changeLed(View v){
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(ledValue==1){
					ledValue=0;
					LedSwitch.setBackgroundResource(R.drawable.swich_off);
				}else{
					LedSwitch.setBackgroundResource(R.drawable.swich_on);
					ledValue=1;
				}
				if(type!=1)ons.setWanMode(devInfo.getDevId(), modeValue, 0);
			}
		});
	}
	private void getLed() {
		String ledData=ons.getLanSysInfo(209, devInfo.getDevId());
		String[] data=ledData.split(";");
		try{
			if(data.length>0){
				for(int i=0;i<data.length;i++){
					// An entry without "=" makes substring throw, and the catch ends the loop,
					// keeping any value already set.
					String key=data[i].substring(0, data[i].indexOf("="));
					String value=data[i].substring(data[i].indexOf("=")+1, data[i].length());
					if(key.equals("light")){
						ledValue=Integer.parseInt(value);
						if(ledValue==1){
							LedSwitch.setBackgroundResource(R.drawable.swich_on);
						}
						else {
							LedSwitch.setBackgroundResource(R.drawable.swich_off);
						}
					}		
				}
			}
		}catch(Exception e){
			
		}
	}
	private void getMode() {
		String HKSDK_V30_SCENEMODE=ons.getLanSysInfo(211, devInfo.getDevId());
		String[] data=HKSDK_V30_SCENEMODE.split(";");
		try{
			if(data.length>0){
				for(int i=0;i<data.length;i++){
					String key=data[i].substring(0, data[i].indexOf("="));
					String value=data[i].substring(data[i].indexOf("=")+1, data[i].length());
					if(key.equals("scene")){
						modeValue=Integer.parseInt(value);
						if(modeValue==1){
							modeSwitch.setBackgroundResource(R.drawable.swich_on);
						}
						else {
							modeSwitch.setBackgroundResource(R.drawable.swich_off);
						}
					}		
				}
				System.out.println("modeValue="+modeValue);
			}
		}catch(Exception e){
			
		}
	}	
}
