package ppt.cam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import camsdk.CameraSdk;
import ppt.Studio.Core.Global;
import ppt.Studio.Core.OnlineService;

/**
 * What a phone gives the app and Robolectric does not by itself, and waiting for the camera
 * replies, which come on other threads.
 */
public final class Host {
    private Host() {
    }

    /**
     * A phone on Wi-Fi with its storage mounted, in a fresh session: no login, no calls, no files,
     * the cameras at their factory settings, and the SDK's LAN and stream receivers opened as the
     * device list opens them at the app's first start.
     */
    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setDhcpInfo(new DhcpInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        OnlineService ons = OnlineService.getInstance(app);
        ons.quitSysm();
        try {
            Field roster = CameraSdk.class.getDeclaredField("roster");
            roster.setAccessible(true);
            roster.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ons.initLan();
        ons.regionVideoDataServer();
        ons.regionAudioDataServer();
        Global.isInitLan = true;
        Global.isLogin = false;
        Global.pushTime = 0;
        Global.loginTime = 0;
        File[] files = new File(Global.root).listFiles();
        for (File f : files == null ? new File[0] : files) f.delete();
        return app;
    }

    /** Runs the main thread's work until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Robolectric's clock stands still, so the ten seconds are counted in sleeps
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (i == 500) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
