/*
 * Edits a device's video parameters (resolution, frame rate and bit rate), plus a stream switch
 * kept in the "stearm" preferences. getData fills the fields from the "info" extra. Resolution and
 * frame rate are picked on ViewOfSettingSelect and come back through onActivityResult. When the
 * activity is destroyed, saveData sends the values as one "devid;enc;rate;stream" string over LAN
 * or WAN, but only while the stream type is 0.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

public class ViewOfSettingVideo extends Activity {
	private EditText bitEdit;
	private TextView resulutionText;
	private TextView frameText;
	private OnlineService ons;
	private ImageView videoSteramImg;
	private SharedPreferences stearmConfig;
	private int stearmType;
	private DevInfo devInfo;
	private String info;
	private String[] resolution;
	private String[] frame;
	/**
	 * Device codes: resolutionValue 5 means VGA and 9 means 720P, while frameValue is the frame
	 * rate itself, from 1 to 30.
	 */
	private int resolutionValue,frameValue;
	/**
	 * These match ViewOfSettingSelect's result codes for resolution and frame, and
	 * onActivityResult requires both the request code and the result code to equal them.
	 */
	private static final int resoultuion_CODE = 1;
	private static final int frame_CODE = 2;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_setting_video);
		devInfo = (DevInfo) getIntent().getSerializableExtra("devInfo");
		info = getIntent().getStringExtra("info");
		ons = OnlineService.getInstance(this);
		initView();
		getData();
	}

	private void initView() {
		stearmConfig = getSharedPreferences("stearm", MODE_PRIVATE);
		// Thirty labels, "1FPS" to "30FPS", so list index i stands for i+1 frames per second.
		frame = new String[30];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (i + 1) +"FPS";
		}
		resolution = new String[2];
		resolution[0] = "VGA(640X480)";
		resolution[1] = "720P(1280X720)";
		resulutionText = (TextView) findViewById(R.id.setting_video_resolution_text);
		bitEdit = (EditText) findViewById(R.id.setting_video_bit_edit);
		frameText = (TextView) findViewById(R.id.setting_video_frame_text);
		videoSteramImg = (ImageView) findViewById(R.id.setting_video_steram_img);
	}

	private void getData() {
		getStreamType();
		// info holds "key=value" pairs separated by ';'. The keys stream, rate and enc fill the
		// fields, and other keys are ignored.
		String[] data = info.split(";");
		for (int i = 0; i < data.length;i++){
			String key = data[i].substring(0, data[i].indexOf("="));
			String value = data[i].substring(data[i].indexOf("=") + 1,
					data[i].length());
			if (key.equals("stream")) {
				// A bit rate of 0 is shown as 200, so saving without edits sends 200.
				if (value.equals("0")) {
					value = "200";
				}
				bitEdit.setText(value);
			}
			if (key.equals("rate")){
				frameValue = Integer.parseInt(value);
				// A rate of 0 leaves the label blank, but frameValue stays 0 and is sent as 0.
				if (value.equals("0")) {
					frameText.setText("");
				} else {
					frameText.setText(frameValue + "");
				}
			}
			
			if (key.equals("enc")){
				// Any enc value other than 9 is shown as VGA, while resolutionValue keeps the raw
				// value.
				if(value.equals("9"))
					resulutionText.setText(resolution[1]);
				else
					resulutionText.setText(resolution[0]);
				resolutionValue = Integer.parseInt(value);
			}
		}
	}

	private void getStreamType() {
		// The setting is read without a device key, so it applies to every device. Type 1 hides
		// the parameter block.
		stearmType = stearmConfig.getInt("stearm", 0);
		if (stearmType == 1) {
			findViewById(R.id.setting_video_param_layout).setVisibility(View.GONE);
			videoSteramImg.setBackgroundResource(R.drawable.swich_on);
		} else {
			videoSteramImg.setBackgroundResource(R.drawable.swich_off);
		}
	}

	public void setStreamType(View v) {
		if (stearmType == 1) {
			stearmType = 0;
			videoSteramImg.setBackgroundResource(R.drawable.swich_off);
			findViewById(R.id.setting_video_param_layout).setVisibility(View.VISIBLE);
		} else {
			stearmType = 1;
			videoSteramImg.setBackgroundResource(R.drawable.swich_on);
			findViewById(R.id.setting_video_param_layout).setVisibility(View.GONE);
		}
		// The switch state is saved immediately, so it persists even when no parameters are sent.
		stearmConfig.edit().putInt("stearm", stearmType).commit();
	}

	private void saveData() {
		// Only stream type 0 sends parameters: over LAN by hkid when netType is 1, otherwise over
		// WAN by device id.
		if (stearmType == 0) {
			if (devInfo.getNetType() == 1) {
				ons.setLanSysInfo(devInfo.getHkid(), 0, processData());
			} else {
				ons.setWanSysInfo(devInfo.getDevId(), 0, processData());
			}
		}
	}

	private String processData() {
		// For example, VGA at 15 FPS with bit rate 200 yields "devid=" plus the device id,
		// followed by ";enc=5;rate=15;stream=200".
		return "devid=" + devInfo.getDevId() + ";" + "enc="
				+ resolutionValue + ";" + "rate=" + frameValue + ";" + "stream="
				+ bitEdit.getText().toString();
	}
	public void goBack(View v) {
		finish();
	}
	public void goResolution(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingSelect.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("function", "resolution");
		mBundle.putStringArray("info", resolution);
		mBundle.putString("name", resulutionText.getText().toString());
		intent.putExtras(mBundle);
		startActivityForResult(intent, resoultuion_CODE);
	}
	public void goframe(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingSelect.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("function", "frame");
		mBundle.putString("name", frameText.getText().toString());
		mBundle.putStringArray("info", frame);
		intent.putExtras(mBundle);
		startActivityForResult(intent, frame_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// result is the index of the row selected in ViewOfSettingSelect.
		int result = data.getExtras().getInt("result");
		if (requestCode == resoultuion_CODE && resultCode == resoultuion_CODE) {
			resulutionText.setText(resolution[result]);
			// Index 0 maps to device code 5, and index 1 maps to 9.
			if(result == 0)
				resolutionValue = 5;
			else
				resolutionValue = 9;
		}
		if (requestCode == frame_CODE && resultCode == frame_CODE) {
			frameText.setText(frame[result]);
			// Row indices start at zero, so index 14 ("15FPS") gives 15.
			frameValue = result+1;
		}
	}

	@Override
	protected void onDestroy() {
		// Sending happens here, so leaving through goBack or through the system back key both
		// reach saveData.
		saveData();
		super.onDestroy();
	}
}
