/*
 * Shows a single-choice list of the strings passed in the "info" extra, marks the entry equal to
 * the "name" extra as current, and returns the chosen index to the caller. Tapping a row records
 * its position and moves the mark. goBack, which the back key also reaches, sets a result code
 * chosen from the "function" extra and finishes.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ppt.cam.UI.xSelectListAdapter;

import x.ppt.cam.R;

public class ViewOfSettingSelect extends Activity {

	private String[] items;
	private String function, name;
	private ListView selectList;
	private xSelectListAdapter listAdapter;
	/**
	 * Result codes per setting. Several share the value 1, so callers also check their own request
	 * code to tell them apart.
	 */
	public static  final int ssid_CODE =  1;
	public static  final int pic_CODE =  2;
	public static  final int reversal_CODE =  1;
	public static  final int sens_CODE =  1;
	public static  final int security_CODE =  1;
	public static  final int mode_CODE =  1;
	public static  final int resoultuion_CODE =  1;
	public static  final int frame_CODE =  2;
	public static  final int alarm_CODE =  5;
	private int result;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_setting_select);
		items = getIntent().getStringArrayExtra("info");
		function = getIntent().getStringExtra("function");
		name = getIntent().getStringExtra("name");
		listAdapter = new xSelectListAdapter(this, items, name);
		selectList = (ListView) findViewById(R.id.setting_select_list);
		selectList.setAdapter(listAdapter);
		selectList.setOnItemClickListener(new ListViewItemClickListener());
	}

	public void goBack(View v) {
		Intent intent = new Intent();
		// A function value without a matching branch here finishes without a result code being set
		// in this method.
		if(function.equals("resolution")){
			setResult(resoultuion_CODE, intent);
		}
		if(function.equals("frame")){
			setResult(frame_CODE, intent);
		}
		if(function.equals("security")){
			setResult(security_CODE, intent);
		}
		if(function.equals("ssid")){
			setResult(ssid_CODE, intent);
		}
		if(function.equals("pic")){
			setResult(pic_CODE, intent);
		}
		if(function.equals("sens")){
			setResult(sens_CODE, intent);
		}
		if(function.equals("reversal")){
			setResult(reversal_CODE, intent);
		}
		if(function.equals("mode")){
			setResult(mode_CODE, intent);
		}
		// result stays 0 when no row was tapped, so the first entry is returned by default.
		intent.putExtra("result", result);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key goes through goBack so that it returns a result just as the on-screen
			// back button does; goBack ignores its View argument, so null is accepted.
			this.goBack(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class ListViewItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int postion,
				long id) {
			// The adapter's name decides which row is marked, so it is set to the tapped string
			// before the refresh.
			result = postion;
			listAdapter.name = items[postion];
			listAdapter.notifyDataSetChanged();
		}
	}
}
