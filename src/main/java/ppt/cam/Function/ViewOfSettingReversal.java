/*
 * Lets the user switch horizontal and vertical image reversal on or off, keeping both flags in the
 * shared preferences file "ReversalFlag" under the keys "horizontal" and "vertical". onCreate
 * reads the device from the "devInfo" extra and loads the saved flags. initView then wires each
 * row's click to setReversal, which flips one flag, commits it and calls updateImg so that each
 * check image is shown only while its flag is true. goBack returns the device under result code
 * Reversal_CODE.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

@SuppressWarnings("static-access")
public class ViewOfSettingReversal extends Activity {

	private RelativeLayout horizontalReversalLayout, verticalReversalLayout;
	private ImageView horizontalReversalImg, verticalReversalImg;
	private boolean isHorizontalReversal;
	private boolean isVerticalReversal;
	/**
	 * The preferences are keyed by name only, not by device id, so the two flags are shared by
	 * every device that opens this screen.
	 */
	private SharedPreferences ReversalFlag = null;
	private OnlineService ons;
	/**
	 * Result code that goBack hands to the caller's onActivityResult.
	 */
	public static int Reversal_CODE = 4;
	private DevInfo devInfo;
	private String devId;
	private int hkid;
	private int netType;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_setting_reversal);
		ons = OnlineService.getInstance(this);
		devInfo = (DevInfo) getIntent().getSerializableExtra("devInfo");
		devId = devInfo.getDevId();
		hkid = devInfo.getHkid();
		netType = devInfo.getNetType();
		ReversalFlag = getSharedPreferences("ReversalFlag", MODE_PRIVATE);
		// Both flags default to false when nothing has been saved yet, so each check image starts
		// hidden.
		isHorizontalReversal = ReversalFlag.getBoolean("horizontal", false);
		isVerticalReversal = ReversalFlag.getBoolean("vertical", false);
		initView();
	}

	private void initView() {
		horizontalReversalImg = (ImageView) findViewById(R.id.reversal_horizontal_img);
		verticalReversalImg = (ImageView) findViewById(R.id.reversal_vertical_img);
		horizontalReversalLayout = (RelativeLayout) findViewById(R.id.reversal_horizontal_layout);
		verticalReversalLayout = (RelativeLayout) findViewById(R.id.reversal_vertical_layout);
		// The horizontal row passes 2 and the vertical row passes 1, matching the values that
		// setReversal tests.
		horizontalReversalLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setReversal(2);
			}
		});
		verticalReversalLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setReversal(1);
			}
		});
		updateImg();
	}

	public void goBack(View v) {
		Intent intent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("devInfo", devInfo);
		setResult(Reversal_CODE, intent);
		intent.putExtras(mBundle);	
		finish();
	}

	/**
	 * flag 1 flips the vertical setting and flag 2 the horizontal one; any other value changes
	 * nothing but still refreshes the images.
	 */
	private void setReversal(int flag) {
		if (flag == 1) {
			if (isVerticalReversal) {
				isVerticalReversal = false;
			} else {
				isVerticalReversal = true;
			}
			// commit writes synchronously, so the new value is stored before updateImg runs.
			ReversalFlag.edit().putBoolean("vertical", isVerticalReversal)
					.commit();
		} else if (flag == 2) {
			if (isHorizontalReversal) {
				isHorizontalReversal = false;
			} else {
				isHorizontalReversal = true;
			}
			ReversalFlag.edit().putBoolean("horizontal", isHorizontalReversal)
					.commit();
		}
		updateImg();
	}

	/**
	 * Visibility is derived from the two fields alone, so this must run after every change to
	 * them; GONE also removes the image from the layout.
	 */
	private void updateImg() {
		if (isVerticalReversal) {
			verticalReversalImg.setVisibility(View.VISIBLE);
		} else {
			verticalReversalImg.setVisibility(View.GONE);
		}

		if (isHorizontalReversal) {
			horizontalReversalImg.setVisibility(View.VISIBLE);
		} else {
			horizontalReversalImg.setVisibility(View.GONE);
		}
	}

}
