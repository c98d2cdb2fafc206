/*
 * Wraps the static CameraSdk calls behind one shared instance and passes the SDK's replies on to
 * the registered screen callback. getInstance builds that instance on first use, starts a
 * HandlerThread and registers SdkReplies with the SDK, so every reply is posted to that one thread
 * and handled in arrival order. Live audio runs on one AudioPlayer thread per call id, which stays
 * in players until it is closed. Video frames go through the callback and, while recording, into
 * an AviWriter; initAviInfo must come before aviRecordVideo, and stopRecordClose finishes the
 * file.
 */
package ppt.Studio.Core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import camsdk.CameraSdk;

/**
 * The app's link to the camera SDK. MainActivity starts it; every screen reaches the one instance
 * through getInstance and registers itself with setCallBackData. Each device call goes to the SDK
 * and returns its result. The SDK's replies are handed to the callback last set, on this service's
 * own thread (it has a Looper), never the main thread.
 */
public class OnlineService extends Service
{
	private static final String TAG = "OnlineService";
	/**
	 * Built only by getInstance; the object Android creates for the service is not stored here and
	 * only supplies its context.
	 */
	private static OnlineService instance;

	/**
	 * Application context from the latest getInstance call; Somatosensory reads it, so getInstance
	 * must have run first.
	 */
	private Context context;
	/**
	 * Posts onto the HandlerThread started in getInstance, so all deliveries queue here and run
	 * one at a time.
	 */
	private Handler handler;
	/**
	 * Holds one receiver: setCallBackData replaces the previous one, and while it is null, replies
	 * are dropped.
	 */
	private IVideoDataCallCack callBack;
	/**
	 * Maps each audio call id to its player thread; every access locks the map itself.
	 */
	private final Map<String, AudioPlayer> players = new HashMap<String, AudioPlayer>();
	/**
	 * The file of a prepared recording, or null; only synchronized methods touch it.
	 */
	private AviWriter avi;
	/**
	 * True only while avi is non-null, so recordFrame can write without checking avi.
	 */
	private boolean isRecord = false;

	public static synchronized OnlineService getInstance(Context context)
	{
		// The first call builds the instance and its thread; later calls only refresh the context.
		if (instance == null)
		{
			instance = new OnlineService();
			HandlerThread thread = new HandlerThread(TAG);
			thread.start();
			instance.handler = new Handler(thread.getLooper());
			// The inner-class object is tied to the shared instance, so replies reach that
			// instance's handler and callBack.
			CameraSdk.setListener(instance.new SdkReplies());
		}
		// Keeping the application context stops a caller such as an Activity from being held past
		// its life.
		instance.context = context.getApplicationContext();
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Makes sure the shared instance exists once the service is created.
		getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// No binding: clients reach the service through getInstance.
		return null;
	}

	public void setCallBackData(IVideoDataCallCack callBack)
	{
		this.callBack = callBack;
	}

