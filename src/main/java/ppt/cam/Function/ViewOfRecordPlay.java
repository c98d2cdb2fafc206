/*
 * Plays a recorded file from a device's SD card. onCreate registers this activity as the data
 * callback of the OnlineService singleton and asks for the file over WAN (net type 2) or LAN. On
 * the first frame, OnCallbackFunForDataServer sets up the player and the thumbnail thread, and it
 * sets up the AVI recorder on the first frame after recording is turned on. Every frame is then
 * queued, and PlayVideoThread drains the queue into VideoBit and draws it scaled into the
 * rectangle chosen by setPlayerSize. onDestroy stops the drawing loop, closes the video and audio
 * calls and blanks the surface.
 */
package ppt.cam.Function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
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
import ppt.cam.Data.SdFileInfo;
import ppt.cam.UI.DensityUtil;

import x.ppt.cam.R;

/**
 * Acts as both the screen and the frame sink: SurfaceHolder callbacks are empty because drawing
 * locks the holder directly from PlayVideoThread.
 */
public class ViewOfRecordPlay extends Activity implements SurfaceHolder.Callback,
		IVideoDataCallCack {
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private RelativeLayout topLayout;
	private RelativeLayout controlBarLayout;
	private LinearLayout controlBarLayoutLandScape;
	/**
	 * Destination rectangle on the surface, rebuilt by setPlayerSize on each orientation change.
	 */
	private RectF RectOfScale;
	/**
	 * Set to null in initPlayer, so drawBitmap uses the whole frame as its source.
	 */
	private Rect RectOfRegion;     //视频在屏幕上显示区域
	/**
	 * Last frame buffer received; the snapshot task copies its backing array.
	 */
	private ByteBuffer captureBuffer;
	private int Width;
	private int Height;
	private int hkid;
	private Bitmap VideoBit;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Flipped in initPlayer so that only the first frame sets up the player and thumbnail thread.
	 */
	private boolean VideoInited = false;
	/**
	 * Loop condition of the thumbnail thread, cleared in ClearScreenForCall.
	 */
	private boolean isCaptureThumbnail = true;
	private boolean isRecord = false;
	/**
	 * Set by VideoRecord and consumed by the next frame, because the recorder needs that frame's
	 * size.
	 */
	private boolean isInitRecord = false;
	private boolean isPlayAudio = false;
	private String callID;
	private String audioCallID;
	private CaptureAsyncTask CaptureAsyncTask;
	private ProgressDialog progressDialog = null;
	private String tag = getClass().getName();
	private QueueOfVideoByte videoDataQueue = new QueueOfVideoByte();
	/**
	 * The play loop runs while this is false; onDestroy sets it true to end the loop.
	 */
	private boolean isPlayVideo = false;
	boolean IsLandScape = false;
	private Thread CaptureThumbnailThread;
	private TextView resolutionText;
	private SdFileInfo sdFileInfo;
	private AudioManager am;
	private DevInfo devInfo;
	private int netType;
	private String devid;
	private OnlineService ons;
	Bitmap rotatedBitmap;
	/**
	 * Shared by every frame draw; initPlayer adds a zero rotation, so frames are copied unrotated.
	 */
	Matrix matrix = new Matrix();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_video);
		ons = OnlineService.getInstance(this);
		ons.setCallBackData(this);
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView_video);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// Both extras come from the launching intent; devInfo is read unconditionally, while a
		// null sdFileInfo means no call is made and callID stays null.
		sdFileInfo = (SdFileInfo) getIntent().getSerializableExtra("sdFileInfo");
		devInfo = (DevInfo) getIntent().getSerializableExtra("devInfo");
		netType = devInfo.getNetType();
		if (sdFileInfo != null) {
			// Registers with the SD data service before the file call is placed.
			ons.regionSdDataServer();
			if (devInfo.getNetType() == 2) {
				callID = ons.callWanSdData(devInfo.getDevId(),sdFileInfo.getFileName(),devInfo.getChannel());
			} else {
				System.out.println(devInfo.getHkid()+" "+ sdFileInfo.getFileName());
				callID = ons.callLanSdData(devInfo.getHkid(),sdFileInfo.getFileName(),devInfo.getChannel());
			}
		}
		devid = devInfo.getDevId();
		netType = devInfo.getNetType();
		hkid = devInfo.getHkid();
		initView();

	}

	/**
	 * 初始化UI控件
	 */
	private void initView() {
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		topLayout = (RelativeLayout) findViewById(R.id.video_top_bar_layout);
		controlBarLayout = (RelativeLayout) findViewById(R.id.video_control_bar);
		controlBarLayoutLandScape = (LinearLayout) findViewById(R.id.video_control_bar_landscape);
		resolutionText = (TextView) findViewById(R.id.video_top_resolution_text);
		topLayout.setVisibility(View.VISIBLE);
		DisplayMetrics dm = new DisplayMetrics();
		// 调用getWindowManager()getDefaultDisplay()方法获取Display对象
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen size is captured once here, in the orientation current at creation; setPlayerSize
		// reuses it later.
		Width = dm.widthPixels;
		Height = dm.heightPixels;
		Button btn = (Button) this.findViewById(R.id.video_listen_btn);
		btn.setVisibility(View.GONE);
		btn = (Button) this.findViewById(R.id.video_light_btn);
		btn.setVisibility(View.GONE);
		btn = (Button) this.findViewById(R.id.video_light_btn_);
		btn.setVisibility(View.GONE);
	}

	/**
	 * 屏幕方向旋转
	 * 
	 * @param v
	 */
	public void SetOrientation(View v) {
		// Only requests the new orientation; layout and player size follow in
		// onConfigurationChanged.
		if (IsLandScape) {
			IsLandScape = false;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			IsLandScape = true;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	

	/**
	 * 录像
	 * 
	 * @param v
	 */
	public void VideoRecord(View v) {
		// Starting only sets flags, and the AVI file is opened on the next frame. Stopping closes
		// the recorder at once.
		if (!isRecord) {
			isInitRecord = true;
			isRecord = true;
			v.setBackgroundResource(R.drawable.video_control_record_s);
		} else {
			v.setBackgroundResource(R.drawable.video_control_record);
			isRecord = false;
			ons.stopRecordClose();
		}
	}

	/**
	 * 视频监听
	 * 
	 * @param v
	 */
	public void VideoListen(View v) {
		if (!isPlayAudio) {
			v.setBackgroundResource(R.drawable.listen_s);
			isPlayAudio = true;
			// Audio uses LAN only for net type 1, whereas video uses WAN only for net type 2;
			// onDestroy closes audio with the same test.
			if (devInfo.getNetType() == 1) {
				audioCallID = ons.callLanAudioListen(hkid,am,devInfo.getAudioType());
			} else {
				audioCallID = ons.callWanAudioListen(devid,am,devInfo.getAudioType());
			}
		} else {
			v.setBackgroundResource(R.drawable.listen);
			isPlayAudio = false;
			if (devInfo.getNetType() == 1) {
				ons.closeLanAudio(audioCallID);
			} else {
				ons.closeWanAudio(devid,audioCallID);
			}
		}
	}

	/**
	 * 视频截屏
	 * 
	 * @param v
	 */
	public void VideoCapture(View v) {
		capture();
	}

	private void capture() {
		// A snapshot still pending or running is cancelled before a new one starts, so at most one
		// task holds the reference.
		if (CaptureAsyncTask != null
				&& (CaptureAsyncTask.getStatus() == AsyncTask.Status.RUNNING || CaptureAsyncTask
						.getStatus() == AsyncTask.Status.PENDING)) {
			CaptureAsyncTask.cancel(true);
		}
		CaptureAsyncTask = new CaptureAsyncTask();
		CaptureAsyncTask.execute();
	}


	/**
	 * 抓拍缩略图
	 */
	private void CaptureThumbnail() {
		// The thread is made once. Every 5 seconds it copies VideoBit and stores the copy as the
		// thumbnail keyed by device id. It stops when isCaptureThumbnail goes false or the thread
		// is interrupted.
		if (CaptureThumbnailThread == null) {
			CaptureThumbnailThread = new Thread() {
				public void run() {
					try {
						while (isCaptureThumbnail) {
							sleep(5000);
							if (VideoBit != null) {
								Bitmap VideoBitmap = Bitmap.createBitmap(VideoBit);
								CaptureThumbnail(VideoBitmap, devid);
								if (VideoBitmap != null && !VideoBitmap.isRecycled()) {
									VideoBitmap.recycle();
								}
							}
							if(isInterrupted())
								break;
						}
					} catch (InterruptedException ex) {
						Log.e(tag, "CaptureThumbnail Thread Is Error");
					} finally {
						System.gc();
					}
				}
			};
			CaptureThumbnailThread.start();
		}
	}

	/**
	 * Makes its own copy of the given bitmap, stores it through DataBaseOfThumbnail.Set, and
	 * recycles the copy whether or not the store throws.
	 */
	private void CaptureThumbnail(Bitmap SourceBitmap, String Id) {
		if (SourceBitmap == null || Id == null) {
			return;
		}
		Bitmap TargetBitmap = Bitmap.createBitmap(SourceBitmap);
		DataBaseOfThumbnail Operator = new DataBaseOfThumbnail(this);
		try {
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
	 * 视频播放器初始化
	 */
	private void initPlayer(int mFrameWidth, int mFrameHeight) {
		// Runs on the callback thread. It dismisses any calling dialog, marks the player ready,
		// and allocates VideoBit at the frame size.
		ShowCloseDialog();
		VideoInited = true;
		this.videoWidth = mFrameWidth;
		this.videoHeight = mFrameHeight;
		// RGB_565 uses 2 bytes per pixel, so a 640x480 frame must arrive as at least 614400 bytes
		// or copyPixelsFromBuffer throws.
		VideoBit = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.RGB_565);
		matrix.postRotate(0);
		RectOfRegion = null;
		setPlayerSize(1);
		// The resolution label is a view, so it is set on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				resolutionText.setText(videoWidth + "X" + videoHeight);
			}
		});
		// One play thread is started per activity, since VideoInited blocks a second call.
		new PlayVideoThread().start();
	}

	/**
	 * 设置播放器尺寸
	 * 
	 * @param flag
	 *            设置播放器尺寸：1、竖屏，其他、横屏
	 */
	private void setPlayerSize(int flag) {
		if (flag == 1) {
			// Portrait: a band half the screen high, centred, with 50dp removed from the bottom.
			// For a 1080x1920 screen at density 3: Top = 960-480 = 480, Bottom = 960+480-150 =
			// 1290.
			int Top = Height / 2 - Height / 4;
			int Buttom = Height / 2 + Height / 4
					- DensityUtil.dip2px(this, 50);
			RectOfScale = new RectF(0, Top, Width, Buttom);
		} else {
			// Landscape swaps the stored dimensions, which fills the screen when they were
			// measured in portrait.
			RectOfScale = new RectF(0, 0, Height, Width);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the top and portrait bars and shows the landscape bar; portrait reverses
		// this.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 当前为横屏：
			Log.i(tag, "当前屏幕为横屏");
			topLayout.setVisibility(View.GONE);
			controlBarLayout.setVisibility(View.GONE);
			controlBarLayoutLandScape.setVisibility(View.VISIBLE);
			IsLandScape = true;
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
	protected void onPause() {
		// A closing screen hands the callback back before the one beneath resumes.
		if (isFinishing()) {
			ons.setCallBackData(null);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Set first so PlayVideoThread stops before the calls and the surface are torn down.
		isPlayVideo = true;
		if (callID != null) {
			if (netType == 2) {
				ons.closeWanVideo(devid, callID);
			} else {
				ons.closeLanVideo(callID);
			}
		}
		if (audioCallID != null) {
			if (netType == 1) {
				ons.closeLanAudio(audioCallID);
			} else {
				ons.closeWanAudio(devid, audioCallID);
			}
		}
		// Closed unconditionally, whatever was opened.
		ons.closeLanAudioSay();
		if (isRecord) {
			ons.stopRecordClose();
		}
		ClearScreenForCall();
		super.onDestroy();
	}

	private void ClearScreenForCall() {
		// Emptying the queue and clearing the flag stop both worker loops from finding more work.
		videoDataQueue.clear();
		isCaptureThumbnail = false;
		// lockCanvas can return null once the surface is gone, in which case no black frame is
		// drawn.
		Canvas canvas = mSurfaceHolder.lockCanvas(null);
		if (canvas != null) {
			canvas.drawColor(Color.BLACK);
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * 初始化AVI录像
	 * 
	 * @param mFrameWidth
	 * @param mFrameHeight
	 */
	private void initAviRecord(int mFrameWidth, int mFrameHeight) {
		// Cleared first so the recorder is set up only once per press of the record button.
		isInitRecord = false;
		// The defaults 3 and 0 switch to 4 and 1 only for the exact strings G711 and MJPEG.
		int m_audioType = 3;// 音频格式（4、G711）
		int m_videoType = 0;// 视频格式（1、MJPEG）
		if (devInfo.getVideotype().equals("MJPEG")) {
			m_videoType = 1;
		}
		if (devInfo.getAudioType().equals("G711")) {
			m_audioType = 4;
		}
		String filePath=Global.root;
		Global.CheckDir(filePath);
		// The name holds only the time of day, e.g. 14.05.09.avi, so names repeat across days.
		String fileName = new SimpleDateFormat("HH.mm.ss").format(new Date()) + ".avi";
		System.out.println(devInfo.getVideotype()+";;;record");
		// Frame rate is fixed at 15 whatever the stream delivers.
		ons.initAviInfo(m_videoType, 15, mFrameWidth, mFrameHeight, m_audioType,
				filePath, fileName);
		ons.aviRecordVideo();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,
			int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {
		// The order matters: the recorder and player are set up from this frame's size before it
		// is queued for drawing.
		if (isInitRecord) {
			initAviRecord(mFrameWidth, mFrameHeight);
		}
		if (!VideoInited) {
			initPlayer(mFrameWidth, mFrameHeight);
			CaptureThumbnail();
		}
		captureBuffer = Buf;
		// Needs a ByteBuffer backed by an accessible array; the queue holds that array, not a
		// copy.
		videoDataQueue.add(Buf.array());
	}

	@Override
	public void OnCallbackFunForRegionMonServer(int iFlag) {
		Log.v(tag, "OnCallbackFunForRegionMonServer");
	}

	@Override
	public void OnCallbackFunForGetItem(byte[] byteArray, int result) {
		Log.v(tag, "OnCallbackFunForGetItem");
	}

	@Override
	public void OnCallbackFunForLanDate(String devid, String devType, int hkid,
			int channal, int stats, String auioType) {
		Log.v(tag, "OnCallbackFunForLanDate");
	}

	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {
		Log.e(tag, "OnCallbackFunForComData:" + Type + "." + Result);
	}

	private void ShowProgressDialog() {
		// Creates the dialog only if none is showing. The back key closes it, and the listener
		// consumes every key.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "", "正在呼叫……");
			progressDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								ShowCloseDialog();
							}
							return true;
						}
					});
		}
	}

	private void ShowCloseDialog() {
		// Dismisses and drops the dialog so the next ShowProgressDialog creates a fresh one.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	/**
	 * Result codes: 0 saved, 1 bitmap, file or write error, 2 external storage not mounted;
	 * onPostExecute maps them to toasts.
	 */
	private class CaptureAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		@SuppressLint("SimpleDateFormat")
		@Override
		protected Integer doInBackground(Integer... params) {
			String id=devInfo.getDevId();
			int result = 3;
			try {
				// The newest frame goes into a bitmap of its own, as the play thread draws into
				// VideoBit. Before any frame arrives there is no size or buffer, and the task returns 1.
				Bitmap VideoBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
				// Wraps the array of the last received buffer, which the callback thread may
				// replace meanwhile.
				VideoBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(captureBuffer.array()));
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String Date=new SimpleDateFormat("yyyy-MM-dd").format(new Date());
					String Path=Global.root;
					Global.CheckDir(Path);
					// The root and id are joined with no separator, giving root +
					// "A1.14.05.09.png" for id A1 at 14:05:09.
					File dir = new File(Path + id + "."
							+ new SimpleDateFormat("HH.mm.ss").format(new Date())
							+ ".png");
					FileOutputStream fos = new FileOutputStream(dir);
					try {
						// Quality 100 is ignored for PNG, which is lossless; only the boolean
						// result decides between 0 and 1.
						if (VideoBitmap.compress(Bitmap.CompressFormat.PNG,100, fos)) {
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
				// The bitmap is recycled only on the normal path; an exception skips this.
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
			// Any code other than 0, 1 or 2 falls to the last toast.
			if (result == 0) {
				Toast.makeText(ViewOfRecordPlay.this, "成功", Toast.LENGTH_LONG)
					 .show();
			} else if (result == 1) {
				Toast.makeText(ViewOfRecordPlay.this, "失败1", Toast.LENGTH_LONG)
					 .show();
			} else if (result == 2) {
				Toast.makeText(ViewOfRecordPlay.this, "失败2", Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(ViewOfRecordPlay.this, "失败3", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	class PlayVideoThread extends Thread {
		public void run() {
			// Polls the queue without waiting, so the thread spins whenever no frame is queued.
			while (!isPlayVideo) {
				byte[] Buf = videoDataQueue.poll();
				if (Buf != null) {
					try {
						// Each frame is copied into VideoBit, copied again through the matrix, and
						// drawn scaled into RectOfScale. Any exception, including a null canvas
						// before the surface exists, drops that frame silently.
						VideoBit.copyPixelsFromBuffer(ByteBuffer.wrap(Buf));
						rotatedBitmap = Bitmap.createBitmap(VideoBit, 0, 0,
								videoWidth, videoHeight, matrix, true);
						Canvas canvas = mSurfaceHolder.lockCanvas(null);
						canvas.drawBitmap(rotatedBitmap, RectOfRegion,
								RectOfScale, null);
						mSurfaceHolder.unlockCanvasAndPost(canvas);
					} catch (Exception ex) {
					}
				}
			}
		}
	}
}
