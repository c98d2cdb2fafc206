/*
 * Drives the live-video screen under Robolectric the way the device list opens it, with a DevInfo
 * serialized into the intent. It checks what the user sees (frames, rotation, icons, bars, toasts)
 * and what lands in Global.root (PNG snapshots and AVI recordings), and it also calls a few
 * OnlineService rules directly. Each test gets the application from Host.phone(), opens a screen
 * with open(), and uses playing() first wherever it needs a frame. It ends each screen with pause,
 * stop and destroy before opening the next one. Expected sizes and light states are read back from
 * the camera's parameter groups 203 and 211 instead of being fixed. Checks that depend on timing
 * poll with Host.waitFor.
 */
package ppt.cam.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import ppt.Studio.Core.Global;
import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DataBaseOfThumbnail;
import ppt.cam.Data.DevInfo;
import ppt.cam.Host;
import x.ppt.cam.R;

/** Live video (VideoActivity) as DevListView opens it, and OnlineService's own rules. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Device ids; they also key the ReversalFlag preferences and the thumbnail table.
     */
    private static final String LAN = "LANCAM01", WAN = "WANCAM02";

    /** The row as DevListView holds it after discovery and the status reply. */
    private static DevInfo dev(String id, int netType, int hkid, String pwd, String audio) {
        DevInfo d = new DevInfo();
        d.setDevId(id);
        d.setName(id);
        d.setPassword(pwd);
        // For a netType 2 row the WAN password stays "secret22" whatever pwd is, so the refused
        // WAN case differs from the working one only in the plain password.
        d.setWanPassword(netType == 1 ? pwd : "secret22");
        d.setNetType(netType);
        d.setHkid(hkid);
        d.setStatus(1);
        d.setVideotype("H264");
        d.setAudioType(audio);
        return d;
    }

    private static DevInfo lan() {
        // The LAN row has hkid 1 and G711 audio; for netType 1 the WAN password equals the plain
        // one.
        return dev(LAN, 1, 1, "12345678", "G711");
    }

    private static ActivityController<VideoActivity> open(DevInfo d) {
        Bundle b = new Bundle();
        b.putSerializable("devInfo", d);
        // The row travels as a Serializable under the key "devInfo"; setup() then runs create,
        // start, resume and visible before this returns.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtras(b);
        return Robolectric.buildActivity(VideoActivity.class, i).setup();
    }

    private static VideoActivity playing(ActivityController<VideoActivity> c) {
        VideoActivity a = c.get();
        // rotatedBitmap stays null until a frame has been drawn, so snapshot, record and size
        // checks must wait here first.
        Host.waitFor("frames drawn", () -> a.rotatedBitmap != null);
        return a;
    }

    /** A button of the portrait control bar: 0 listen, 1 record, 2 snap, 3 light. */
    private static View bar(VideoActivity a, int i) {
        // Reaches the buttons through the bar's first child layout, so reordering that layout
        // shifts every bar() index.
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.video_control_bar)).getChildAt(0)).getChildAt(i);
    }

    private static int bg(VideoActivity a, int id) {
        // The resource id the background was inflated from, as Robolectric's shadow records it;
        // tests compare it with R.drawable ids to tell which icon shows.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Lets wall-clock time pass by polling the clock, so callbacks already in flight can
        // arrive before a count is taken.
        Host.waitFor(ms + " ms", () -> System.currentTimeMillis() >= end);
    }

    private static File[] files(String regex) {
        // listFiles gives null when the folder is missing or unreadable; that becomes an empty
        // array here, so the length assertions fail with a count instead of a
        // NullPointerException.
        File[] f = new File(Global.root).listFiles((d, n) -> n.matches(regex));
        return f == null ? new File[0] : f;
    }

    @Test
    public void liveVideoLanFlippedAndWanWithThumbnail() {
        Application app = Host.phone();
        OnlineService ons = OnlineService.getInstance(app);
        // flip 1 (90 degrees) chosen in settings for the LAN camera
        app.getSharedPreferences("ReversalFlag", 0).edit().putInt(LAN, 1).commit();
        // A 203 group with enc=9 means 1280X720 and anything else 640X480, written in the same
        // form as the resolution label.
        String size = ons.getLanSysInfo(203, LAN).contains("enc=9") ? "1280X720" : "640X480";
        ActivityController<VideoActivity> c = open(lan());
        VideoActivity a = playing(c);
        Host.waitFor("resolution", () -> size.equals(((TextView) a.findViewById(R.id.video_top_resolution_text)).getText().toString()));
        Bitmap r = a.rotatedBitmap;
        // A 90 degree turn swaps the sides: a 1280X720 frame becomes 720 wide and 1280 high, so
        // height X width gives back the camera size.
        assertEquals("90 degrees swaps width", size, r.getHeight() + "X" + r.getWidth());
        // The thumbnail is stored under the device id while the screen plays.
        Host.waitFor("thumbnail stored", () -> new DataBaseOfThumbnail(app).Get(LAN) != null);
        c.pause().stop().destroy();

        // The WAN row has no hkid and no ReversalFlag entry, so its frames come out unrotated.
        c = open(dev(WAN, 2, 0, "secret22", "PCM"));
        VideoActivity w = playing(c);
        String wsize = ons.getLanSysInfo(203, WAN).contains("enc=9") ? "1280X720" : "640X480";
        assertEquals("no flip", wsize, w.rotatedBitmap.getWidth() + "X" + w.rotatedBitmap.getHeight());
        c.pause().stop().destroy();
    }

    @Test
    public void refusedWanCallToastsAndCloses() {
        Host.phone();
        // The password "wrong" does not match the "secret22" that the working WAN row uses.
        VideoActivity a = open(dev(WAN, 2, 0, "wrong", "PCM")).get();
        Host.waitFor("screen closed", a::isFinishing);
        assertEquals(a.getString(R.string.DeviceList_CallDevice_Falied_Title), ShadowToast.getTextOfLatestToast());
        // The call was refused before any frame, so rotatedBitmap never got set.
        assertEquals("no frame", null, a.rotatedBitmap);
    }

    @Test
    public void batteryIconAndOrientation() {
        Application app = Host.phone();
        ActivityController<VideoActivity> c = open(lan());
        VideoActivity a = c.get();
        // A level of 5 on a scale of 100 is 5 percent, the lowest icon.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 5).putExtra("scale", 100));
        Host.waitFor("battery low", () -> bg(a, R.id.video_top_power_icon) == R.drawable.power_0);
        // A level of 160 on a scale of 200 is 80 percent and gives power_4; the raw 160 alone
        // would be over 100, so this shows the icon goes by level divided by scale.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 160).putExtra("scale", 200));
        Host.waitFor("battery 80%", () -> bg(a, R.id.video_top_power_icon) == R.drawable.power_4);

        View top = a.findViewById(R.id.video_top_bar_layout), land = a.findViewById(R.id.video_control_bar_landscape);
        ((ViewGroup) top).getChildAt(2).performClick();
        // The third child of the top bar is the rotate button; Robolectric only records the
        // request, so the test sends the configuration change itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        Configuration cfg = new Configuration(a.getResources().getConfiguration());
        cfg.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(cfg);
        // The same instance after configurationChange means the activity handled the change in
        // place instead of being recreated.
        assertEquals("same screen kept", a, c.get());
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.VISIBLE, land.getVisibility());
        // the landscape bar's own rotate button
        ((ViewGroup) land).getChildAt(4).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        // Copies the configuration so the landscape one passed earlier is not changed.
        cfg = new Configuration(cfg);
        cfg.orientation = Configuration.ORIENTATION_PORTRAIT;
        c.configurationChange(cfg);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.GONE, land.getVisibility());
        c.pause().stop().destroy();
    }

    @Test
    public void snapshotWritesPngOfLastFrame() {
        Host.phone();
        ActivityController<VideoActivity> c = open(lan());
        VideoActivity a = playing(c);
        bar(a, 2).performClick();
        Host.waitFor("toast", () -> a.getString(R.string.app_success).equals(ShadowToast.getTextOfLatestToast()));
        // The camera id, three dot-separated two-digit groups, then .png.
        File[] png = files(LAN + "\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.png");
        assertEquals("one snapshot", 1, png.length);
        Bitmap b = BitmapFactory.decodeFile(png[0].getPath());
        assertNotNull("decodes as an image", b);
        // The PNG keeps the LAN camera's 640x480 frame size.
        assertEquals("frame size", "640x480", b.getWidth() + "x" + b.getHeight());
        c.pause().stop().destroy();
    }

    @Test
    public void recordWritesAviOfFrames() throws Exception {
        Host.phone();
        ActivityController<VideoActivity> c = open(lan());
        VideoActivity a = playing(c);
        View flag = a.findViewById(R.id.record_flag_layout);
        bar(a, 1).performClick();
        assertEquals(View.VISIBLE, flag.getVisibility());
        // Waits until the record timer shows 1, so at least a second of frames has been recorded.
        Host.waitFor("timer 1 s", () -> "1".equals(((TextView) a.findViewById(R.id.s2_text)).getText().toString()));
        bar(a, 1).performClick();
        assertEquals(View.GONE, flag.getVisibility());
        // The file is read only after the screen has been destroyed.
        c.pause().stop().destroy();

        // The camera id, a four-digit group and five two-digit groups, then .avi.
        File[] avi = files(LAN + "-\\d{4}(\\.\\d\\d){5}\\.avi");
        assertEquals("one recording", 1, avi.length);
        ByteBuffer f = ByteBuffer.wrap(Files.readAllBytes(avi[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourcc(f, 0));
        // The RIFF size counts everything after the 8 bytes of "RIFF" and the size field itself.
        assertEquals("RIFF size", f.capacity() - 8, f.getInt(4));
        assertEquals("AVI ", fourcc(f, 8));
        // 24 is 12 bytes of the RIFF header plus "LIST", its size and "hdrl"; the avih data starts
        // at 32.
        assertEquals("avih", fourcc(f, 24));
        // dwTotalFrames is the fifth DWORD of avih (32+16); width and height are the ninth and
        // tenth, at 64 and 68.
        int frames = f.getInt(48);
        assertEquals("width", 640, f.getInt(64));
        assertEquals("height", 480, f.getInt(68));
        int movi = 12;
        while (!fourcc(f, movi + 8).equals("movi")) movi += 8 + f.getInt(movi + 4);
        // The end of movi, where idx1 must begin.
        int end = movi + 8 + f.getInt(movi + 4), chunks = 0;
        // Frame chunks start after the LIST id, the size and "movi", at movi+12.
        for (int p = movi + 12; p < end; p += 8 + f.getInt(p + 4)) {
            assertEquals("00db", fourcc(f, p));
            // Two bytes a pixel: 640*480*2 = 614400 bytes a frame.
            assertEquals("frame bytes", 640 * 480 * 2, f.getInt(p + 4));
            chunks++;
        }
        assertTrue("frames recorded", chunks > 0);
        assertEquals("frame count in avih", chunks, frames);
        assertEquals("idx1", fourcc(f, end));
        // Each idx1 entry is 16 bytes: chunk id, flags, offset and size.
        assertEquals("one index entry a frame", 16 * chunks, f.getInt(end + 4));
    }

    private static String fourcc(ByteBuffer f, int at) {
        byte[] b = new byte[4];
        // Moves the buffer's position; the absolute getInt calls elsewhere ignore it.
        f.position(at);
        f.get(b);
        return new String(b);
    }

    @Test
    public void listenPlaysCameraSoundUntilOff() {
        Host.phone();
        AtomicInteger loud = new AtomicInteger(), writes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((AudioTrack t, byte[] pcm, android.media.AudioFormat fmt) -> {
            writes.incrementAndGet();
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                // Rebuilds a little-endian 16-bit sample, for example bytes 0x40, 0x1F give 0x1F40
                // = 8000. The low byte is masked so its sign does not spread, and a magnitude over
                // 1000 counts as sound rather than near-silence.
                if (Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)) > 1000) loud.incrementAndGet();
            }
        });
        ActivityController<VideoActivity> c = open(lan());
        VideoActivity a = c.get();
        bar(a, 0).performClick();
        Host.waitFor("sound played", () -> loud.get() > 0);
        bar(a, 0).performClick();
        // Allows 300 ms for writes already under way; the count must then stay the same for 500
        // ms.
        pause(300);
        int n = writes.get();
        pause(500);
        assertEquals("no sound after off", n, writes.get());
        c.pause().stop().destroy();
    }

    @Test
    public void lightTogglesCameraSceneAndIconFollows() {
        OnlineService ons = OnlineService.getInstance(Host.phone());
        // Indexed by scene: 0 shows day_mode, 1 shows night_mode.
        int[] icon = {R.drawable.day_mode, R.drawable.night_mode};
        // The camera's scene is read before the screen opens, so the test holds whichever state
        // the camera starts in.
        int was = scene(ons);
        ActivityController<VideoActivity> c = open(lan());
        VideoActivity a = c.get();
        assertEquals("icon reads the camera", icon[was], bg(a, R.id.video_light_btn));
        bar(a, 3).performClick();
        assertEquals("light toggled", 1 - was, scene(ons));
        assertEquals(icon[1 - was], bg(a, R.id.video_light_btn));
        // Both the portrait and the landscape light buttons must follow the toggle.
        assertEquals(icon[1 - was], bg(a, R.id.video_light_btn_));
        c.pause().stop().destroy();

        c = open(lan());
        a = c.get();
        // A reopened screen must show the camera's new scene.
        assertEquals("reopened: the camera's state", icon[1 - was], bg(a, R.id.video_light_btn));
        bar(a, 3).performClick();
        assertEquals("toggled back", was, scene(ons));
        assertEquals(icon[was], bg(a, R.id.video_light_btn));
        c.pause().stop().destroy();
    }

    private static int scene(OnlineService ons) {
        // Gives 1 when group 211 contains "scene=1" and 0 otherwise, so the result can index icon.
        return ons.getLanSysInfo(211, LAN).contains("scene=1") ? 1 : 0;
    }

    @Test
    public void accessPasswordCheck() {
        OnlineService ons = OnlineService.getInstance(Host.phone());
        // A match gives 1; a mismatch, a null entry or nothing stored on either side gives 0.
        assertEquals(1, ons.doCheckAccessPwd("secret22", "secret22"));
        assertEquals(0, ons.doCheckAccessPwd("secret2", "secret22"));
        assertEquals(0, ons.doCheckAccessPwd(null, "secret22"));
        assertEquals("nothing stored, nothing reported", 0, ons.doCheckAccessPwd(null, null));
    }

    @Test
    public void repliesOnServiceThreadAndQuitEndsCallsAndLogin() {
        OnlineService ons = OnlineService.getInstance(Host.phone());
        AtomicReference<Looper> looper = new AtomicReference<>();
        AtomicInteger logins = new AtomicInteger(), frames = new AtomicInteger();
        ons.setCallBackData(new IVideoDataCallCack() {
            public void OnCallbackFunForDataServer(String id, ByteBuffer b, int w, int h, int e, int t) {
                frames.incrementAndGet();
            }

            public void OnCallbackFunForComData(int type, int result, int size, String data) {
                // Records the Looper of the thread that delivers replies.
                looper.set(Looper.myLooper());
                // Type 0 is the login reply.
                if (type == 0) logins.incrementAndGet();
            }

            public void OnCallbackFunForGetItem(byte[] data, int size) {
            }

            public void OnCallbackFunForLanDate(String id, String type, int hkid, int ch, int st, String audio) {
            }

            public void OnCallbackFunForRegionMonServer(int count) {
            }
        });
        assertEquals(0, ons.login(Global.Name, Global.Password, Global.Host));
        Host.waitFor("login reply", () -> logins.get() == 1);
        assertNotNull("a thread with a Looper", looper.get());
        // Replies must come on a thread of the service's own, not the main thread.
        assertNotEquals("not the main thread", Looper.getMainLooper(), looper.get());
        // After login the status request is accepted with 0.
        assertEquals(0, ons.getDevStatus(LAN));

        // Calls hkid 1, the LAN camera, and counts frames through the callback above.
        ons.callLanVideo(1, "H264", 0, 0);
        Host.waitFor("frames", () -> frames.get() > 2);
        ons.quitSysm();
        // After quitSysm the login is gone, so a status request gives -1.
        assertEquals("logged out", -1, ons.getDevStatus(LAN));
        // The same settle-then-count pattern as in the listen test: no frames may arrive once
        // quitSysm has returned.
        pause(300);
        int n = frames.get();
        pause(500);
        assertEquals("no frames after quit", n, frames.get());
    }
}
