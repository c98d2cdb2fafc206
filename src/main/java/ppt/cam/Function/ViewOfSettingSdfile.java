/*
 * Shows the files on a device's SD card as a paged list and opens a chosen file for playback.
 * onCreate registers the screen as the OnlineService data callback and requests page 1 of 15
 * entries, over LAN by hkid when netType is 1 and otherwise over WAN by device id. Entries arrive
 * one at a time through OnCallbackFunForComData or OnCallbackFunForLanDate and gather in filedata.
 * When the callback's result value is 1, the batch goes to the UI thread, where Doing parses it
 * into fileList and createList binds or refreshes the adapter. Bringing the last row into view and
 * letting the list come to rest calls refresh for the next page.
 */
package ppt.cam.Function;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;
import ppt.cam.Data.SdFileInfo;
import ppt.cam.UI.xSdFileListAdapter;

import x.ppt.cam.R;

public class ViewOfSettingSdfile extends ListActivity implements
		IVideoDataCallCack, AbsListView.OnScrollListener {
	private OnlineService ons;
	private DevInfo devInfo;
	private String devId;
	private int netType;
	private int hkid;
	private String[] data = new String[20];
	private int lastItem;
	private View loadingLayout;
	private ListView controlActionView;
	private int count;
	/**
	 * Page numbers start at 1 and only grow; refresh increments this before each further request.
	 */
	private int currPage = 1;
	private int pageSize = 15;
	/**
	 * listCount mirrors fileList's size for the scroll check, and count holds the same size for
	 * deciding whether to show the loading row.
	 */
	private int listCount = 0;
	private boolean isRefresh = false;
	private TextView loadingText;
	/**
	 * Raw "key=value;key=value" entries of the current page. The callbacks append to it, and
	 * refresh clears it before asking for the next page.
	 */
	private List<String> filedata = new ArrayList<String>();
	/**
	 * Parsed entries of every page loaded so far. Doing appends to it, the adapter shows this same
	 * list, and click positions index into it.
	 */
	private List<SdFileInfo> fileList = new ArrayList<SdFileInfo>();

	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private xSdFileListAdapter adapter;

	@SuppressWarnings("static-access")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_setting_sdfile);
		ons = OnlineService.getInstance(this);
		ons.setCallBackData(this);
		devInfo = (DevInfo) getIntent().getSerializableExtra("devInfo");
		hkid = devInfo.getHkid();
		devId = devInfo.getDevId();
		netType = devInfo.getNetType();
		initView();
		if (netType == 1) {
			ons.doLanReadSdData(hkid, currPage, pageSize);
		} else {
			ons.doWanSDReadData(devId, currPage, pageSize);
		}
	}

	@Override
	protected void onResume() {
		// Registered again on return from playback, which took the callbacks, so later pages
		// still reach this screen.
		ons.setCallBackData(this);
		super.onResume();
	}

	private void initView() {
		controlActionView = getListView();
		controlActionView.setOnScrollListener(this);
		loadingLayout = findViewById(R.id.loadingLayout);
		loadingText = (TextView) findViewById(R.id.loading);
	}

	/**
	 * Passes the list reference, not a copy, to Doing on the UI thread.
	 */
	private class updateListView implements Runnable {

		List<String> sdfile;

		public updateListView(List<String> sdfile) {
			this.sdfile = sdfile;
		}

		@Override
		public void run() {
			Doing(sdfile);
		}

	}

	/**
	 * Each entry is split on ';' into pairs and each pair on '=', and only the keys name and size
	 * are kept; for example, "name=a.hkv;size=1024" gives file name a.hkv and size 1024. A pair
	 * without '=' throws, and the catch drops that whole entry so the rest are still parsed.
	 */
	private void Doing(List<String> sdfile) {
		for (int i = 0; i < sdfile.size(); i++) {
			try {
				SdFileInfo sdFileInfo = new SdFileInfo();
				String[] info = sdfile.get(i).split(";");
				for (int j = 0; j < info.length; j++) {
					String key = info[j].split("=")[0];
					String value = info[j].split("=")[1];
					if (key.equals("name")) {
						sdFileInfo.setFileName(value);
					}
					if (key.equals("size")) {
						sdFileInfo.setFileSize(value);
					}
				}
				fileList.add(sdFileInfo);
			} catch (Exception e) {
				data[i] = "";
				continue;
			}
		}
		createList(fileList);
	}

	/**
	 * The first call creates the adapter and attaches it; later calls swap in the list and notify,
	 * so the view redraws without being reset.
	 */
	private void createList(List<SdFileInfo> sdFileInfo) {
		loadingLayout.setVisibility(View.GONE);
		listCount = sdFileInfo.size();
		count = sdFileInfo.size();
		if (adapter == null) {
			adapter = new xSdFileListAdapter(this, sdFileInfo);
			controlActionView.setAdapter(adapter);
		} else {
			try {
				adapter.list = sdFileInfo;
				adapter.notifyDataSetChanged();
				Log.v("DevList", "notifyDataSetChanged..." + adapter.list.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void refresh() {
		filedata.clear();
		// The loading row appears only when count equals pageSize, for example after a first page
		// of 15 rows.
		if (count == pageSize) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
		currPage++;
		// Here netType 2 selects WAN and any other value selects LAN, while onCreate tests for 1
		// to choose LAN.
		if (netType == 2) {
			ons.doWanSDReadData(devId, currPage, pageSize);
		} else {
			ons.doLanReadSdData(hkid, currPage, pageSize);
		}
	}

	public void goBack(View v) {
		finish();
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Copies the name and size into a new object that is passed to ViewOfRecordPlay along with
		// the device.
		SdFileInfo sdFileInfo = new SdFileInfo();
		sdFileInfo.setFileName(fileList.get(position).getFileName());
		sdFileInfo.setFileSize(fileList.get(position).getFileSize());
		// File names containing "hkv" select library type 0 and all others select type 1; this is
		// set on the shared service before playback starts.
		if (!sdFileInfo.getFileName().contains("hkv")) {
			ons.setLibType(1);
		} else {
			ons.setLibType(0);
		}
		Intent intent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("devInfo", devInfo);
		mBundle.putSerializable("sdFileInfo", sdFileInfo);
		intent.putExtras(mBundle);
		intent.setClass(this, ViewOfRecordPlay.class);
		startActivity(intent);
	}

	@Override
	public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,
			int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {

	}

	@Override
	public void OnCallbackFunForLanDate(String devid, String devType,
			int hkid, int channal, int stats, String audioType) {
		// On the LAN path, devid carries the command "304", hkid the result value and devType the
		// entry text. Any other command, or a result of 0 or less, only hides the loading row.
		if (devid.equals("304") && hkid > 0) {
			if (filedata != null)
				filedata.add(devType);
			if (hkid == 1) {
				runOnUiThread(new updateListView(filedata));
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {
		// Type 304 with a positive Result appends one entry, and Result 1 posts the collected
		// entries for display; any other outcome only hides the loading row.
		if (Type == 304 && Result > 0) {
			if (filedata != null)
				filedata.add(AttachValueBuf);
			if (Result == 1) {
				runOnUiThread(new updateListView(filedata));
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void OnCallbackFunForGetItem(byte[] byteArray, int result) {

	}

	@Override
	public void OnCallbackFunForRegionMonServer(int iFlag) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// lastItem is one past the last visible position; for example, a first visible item of 5
		// with 10 rows visible gives 15.
		lastItem = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When lastItem equals listCount the last row is on screen, so the next page is requested
		// once the list comes to rest.
		if (lastItem == listCount && scrollState == SCROLL_STATE_IDLE) {
			refresh();
		}
	}

}
