/*
 * Shows a live video stream from the one device described by the DevInfo in the starting intent,
 * with recording, audio listening, screenshots, light-mode switching and orientation toggling.
 * onCreate registers the activity as the OnlineService data callback and places a LAN or WAN video
 * call. Each frame that reaches OnCallbackFunForDataServer is queued. The first frame also sizes
 * the frame bitmap and starts PlayVideoThread and the thumbnail thread. PlayVideoThread drains the
 * queue, rotates each frame by the stored reversal and draws it into RectOfScale on the
 * SurfaceView. onDestroy closes the calls, stops recording and both loops, and blanks the surface.
 */
package ppt.cam.Main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import ppt.Studio.Core.Global;
import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.Studio.Core.QueueOfVideoByte;
import ppt.cam.Data.DataBaseOfThumbnail;
import ppt.cam.Data.DevInfo;
import ppt.cam.UI.DensityUtil;

import x.ppt.cam.R;

public class VideoActivity extends Activity implements SurfaceHolder.Callback,IVideoDataCallCack{

	
	private RelativeLayout topLayout;
	private RelativeLayout controlBarLayout;
	private LinearLayout controlBarLayoutLandScape;
	private TextView resolutionText;
	private ImageView powerIcon;
	private ImageView recordFlagIcon;
	private Button lightBtn;
	private Button lightBtn_;
	
	private OnlineService ons;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	/**
	 * Frame-sized bitmap, null until the first frame arrives. The play thread copies every queued
	 * frame into it, and the thumbnail thread copies from it every 5 seconds.
	 */
	private Bitmap VideoBit;

	private SharedPreferences ReversalFlag;
	
	
	private int videoWidth;
	private int videoHeight;
	/**
	 * Set to null in initPlayer, so drawBitmap takes the whole rotated frame as its source.
	 */
	private Rect RectOfRegion;
	/**
	 * Destination rectangle on the surface, recomputed by setPlayerSize at start-up and on each
	 * orientation change.
	 */
	private RectF RectOfScale;
	/**
	 * After initPlayer this holds degrees instead of the stored index, e.g. 1 becomes 90.
	 */
	private int reversalType; // 0表示正常显示，1表示旋转90度，2表示旋转180度
	/**
	 * Makes initPlayer and CaptureThumbnail run only for the first frame of a call; onDestroy
	 * resets it.
	 */
	private boolean VideoInited = false;
	private CaptureAsyncTask CaptureAsyncTask;
	/**
	 * Loop condition of the thumbnail thread, cleared by ClearScreenForCall.
	 */
	private boolean isCaptureThumbnail = true;
	private Thread CaptureThumbnailThread;

    private ProgressDialog progressDialog = null;
	
	/**
	 * Last frame buffer received. The screenshot task reads its array, so a capture before any
	 * frame throws inside the task and is reported as failure.
	 */
	private ByteBuffer captureBuffer;
	private AudioManager am; 
	
	private String callID;//视频监视ID
	private String audioCallID;//音频监视ID
	/**
	 * A value of 1 selects LAN calls by hkid; any other value uses WAN calls by devid.
	 */
	private int netType;
	private int hkid;
	private String devid;
	private boolean isPlayAudio = false;
	
	private DevInfo devInfo;
	private int Width;
	private int Height;
	
	
	// 录制标识
	private int timeOutCount;
	/**
	 * Drives both the record button toggle and the loop of RecordTheard.
	 */
	private boolean isRecord = false;
	private LinearLayout recordFlagLayout;
	private TextView recordM1Text;
	private TextView recordM2Text;
	private TextView recordS1Text;
	private TextView recordS2Text;
	/**
	 * One-shot flag set by startRecord. The next frame callback consumes it to open the AVI file
	 * with that frame's size.
	 */
	private boolean isInitRecord = false;
	
	
	private String tag = getClass().getName();
	