	/**
	 * Runs a reply on this service's thread. A screen that fails on one reply does not stop the
	 * replies after it.
	 */
	private void deliver(final Runnable reply)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// callBack is read when the post runs, not when it was queued, so a callback
				// cleared in between gets nothing.
				if (callBack == null) return;
				try
				{
					reply.run();
				}
				catch (Exception e)
				{
					// The error is logged and swallowed, so the handler thread keeps running.
					Log.e(TAG, "callback failed", e);
				}
			}
		});
	}

	/**
	 * Receives what the SDK sends and hands it on.
	 */
	private class SdkReplies implements IVideoDataCallCack
	{
		public void OnCallbackFunForDataServer(final String CallId, final ByteBuffer Buf, final int mFrameWidth,
				final int mFrameHeight, final int mEncode, final int mTime)
		{
			deliver(new Runnable()
			{
				public void run()
				{
					callBack.OnCallbackFunForDataServer(CallId, Buf, mFrameWidth, mFrameHeight, mEncode, mTime);
					// The frame is recorded after the screen has it; recordFrame returns at once
					// unless recording is on.
					recordFrame(Buf.array());
				}
			});
		}

		public void OnCallbackFunForComData(final int Type, final int Result, final int AttachValueBufSize,
				final String AttachValueBuf)
		{
			deliver(new Runnable()
			{
				public void run()
				{
					callBack.OnCallbackFunForComData(Type, Result, AttachValueBufSize, AttachValueBuf);
				}
			});
		}

		public void OnCallbackFunForGetItem(final byte[] data, final int size)
		{
			deliver(new Runnable()
			{
				public void run()
				{
					callBack.OnCallbackFunForGetItem(data, size);
				}
			});
		}

		public void OnCallbackFunForLanDate(final String devid, final String devType, final int hkid,
				final int channel, final int status, final String audioType)
		{
			deliver(new Runnable()
			{
				public void run()
				{
					callBack.OnCallbackFunForLanDate(devid, devType, hkid, channel, status, audioType);
				}
			});
		}

		public void OnCallbackFunForRegionMonServer(final int devCount)
		{
			deliver(new Runnable()
			{
				public void run()
				{
					callBack.OnCallbackFunForRegionMonServer(devCount);
				}
			});
		}
	}

	// ---- session ----

	public int initLan() { return CameraSdk.initLan(); }

	public int refreshLan() { return CameraSdk.refreshLan(); }

	public int regionVideoDataServer() { return CameraSdk.regionVideoDataServer(); }

	public int regionAudioDataServer() { return CameraSdk.regionAudioDataServer(); }

	public int regionSdDataServer() { return CameraSdk.regionSdDataServer(); }

	public int login(String name, String pwd, String host) { return CameraSdk.login(name, pwd, host); }

	public int doRegWanService() { return CameraSdk.doRegWanService(); }

	public int getDevStatus(String devid) { return CameraSdk.getDevStatus(devid); }

	public int getLanSysDevInfo(int hkid, String devid) { return CameraSdk.getLanSysDevInfo(hkid, devid); }

	public int getWanSysDevInfo(String devid, int code) { return CameraSdk.getWanSysDevInfo(devid, code); }

	/**
	 * Ends every call, the sound and the login.
	 */
	public void quitSysm()
	{
		// Players are stopped and removed before the SDK session ends.
		closeLanAudioSay();
		CameraSdk.quitSysm();
	}

	/**
	 * 1 when the stored password matches the one the device reported, else 0.
	 */
	public int doCheckAccessPwd(String pwd, String wanPwd)
	{
		// A null stored password gives 0; the comparison is exact and case-sensitive, so "abc"
		// against "ABC" gives 0.
		return pwd != null && pwd.equals(wanPwd) ? 1 : 0;
	}

	// ---- parameters ----

	public String getLanSysInfo(int code, String devid) { return CameraSdk.getLanSysInfo(code, devid); }

	public int setLanSysInfo(int hkid, int code, String data) { return CameraSdk.setLanSysInfo(hkid, code, data); }

	public int setWanSysInfo(String devid, int code, String data) { return CameraSdk.setWanSysInfo(devid, code, data); }

	public int setLanAlarmSensitivity(String devid, int hkid, int sens, int channel) { return CameraSdk.setLanAlarmSensitivity(devid, hkid, sens, channel); }

	public int setWanAlarmSensitivity(String devid, int sens, int channel) { return CameraSdk.setWanAlarmSensitivity(devid, sens, channel); }

	public int SetLanLevel(int code, String devid, int hkid, int level, int channel) { return CameraSdk.SetLanLevel(code, devid, hkid, level, channel); }

	public int setWanLevel(int code, String devid, int level, int channel) { return CameraSdk.setWanLevel(code, devid, level, channel); }

	public int setLanMode(String devid, int hkid, int level, int channel) { return CameraSdk.setLanMode(devid, hkid, level, channel); }

	public int setWanMode(String devid, int level, int channel) { return CameraSdk.setWanMode(devid, level, channel); }

	public int setAccessPswd(String devid, String pwd) { return CameraSdk.setAccessPswd(devid, pwd); }

	public int getLanAlarmEmail(int hkid) { return CameraSdk.getLanAlarmEmail(hkid); }

	public int setLanAlarmEmail(int hkid, String data) { return CameraSdk.setLanAlarmEmail(hkid, data); }

	public int setWanAlarmEmail(String devid, String data) { return CameraSdk.setWanAlarmEmail(devid, data); }

	public int getLanGetWifiSid(int hkid, String mac, int channel) { return CameraSdk.getLanGetWifiSid(hkid, mac, channel); }

	public int setLanWifi(int channel, int open, String data) { return CameraSdk.setLanWifi(channel, open, data); }

	// ---- video and SD recordings ----

	public String callLanVideo(int hkid, String videoType, int channel, int type) { return CameraSdk.callLanVideo(hkid, videoType, channel, type); }

	public String callWanVideo(int type, String devid, String pwd, String videoType, int channel) { return CameraSdk.callWanVideo(type, devid, pwd, videoType, channel); }

	public void closeLanVideo(String callId) { CameraSdk.closeLanVideo(callId); }

	public void closeWanVideo(String devid, String callId) { CameraSdk.closeWanVideo(devid, callId); }

	public int doLanReadSdData(int hkid, int page, int size) { return CameraSdk.doLanReadSdData(hkid, page, size); }

	public int doWanSDReadData(String devid, int page, int size) { return CameraSdk.doWanSDReadData(devid, page, size); }

	public int setLibType(int type) { return CameraSdk.setLibType(type); }

	public String callLanSdData(int hkid, String name, int channel) { return CameraSdk.callLanSdData(hkid, name, channel); }

	public String callWanSdData(String devid, String name, int channel) { return CameraSdk.callWanSdData(devid, name, channel); }

	// ---- listening ----

	/**
	 * Opens the camera's sound and plays it until it is closed. Returns the audio call id, or null
	 * when the SDK refused the call.
	 */
	public String callLanAudioListen(int hkid, AudioManager am, String audioType)
	{
		// The player exists before the SDK call because the SDK fills the player's queue with PCM.
		AudioPlayer player = new AudioPlayer();
		return listen(CameraSdk.callLanAudio(hkid, player.queue), player);
	}

	public String callWanAudioListen(String devid, AudioManager am, String audioType)
	{
		AudioPlayer player = new AudioPlayer();
		return listen(CameraSdk.callWanAudio(devid, player.queue), player);
	}

	private String listen(String callId, AudioPlayer player)
	{
		// A null call id means the SDK refused: the player thread never starts and nothing is
		// stored.
		if (callId != null)
		{
			synchronized (players)
			{
				players.put(callId, player);
			}
			// The player is started only after it is stored, so a close that comes right after
			// finds it in the map.
			player.start();
		}
		return callId;
	}

	public void closeLanAudio(String callId)
	{
		// The SDK stops filling the queue first. The player's flag then ends its loop after its
		// current write or 10 ms sleep, and the player releases its AudioTrack itself.
		CameraSdk.closeAudio(callId);
		AudioPlayer player;
		synchronized (players)
		{
			player = players.remove(callId);
		}
		// An unknown or already closed id leaves player null, and nothing more happens.
		if (player != null) player.isPlay = false;
	}

	public void closeWanAudio(String devid, String callId)
	{
		// Players are keyed by call id alone, so the LAN close serves both cases.
		closeLanAudio(callId);
	}

	/**
	 * Stops all the sound.
	 */
	public void closeLanAudioSay()
	{
		List<String> callIds;
		synchronized (players)
		{
			// The ids are copied under the lock because closeLanAudio removes entries; iterating
			// the live key set would throw ConcurrentModificationException.
			callIds = new ArrayList<String>(players.keySet());
		}
		for (String callId : callIds) closeLanAudio(callId);
	}

	/**
	 * Plays the 16-bit PCM the SDK puts into its queue through an AudioTrack, on its own thread.
	 */
	private class AudioPlayer extends Thread
	{
		final QueueOfAudioByte queue = new QueueOfAudioByte();
		/**
		 * volatile, so the false set by closeLanAudio on another thread is seen by the loop.
		 */
		volatile boolean isPlay = true;

		public void run()
		{
			// getMinBufferSize returns a negative error code for values it does not support;
			// Math.max then gives 1024 bytes.
			int size = AudioTrack.getMinBufferSize(AudioConfiguration.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, AudioConfiguration.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 1024), AudioTrack.MODE_STREAM);
			track.play();
			try
			{
				while (isPlay)
				{
					// A null poll means nothing is queued yet; the 10 ms sleep keeps the loop from
					// spinning.
					byte[] pcm = queue.poll();
					if (pcm != null) track.write(pcm, 0, pcm.length);
					else sleep(10);
				}
			}
			catch (InterruptedException e)
			{
			}
			finally
			{
				// Runs whichever way the loop ends, so the started track is stopped and freed.
				track.stop();
				track.release();
			}
		}
	}

	// ---- recording ----

	public synchronized void initAviInfo(int videoType, int frameRate, int width, int height, int audioType, String dir, String name)
	{
		// Any earlier file is closed first, so a failed open leaves avi null and aviRecordVideo
		// then keeps recording off.
		stopRecordClose();
		try
		{
			// dir and name are joined as they are, so dir must end with a separator. frameRate
			// must be above zero: the header divides by it, and 0 throws an uncaught
			// ArithmeticException out of this method.
			avi = new AviWriter(dir + name, width, height, frameRate);
		}
		catch (IOException e)
		{
			Log.e(TAG, "initAviInfo", e);
		}
	}

	/**
	 * Records each frame handed on from now, into the file of initAviInfo.
	 */
	public synchronized void aviRecordVideo()
	{
		isRecord = avi != null;
	}

	public synchronized void stopRecordClose()
	{
		isRecord = false;
		// A second call finds avi null and returns.
		if (avi == null) return;
		try
		{
			avi.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "stopRecordClose", e);
		}
		// Cleared even when close failed, so the next initAviInfo starts a new file.
		avi = null;
	}

	/**
	 * Shares the monitor with initAviInfo and stopRecordClose, so a frame never reaches a file
	 * that is being closed or replaced.
	 */
	private synchronized void recordFrame(byte[] frame)
	{
		if (!isRecord) return;
		try
		{
			avi.addFrame(frame);
		}
		catch (IOException e)
		{
			Log.e(TAG, "record", e);
		}
	}

	/**
	 * An AVI (RIFF) of RGB565 frames: header with size, rate and frame count, the frames in movi,
	 * and the idx1 index.
	 */
	static class AviWriter
	{
		/**
		 * The header is MOVI + 4 = 236 bytes: the RIFF head (12), the hdrl LIST head (12), avih
		 * (64), the strl LIST head (12), strh (64) and strf (60), then "LIST", its size and "movi"
		 * at 224, 228 and 232.
		 */
		private static final int MOVI = 232; // where "movi" stands; idx1 offsets count from it
		private final RandomAccessFile file;
		private final int width, height, rate;
		/**
		 * The byte size of each frame written, in order; at close it gives the frame count and the
		 * idx1 entries.
		 */
		private final List<Integer> sizes = new ArrayList<Integer>();

		AviWriter(String path, int width, int height, int rate) throws IOException
		{
			this.width = width;
			this.height = height;
			this.rate = rate;
			file = new RandomAccessFile(path, "rw");
			// Truncates an existing file so old bytes never follow the new data.
			file.setLength(0);
			// Writes a header with zero frames; close rewrites it with the real sizes.
			file.write(header(0));
		}

		/** Rows are stored bottom-up, as a DIB keeps them. */
		void addFrame(byte[] rgb565) throws IOException
		{
			// Every frame is stored at the full width*2*height size: 320x240 gives 640-byte rows
			// and 153600 bytes. That size is always even, so no RIFF pad byte is needed.
			int row = width * 2, size = row * height;
			byte[] dib = new byte[size];
			// Copies up to the last complete source row; source row 0 becomes the last stored row,
			// and rows missing from a short frame stay zero.
			for (int y = 0; y < height && (y + 1) * row <= rgb565.length; y++)
				System.arraycopy(rgb565, y * row, dib, (height - 1 - y) * row, row);
			file.write(le(8).put(fourcc("00db")).putInt(size).array());
			file.write(dib);
			sizes.add(size);
		}

		void close() throws IOException
		{
			// idx1 holds 16 bytes per frame: the id, flags 0x10 (keyframe), the offset and the
			// size.
			ByteBuffer idx = le(8 + 16 * sizes.size()).put(fourcc("idx1")).putInt(16 * sizes.size());
			// Offsets count from the "movi" id, so the first chunk, right after it, sits at 4, and
			// each chunk adds 8 + size. Two 153600-byte frames give offsets 4 and 153612 and end
			// at 307220.
			int offset = 4;
			for (int size : sizes)
			{
				idx.put(fourcc("00db")).putInt(0x10).putInt(offset).putInt(size);
				offset += 8 + size;
			}
			file.write(idx.array());
			file.seek(0);
			// offset - 4 is the byte length of all the frame chunks (307216 in that example),
			// which sets the RIFF and movi sizes.
			file.write(header(offset - 4));
			file.close();
		}

		private byte[] header(int moviData)
		{
			int frames = sizes.size(), size = width * height * 2;
			ByteBuffer b = le(MOVI + 4);
			// The RIFF size is the whole file minus its first 8 bytes: the header, the frame
			// chunks, and idx1's 8 bytes plus 16 per frame.
			b.put(fourcc("RIFF")).putInt(MOVI + 4 + moviData + 8 + 16 * frames - 8).put(fourcc("AVI "));
			b.put(fourcc("LIST")).putInt(204).put(fourcc("hdrl"));
			// Microseconds per frame (40000 at 25 fps), bytes per second, flags 0x10 (has index),
			// frame count, one stream, then width and height.
			b.put(fourcc("avih")).putInt(56).putInt(1000000 / rate).putInt(size * rate).putInt(0).putInt(0x10)
					.putInt(frames).putInt(0).putInt(1).putInt(size).putInt(width).putInt(height)
					.putInt(0).putInt(0).putInt(0).putInt(0);
			b.put(fourcc("LIST")).putInt(128).put(fourcc("strl"));
			// Scale 1 over rate gives frames per second; -1 is the default quality; the last four
			// shorts are the frame rectangle.
			b.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("DIB ")).putInt(0).putInt(0).putInt(0)
					.putInt(1).putInt(rate).putInt(0).putInt(frames).putInt(size).putInt(-1).putInt(0)
					.putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
			// BITMAPINFOHEADER, 16 bits with the RGB565 masks (BI_BITFIELDS)
			b.put(fourcc("strf")).putInt(52).putInt(40).putInt(width).putInt(height).putShort((short) 1)
					.putShort((short) 16).putInt(3).putInt(size).putInt(0).putInt(0).putInt(0).putInt(0)
					.putInt(0xF800).putInt(0x07E0).putInt(0x001F);
			b.put(fourcc("LIST")).putInt(4 + moviData).put(fourcc("movi"));
			return b.array();
		}

		private static ByteBuffer le(int capacity)
		{
			// RIFF stores integers little-endian, while a ByteBuffer defaults to big-endian.
			return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
		}

		private static byte[] fourcc(String id)
		{
			return id.getBytes(StandardCharsets.US_ASCII);
		}
	}

	/**
	 * The snapshot's feedback: a short vibration.
	 */
	public void Somatosensory()
	{
		// Uses the context from the latest getInstance; when the vibrator service is null, nothing
		// happens.
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) vibrator.vibrate(100);
	}
}