	/**
	 * Hands raw frame bytes from the callback thread to PlayVideoThread.
	 */
	private QueueOfVideoByte videoDataQueue = new QueueOfVideoByte();
	/**
	 * PlayVideoThread keeps running while this is false; onDestroy sets it to true to end the
	 * loop.
	 */
	private boolean isPlayVideo = false;
	
	
	
	IntentFilter intentFilter;
	BatteryReceiver batteryReceiver;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_video);
		
		ons = OnlineService.getInstance(this);
		// Registering must come before the call below so that the first frames reach
		// OnCallbackFunForDataServer.
		ons.setCallBackData(this);
		
		//初始化播放器组件
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView_video);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);

		Window Win = getWindow();
		Win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//获取从父类传入的数据
		devInfo = (DevInfo)getIntent().getSerializableExtra("devInfo");
		// devInfo is dereferenced right away, so the starting intent must carry the "devInfo"
		// extra.
		devid = devInfo.getDevId();
		netType = devInfo.getNetType();
		hkid = devInfo.getHkid();
		
		//获取监视画面翻转
		ReversalFlag = getSharedPreferences("ReversalFlag", MODE_PRIVATE);
		// The reversal index is stored per device id and defaults to 0, meaning no rotation.
		reversalType = ReversalFlag.getInt(devid, 0);
		
		// 初始化监视界面
		initView();
		// 获取灯光模式
		getLight();
		
		//呼叫视频监视
		if (devInfo != null) {
			
			// The dialog stays up until initPlayer dismisses it on the first frame, or until the
			// back key closes the screen.
			ShowProgressDialog();
		    Log.v(tag,hkid+"...."+devInfo.getVideotype()+".."+netType);
			if (netType == 1) {
				// The returned call id is kept so that onDestroy can close the same call.
				callID = ons.callLanVideo(hkid, devInfo.getVideotype(), devInfo.getChannel(), 0);
			} else {
				callID = ons.callWanVideo(0, devid, devInfo.getPassword(), devInfo.getVideotype(), 0);
			}
		}
	}
	
	private void initView() {
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
		topLayout = (RelativeLayout)findViewById(R.id.video_top_bar_layout);
		controlBarLayout = (RelativeLayout)findViewById(R.id.video_control_bar);
		controlBarLayoutLandScape = (LinearLayout)findViewById(R.id.video_control_bar_landscape);
		resolutionText = (TextView)findViewById(R.id.video_top_resolution_text);
		powerIcon =  (ImageView)findViewById(R.id.video_top_power_icon);
		recordFlagIcon = (ImageView)findViewById(R.id.record_flag_img); 
		lightBtn = (Button)findViewById(R.id.video_light_btn);
		lightBtn_ = (Button)findViewById(R.id.video_light_btn_);
		
		DisplayMetrics dm = new DisplayMetrics();
		// Screen size in pixels is taken once here. setPlayerSize uses these values as portrait
		// dimensions and swaps them for landscape.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Width = dm.widthPixels;
		Height = dm.heightPixels;
		
		recordFlagLayout = (LinearLayout)findViewById(R.id.record_flag_layout);
		recordM1Text = (TextView)findViewById(R.id.m1_text);
		recordM2Text = (TextView)findViewById(R.id.m2_text);
		recordS1Text = (TextView)findViewById(R.id.s1_text);
		recordS2Text = (TextView)findViewById(R.id.s2_text);
		
		intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		batteryReceiver = new BatteryReceiver();
		// Unregistered in onDestroy.
		registerReceiver(batteryReceiver, intentFilter);
	}
	
	// ----点击函数----
	boolean IsLandScape = false;
	public void SetOrientation(View v) {
		// Toggles between portrait and landscape. onConfigurationChanged also writes IsLandScape,
		// so the flag follows the real orientation.
		if (IsLandScape) {
			IsLandScape = false;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			IsLandScape = true;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	// 开启/关闭录制
	public void VideoRecord(View v) {
		
		if (!isRecord) {
			startRecord();
			v.setBackgroundResource(R.drawable.video_control_record_s);
		} else {
			v.setBackgroundResource(R.drawable.video_control_record);
			stopRecord();
		}
	}
	// 开启录制
	private void startRecord() {
		// Arms the AVI setup for the next frame and starts the on-screen timer, which runs while
		// isRecord is true.
		isInitRecord = true;
		isRecord = true;
		new RecordTheard().start();
		recordFlagLayout.setVisibility(View.VISIBLE);
	}
	// 关闭录制
	private void stopRecord() {
		isRecord = false;
		isInitRecord = false;
		ons.stopRecordClose();
		recordFlagLayout.setVisibility(View.GONE);
	}
	// 开启/关闭监听
	public void VideoListen(View v) {
		if (!isPlayAudio) {
			v.setBackgroundResource(R.drawable.listen_s);
			isPlayAudio = true;
			
			if (devInfo.getNetType() == 1) {
				// The returned id is kept so that the second press, or onDestroy, closes the same
				// audio call.
				audioCallID = ons.callLanAudioListen(hkid, am, devInfo.getAudioType());
			} else {
				audioCallID = ons.callWanAudioListen(devid, am, devInfo.getAudioType());
			}
		} else {
			v.setBackgroundResource(R.drawable.listen);
			isPlayAudio = false;

			if (devInfo.getNetType() == 1) {
				ons.closeLanAudio(audioCallID);
			} else {
				ons.closeWanAudio(devid, audioCallID);
			}
			audioCallID = null;
		}
	}
	// 截图
	public void VideoCapture(View v) {
		capture();
	}

	// 获取并设置灯光
	private boolean isLightOn = false;
	public void setLight(View v) {
		// A level of 1 turns the light on and 0 turns it off. For example, while off a press sends
		// 1, sets isLightOn and shows the night_mode icon.
		int level = 0;
		if (devInfo.getNetType() == 1) {
			if (!isLightOn) {
				isLightOn = true;
				level = 1;
			} else {
				isLightOn = false;
			}
			ons.setLanMode(devid, hkid, level, 0);
		
		} else {
			if (!isLightOn) {
				level = 1;
				isLightOn = true;
			} else {
				isLightOn = false;
			}
			ons.setWanMode(devid, level, 0);
		}
		updateLightIcon(isLightOn);
	}
	
	
	private void capture() {
		ons.Somatosensory();
		// Asks any pending or running screenshot task to cancel before starting a new one.
		if (CaptureAsyncTask != null) {
			if (CaptureAsyncTask.getStatus() == AsyncTask.Status.RUNNING || CaptureAsyncTask.getStatus() == AsyncTask.Status.PENDING) {
				CaptureAsyncTask.cancel(true);
			}
		}
		CaptureAsyncTask = new CaptureAsyncTask();
		CaptureAsyncTask.execute();
	}

	private void CaptureThumbnail() {
		// Only one thumbnail thread is created per activity, on the first frame.
		if (CaptureThumbnailThread == null) {
			CaptureThumbnailThread = new Thread() {

				@Override
				public void run() {
					try {
					while (isCaptureThumbnail) {
						// Every 5 seconds, a copy of the current frame is stored as the device's
						// thumbnail.
						Thread.sleep(5000);
						if (VideoBit != null) {
							Bitmap VideoBitmap = VideoBit.createBitmap(VideoBit);
							CaptureThumbnail(VideoBitmap, devid);
							if (VideoBitmap != null && !VideoBitmap.isRecycled()) {
								VideoBitmap.recycle();
							}
						}
						if (isInterrupted()) {
							break;
						}
					}
					} catch (InterruptedException e) {
						Log.e(tag, "CaptureThumbnail Thread Is Error");
					} finally {
						System.gc();
					}
				}

			};

			CaptureThumbnailThread.start();
		}
	}
	// 提前缩略图
	private void CaptureThumbnail(Bitmap SourceBitmap, String Id) {
		// A missing bitmap or id is ignored without storing anything.
		if (SourceBitmap == null || Id == null) {
			return;
		}
		Bitmap TargetBitmap = SourceBitmap.createBitmap(SourceBitmap);
		DataBaseOfThumbnail Operator = new DataBaseOfThumbnail(VideoActivity.this);
		try {
			// Stores the copy under the device id. A failure is only logged, and the copy is still
			// recycled below.
			Operator.Set(Id, TargetBitmap);
		} catch (Exception e) {
			Log.e(tag, "CaptureThumbnail is Error");
		} finally {
			if (TargetBitmap != null && !TargetBitmap.isRecycled()) {
				TargetBitmap.recycle();
			}
			System.gc();
		}
	}
	
	/**
	 * 初始化播放器
	 * @param mFrameWidth
	 * @param mFrameHeight
	 */
	private void initPlayer(int mFrameWidth, int mFrameHeight) {
		// The first frame means the call succeeded, so the calling dialog is dismissed.
		ShowCloseDialog();
		
		VideoInited = true;
		videoWidth = mFrameWidth;
		videoHeight = mFrameHeight;
		// RGB_565 uses 2 bytes per pixel, so each frame buffer must hold width*height*2 bytes; for
		// example, 640x480 needs 614400.
		VideoBit = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.RGB_565);
		// Maps the stored index to degrees: 1 becomes 90, 2 becomes 180, and other values pass
		// unchanged to postRotate.
		switch (reversalType) {
		case 0:
			reversalType = 0;
			break;
		case 1:
			reversalType = 90;
			break;
		case 2:
			reversalType = 180;
			break;

		default:
			break;
		}
		// The rotation is applied to every frame when PlayVideoThread creates the rotated bitmap.
		matrix.postRotate(reversalType);
		
		RectOfRegion = null;

		setPlayerSize(1); 
		
		//显示视频分辨率
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				resolutionText.setText(videoWidth+"X"+videoHeight);
			}
		});

		new PlayVideoThread().start();
	}
	// 监视画面旋转
	Matrix matrix = new Matrix();
	Bitmap rotatedBitmap;
	private void setPlayerSize(int flag) {
		try {
			// The layout's width can be 0 if it has not been measured yet.
			int imgViewWidth = recordFlagLayout.getWidth();
            // Portrait uses a band centred vertically. For example, with Height 1920, Top is 480,
            // Buttom is 1440 minus 50dp, and the record flag sits at y 480.
            if (flag == 1) {
	 			int Top = Height/2 - Height/4;
	 			int Buttom = Height/2 + Height/4 - DensityUtil.dip2px(this,50);
	 			updateRerordFlagLocal(Width - imgViewWidth, Height/4);
 			    RectOfScale = new RectF(0, Top, Width,Buttom);
 	 			
  			} else {
  				// Landscape fills Height by Width, which are the start-up dimensions swapped. The
  				// record flag goes near the right edge, 20dp from the top.
  				updateRerordFlagLocal(Height - imgViewWidth - 50, DensityUtil.dip2px(this,20));
	 			RectOfScale = new RectF(0, 0,Height, Width);
	  		} 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 获取灯光模式
	private void getLight() {
		// The reply is parsed as ';'-separated key=value pairs, and only "scene" is used. For
		// example, "scene=1" sets the light on, and any other value sets it off.
		String lanSysInfo = ons.getLanSysInfo(211, devInfo.getDevId());
		String[] data = lanSysInfo.split(";");
		try {
			if (data.length > 0) {
				for (int i = 0; i < data.length; i++) {
					// An entry without '=' makes substring throw, and the empty catch stops
					// parsing while keeping what was already applied.
					String key = data[i].substring(0, data[i].indexOf("="));
					String values = data[i].substring(data[i].indexOf("=") + 1,data[i].length());
					if (key.equals("scene")) {
						if (values.equals("1")) {
							isLightOn = true;
							updateLightIcon(true);
						} else {
							isLightOn = false;
							updateLightIcon(false);
						}
					}
				}
			}

		} catch (Exception e) {
		}
	}
	// 更新灯光
	private void updateLightIcon(boolean isOn) {
		// Both the portrait and the landscape light buttons are kept in step.
		if (isOn) {
			lightBtn.setBackgroundResource(R.drawable.night_mode);
			lightBtn_.setBackgroundResource(R.drawable.night_mode);
		} else {
			lightBtn.setBackgroundResource(R.drawable.day_mode);
			lightBtn_.setBackgroundResource(R.drawable.day_mode);
		}
	}
	// 更新录制标识的位置
	private void updateRerordFlagLocal(final int x, final int y) {
	    // Posted to the UI thread because setPlayerSize also runs from the frame callback through
	    // initPlayer.
	    runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				recordFlagLayout.setX(x);
				recordFlagLayout.setY(y);
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the top bar and the portrait control bar, shows the landscape bar, and
		// resizes the drawing rectangle.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { 
			Log.i(tag, "当前屏幕为横屏");
			topLayout.setVisibility(View.GONE);
			controlBarLayout.setVisibility(View.GONE);
			controlBarLayoutLandScape.setVisibility(View.VISIBLE);
			IsLandScape= true;
			setPlayerSize(0);
		} else {
			topLayout.setVisibility(View.VISIBLE);
			controlBarLayout.setVisibility(View.VISIBLE);
			controlBarLayoutLandScape.setVisibility(View.GONE);
			setPlayerSize(1);
			IsLandScape = false;
			Log.i(tag, "当前屏幕为竖屏");
		}
	}
	
	@Override
	public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,
			int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {
		// Recording setup runs before player setup, so a recording armed before the first frame
		// still gets that frame's size.
		timeOutCount = 0;
		if (isInitRecord) {
			initAviRecord(mFrameWidth,mFrameHeight);
		}
		if (!VideoInited) {
			initPlayer(mFrameWidth,mFrameHeight);
			CaptureThumbnail();
		}
		// Keeps a reference to the buffer, not a copy, for the screenshot task.
		captureBuffer = Buf;
		// Only the bytes are queued; the frame size is taken once in initPlayer.
		videoDataQueue.add(Buf.array());
	}
	
	@Override
	protected void onDestroy() {
		
		unregisterReceiver(batteryReceiver);
		
		// Ends the PlayVideoThread loop.
		isPlayVideo = true;
		VideoInited = false;
		if (callID != null) {
			if (netType == 1) {
				ons.closeLanVideo(callID);
			} else {
				ons.closeWanVideo(devid, callID);
			}
		}
		if (audioCallID != null) {
			if (netType == 1) {
				ons.closeLanAudio(audioCallID);
			} else {
				ons.closeWanAudio(devid, audioCallID);
			}
		}
		if (isRecord) {
			stopRecord();
		}
		// Clears pending frames, stops the thumbnail loop and paints the surface black.
		ClearScreenForCall();
		super.onDestroy();
	}

	private void ClearScreenForCall() {
		videoDataQueue.clear();
		isCaptureThumbnail = false;
		// lockCanvas can return null when the surface is gone, in which case nothing is drawn.
		Canvas canvas = mSurfaceHolder.lockCanvas(null);
		if(canvas != null){
		canvas.drawColor(Color.BLACK);
		mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	class PlayVideoThread extends Thread {
		@Override
		public void run() {
		// When poll gives null, the loop simply polls again.
		while (!isPlayVideo) {
			byte[] Buf = videoDataQueue.poll();
			if (Buf != null) {
			try {
				// Each frame is copied into VideoBit, copied again with the rotation matrix and
				// filtering, then scaled into RectOfScale. Any exception skips that frame.
				VideoBit.copyPixelsFromBuffer(ByteBuffer.wrap(Buf));
				rotatedBitmap = Bitmap.createBitmap(VideoBit, 0, 0, videoWidth, videoHeight, matrix, true);
				Canvas canvas = mSurfaceHolder.lockCanvas(null);
				canvas.drawBitmap(rotatedBitmap, RectOfRegion, RectOfScale, null);
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
			}
			}
		}
		}
	}

	private void initAviRecord(int mFrameWidth, int mFrameHeight) {
		// The flag is cleared first, so each startRecord sets up only one file.
		isInitRecord = false;
		// The defaults are type 0 at 15 fps with audio 3. MJPEG switches to type 1 at 8 fps, and
		// G711 switches the audio to 4.
		int m_videoType = 0; // 1=MJPEG
		int m_frame = 15;
		int m_audioType = 3; // 4=G711
		if (devInfo.getVideotype().equals("MJPEG")) {
			m_videoType = 1;
			m_frame = 8;
		}
		if (devInfo.getAudioType().equals("G711")) {
			m_audioType = 4;
		}
		String filePath = Global.root;
		Global.CheckDir(filePath);
		// The name follows the pattern devid-yyyy.MM.dd.HH.mm.ss.avi, stored under Global.root.
		String fileName = devid + "-" + new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date()) + ".avi";
		ons.initAviInfo(m_videoType, m_frame, mFrameWidth, mFrameHeight, m_audioType, filePath, fileName);
		ons.aviRecordVideo();
	}

	/**
	 * Surface lifecycle is not tracked here; PlayVideoThread locks the holder's canvas directly.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void OnCallbackFunForRegionMonServer(int iFlag) {
		Log.v(tag,"OnCallbackFunForRegionMonServer");
	}

	@Override
	public void OnCallbackFunForGetItem(byte[] byteArray, int result) {
		Log.v(tag,"OnCallbackFunForGetItem");
	}

	@Override
	public void OnCallbackFunForLanDate(String devid, String devType,
			int hkid, int channal, int stats, String auioType) {
		Log.v(tag,"OnCallbackFunForLanDate");
	}

	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {
		// Only type 106 is handled. A result of 2 shows the call-failed message and closes the
		// screen; other results are only logged.
		if (Type == 106) {
			Log.v(tag,Result+"");
			if (Result == 2) {
				Toast.makeText(this, getResources().getString(R.string.DeviceList_CallDevice_Falied_Title), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	private class RecordTheard extends Thread {
		@Override
		public void run() {
			// The four digits are tens of minutes, minutes, tens of seconds and seconds.
			final int[] recordTime = new int[4];
			
			VideoActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recordM1Text.setText("0");
					recordM2Text.setText("0");
					recordS1Text.setText("0");
					recordS2Text.setText("0");
				}
			});
			
			while (isRecord) {
				try {
					sleep(1000);
					// Carry example: at 0,0,5,9 the next tick gives 0,1,0,0, shown as 01:00. The
					// first digit has no upper limit.
					recordTime[3] ++;
					if (recordTime[3] == 10) {recordTime[3] = 0;recordTime[2] ++;
						if (recordTime[2] == 6) {recordTime[2] = 0;recordTime[1] ++;
							if (recordTime[1] == 10) {recordTime[1] = 0; recordTime[0] ++;
							}
						}
					}
					// The final array is read by the Runnable, so the UI shows whatever values it
					// holds when the post runs.
					VideoActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recordM1Text.setText(recordTime[0]+"");
							recordM2Text.setText(recordTime[1]+"");
							recordS1Text.setText(recordTime[2]+"");
							recordS2Text.setText(recordTime[3]+"");
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class CaptureAsyncTask extends AsyncTask<Integer, Integer, Integer> {

		@SuppressLint("SimpleDateFormat") @Override
		protected Integer doInBackground(Integer... params) {
			// Result codes: 0 means saved, 1 means any failure, 2 means external storage is not
			// mounted.
			String id = devInfo.getDevId();
			int result = 0;
			try {
				// The screenshot is drawn from the last frame received, not from what is currently
				// on screen, into its own bitmap, so the play thread keeps VideoBit to itself.
				Bitmap VideoBitmap = Bitmap.createBitmap(VideoBit.getWidth(), VideoBit.getHeight(), VideoBit.getConfig());
				VideoBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(captureBuffer.array()));

				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					@SuppressWarnings("unused")
					String temp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
					String Path = Global.root;
					Global.CheckDir(Path);
					// The name has only the time, so two shots in the same second map to the same
					// path.
					File dir = new File(Path + id + "." + new SimpleDateFormat("HH.mm.ss").format(new Date())+ ".png");
					FileOutputStream fos = new FileOutputStream(dir);
					try {
						// PNG is lossless, so the quality value of 100 has no effect. A compress
						// failure gives result 1.
						if (VideoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
							fos.flush();
							result = 0;
						} else {
							result = 1;
						}
					} finally {
						fos.close();
					}

				} else {
					result = 2;
				}

				if (VideoBitmap != null && !VideoBitmap.isRecycled()) {
					VideoBitmap.recycle();
				}

			} catch (FileNotFoundException e) {
				result = 1;
			} catch (IOException e) {
				result = 1;
			} catch (Exception e) {
				e.printStackTrace();
				result = 1;
			} finally {
				System.gc();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only 0 shows the success message; every other code shows the same failure text.
			if (result == 0) {
				Toast.makeText(VideoActivity.this, getResources().getString(R.string.app_success), Toast.LENGTH_LONG).show();
			} else if (result == 1) {
				Toast.makeText(VideoActivity.this, getResources().getString(R.string.app_failed), Toast.LENGTH_LONG).show();
			} else if (result == 2) {
				Toast.makeText(VideoActivity.this, getResources().getString(R.string.app_failed), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(VideoActivity.this, getResources().getString(R.string.app_failed), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// 呼叫等待框
	private void ShowProgressDialog() {
		// Created only once. Back dismisses it and closes the screen, and returning true consumes
		// every other key.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.Video_Calling));
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if  (keyCode == KeyEvent.KEYCODE_BACK) {
						ShowCloseDialog();
						VideoActivity.this.finish();
					}
					return true;
				}
			});
		}
	}
	// 关闭呼叫等待框
	private void ShowCloseDialog() {
		// Safe to call when no dialog exists; nulling the field lets ShowProgressDialog create a
		// new dialog later.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}
	
	class BatteryReceiver extends BroadcastReceiver {
		 
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // BatteryManager.EXTRA_SCALE 获取电池管理的最大值，通常为100
                // BatteryManager.EXTRA_LEVEL 获取当前电量
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
 
                // 转成百分比
                int percent = level * 100 / scale;
                Log.i(tag, "电池：" + percent + "%");
                // The bands are 0 to 10, 11 to 30, 31 to 50, 51 to 70 and 71 to 90, with anything
                // above 90 shown as power_5.
                if (percent <= 10) {
					powerIcon.setBackgroundResource(R.drawable.power_0);
				} else if (percent > 10 && percent <= 30) {
					powerIcon.setBackgroundResource(R.drawable.power_1);
				} else if (percent > 30 && percent <= 50) {
					powerIcon.setBackgroundResource(R.drawable.power_2);
				} else if (percent > 50 && percent <= 70) {
					powerIcon.setBackgroundResource(R.drawable.power_3);
				} else if (percent > 70 && percent <= 90) {
					powerIcon.setBackgroundResource(R.drawable.power_4);
				} else {
					powerIcon.setBackgroundResource(R.drawable.power_5);
				}
            }
        }
    }
}
