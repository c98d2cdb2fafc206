/*
 * Robolectric tests of the device list screen (DevListView), the splash and the four-tab main
 * screen. Most tests call start(), which resets the session through Host.phone, writes (id, name,
 * password) triples to DataBaseOfDev, opens the list and waits until every row has a status; the
 * expected row count is one more than the stored devices, because LANCAM01 is found on the LAN and
 * added. The fields app, list and rows are shared with the helpers, and a test that rebuilds the
 * list must also fetch rows again. Status 0 is read as not yet known, 1 as online and 2 as
 * offline. stopWatchdog runs after each test on whichever list was built last.
 */
package ppt.cam.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ppt.Studio.Core.Global;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DataBaseOfDev;
import ppt.cam.Data.DevInfo;
import ppt.cam.Function.ViewOfAddDeviceDetail;
import ppt.cam.Function.ViewOfSettingMenu_;
import ppt.cam.Host;
import ppt.cam.UI.SwipeMenuListView.SwipeMenuListView;
import x.ppt.cam.R;
import x1.zxing.ui.CaptureActivity;

/** Jobs 1-7: start, the device list, adding, deleting, opening devices and exit. */
@RunWith(RobolectricTestRunner.class)
public class DevListTest {
    /**
     * The application that Host.phone returns; the helpers use it for strings and for database
     * access.
     */
    private Application app;
    /**
     * The device list under test; start sets it, some tests replace it with a new instance, and
     * stopWatchdog reads it after each test.
     */
    private DevListView list;
    /**
     * The R.id.local_list view inside list; it has to be looked up again whenever list is rebuilt,
     * as the refresh test does.
     */
    private SwipeMenuListView rows;

    @Test
    public void startShowsFourTabsAndSwapsTheirIcons() throws InterruptedException {
        app = Host.phone();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("x.ppt.cam");
        assertEquals(StartupView.class.getName(), launch.getComponent().getClassName());
        // recreate() makes the splash go through creation twice, so the check below can tell
        // whether Main would be started twice.
        StartupView splash = Robolectric.buildActivity(StartupView.class, launch).setup().recreate().get();
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local variable, so the started intent is captured in a
        // one-element array while waitFor polls.
        Host.waitFor("the splash to end", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // A real one-second sleep gives a second start, posted from another thread, time to show
        // up before the assertNull.
        Thread.sleep(1000);
        assertNull("a splash turned on the way opens Main once", shadowOf(splash).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // The shadow application records started services; MainActivity's setup is what starts
        // OnlineService.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("a service started", service);
        assertEquals(OnlineService.class.getName(), service.getComponent().getClassName());
        TabHost host = main.getTabHost();
        TabWidget tabs = host.getTabWidget();
        int[] titles = {R.string.TabbarItem_Title_Camera, R.string.TabbarItem_Title_Event,
                R.string.TabbarItem_Title_File, R.string.TabbarItem_Title_Info};
        int[] plain = {R.drawable.main_buttom_camera, R.drawable.main_buttom_event, R.drawable.main_bottom_file,
                R.drawable.main_buttom_about};
        int[] chosen = {R.drawable.main_buttom_camera_s, R.drawable.main_buttom_event_s,
                R.drawable.main_bottom_file_s, R.drawable.main_buttom_about_s};
        assertEquals(4, tabs.getChildCount());
        // Tab 0 is visited twice: first as the initial state, and last when switching back from
        // tab 3.
        for (int t : new int[] {0, 1, 2, 3, 0}) {
            // This is false only on the first pass, when tab 0 is already current; label colours
            // are then left unchecked, and only titles and icons are compared.
            boolean switched = t != 0 || host.getCurrentTab() != 0;
            if (switched) host.setCurrentTab(t);
            for (int i = 0; i < 4; i++) {
                View tab = tabs.getChildAt(i);
                TextView label = tab.findViewById(R.id.tv_tab);
                assertEquals(app.getString(titles[i]), label.getText().toString());
                if (switched) assertEquals("tab " + i + " label with tab " + t + " chosen",
                        app.getColor(i == t ? R.color.top_backgound_color : R.color.black_font), label.getCurrentTextColor());
                // getCreatedFromResId reports which drawable resource the icon background was
                // inflated from, which is how a plain icon is told apart from a chosen one.
                int icon = shadowOf(((ImageView) tab.findViewById(R.id.image_tab)).getBackground()).getCreatedFromResId();
                assertEquals("tab " + i + " icon with tab " + t + " chosen", i == t ? chosen[i] : plain[i], icon);
            }
        }
    }

    @Test
    public void listsStoredAndFoundCamerasOnlineFirstAndRefreshes() throws Exception {
        // WANCAM02 and OFFCAM03 are stored; together with the discovered LANCAM01, start waits for
        // 3 rows.
        start("WANCAM02", "WANCAM02", "secret22", "OFFCAM03", "A offline", "12345678");
        // LANCAM01 is not passed to start, so this database entry can only come from discovery; it
        // is stored with the id as its name and with password 12345678.
        DevInfo found = stored("LANCAM01");
        assertNotNull("camera found on the LAN is stored", found);
        assertEquals("LANCAM01", found.getName());
        assertEquals("12345678", found.getPassword());
        assertOrder();
        assertEquals("LAN net type", 1, dev("LANCAM01").getNetType());
        assertEquals("WAN net type", 2, dev("WANCAM02").getNetType());

        // The private refresh listener is read by reflection and fired directly, the same call a
        // pull gesture would make.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(list.findViewById(R.id.list_center_layout))).onRefresh();
        // Right after a refresh the rows are back at status 0 (not yet known), and settle then
        // waits for the replies.
        assertEquals("pull: rows queried again", 0, dev("OFFCAM03").getStatus());
        settle(3);
        assertOrder();

        ViewGroup bar = list.findViewById(R.id.list_top_layout);
        ((ViewGroup) bar.getChildAt(3)).getChildAt(0).performClick();
        assertEquals("refresh button: rows queried again", 0, dev("WANCAM02").getStatus());
        settle(3);
        assertOrder();

        // A new list instance opened after the login has already happened must still sort
        // correctly, and a refresh on it must still query again.
        list = Robolectric.buildActivity(DevListView.class, new Intent(app, DevListView.class)).setup().get();
        rows = list.findViewById(R.id.local_list);
        settle(3);
        assertOrder();
        ((ViewGroup) ((ViewGroup) list.findViewById(R.id.list_top_layout)).getChildAt(3)).getChildAt(0).performClick();
        assertEquals("opened again after the login: a refresh queries again", 0, dev("WANCAM02").getStatus());
        settle(3);
    }

    @Test
    public void addsADeviceByHand() {
        start("WANCAM02", "WANCAM02", "secret22");
        // A null result means that no toast was shown, so the add went through.
        assertNull(addByHand("Porch", "newcam04", "pw4"));
        DevInfo d = stored("NEWCAM04");
        assertNotNull("stored under its id in capitals", d);
        assertNotNull("listed", dev("NEWCAM04"));
        assertEquals("Porch", d.getName());
        assertEquals("pw4", d.getPassword());
        // The new id gets no reply and so ends up at status 2, offline.
        Host.waitFor("the new device's status", () -> dev("NEWCAM04").getStatus() == 2);

        // An empty id is rejected by a toast, and the detail screen stays open (see addByHand).
        assertEquals(app.getString(R.string.AddDevice_UID_Cannot_NULL), addByHand("x", "", "pw"));
        // The 3 rows are LANCAM01, WANCAM02 and NEWCAM04, so the rejected add left the list
        // unchanged.
        assertEquals(3, list.devList.size());

        // ids are stored in capitals: a listed id typed in small letters is the same id
        assertEquals("wancam02 " + app.getString(R.string.AddDevice_UID_isExist), addByHand("Other", "wancam02", "other"));
        assertEquals(3, list.devList.size());
        // A rejected duplicate also leaves the stored WANCAM02 name and password unchanged, as the
        // next two checks show.
        assertEquals(3, new DataBaseOfDev(app).GetDevList().size());
        assertEquals("WANCAM02", stored("WANCAM02").getName());
        assertEquals("secret22", stored("WANCAM02").getPassword());
    }

    @Test
    public void addsADeviceByQrCode() throws Exception {
        start("WANCAM02", "WANCAM02", "secret22");
        IntentForResult scan = plusDialog(R.id.add_center_QR_layout);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // ShadowCamera needs a registered camera 0 before CaptureActivity can open a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The scanner keeps its camera in a private field, which is read by reflection so that
        // frames can be fed to it.
        Field f = CaptureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(capture);
        assertNotNull("camera opened", camera);

        // The code carries the id in u and the password in a; statusAndQrRules shows that text
        // with another prefix is ignored.
        BitMatrix code = new QRCodeWriter().encode("p2p://dev/?u=QRCAM09&a=pw123456", BarcodeFormat.QR_CODE, 300, 300);
        // A 640x480 YUV 4:2:0 preview frame has 640*480 = 307200 luma bytes followed by 153600
        // chroma bytes. Luma 255 with neutral chroma 128 gives a plain white image.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i < 640 * 480 ? 255 : 128);
        // Dark modules are drawn with luma 0 at offset (170, 90), which centres the 300x300 code:
        // (640-300)/2 = 170 and (480-300)/2 = 90.
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (code.get(x, y)) frame[(y + 90) * 640 + x + 170] = 0;
        // The frame is delivered through the preview callback the scanner registered; decoding it
        // finishes the scanner.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue("scanner closes on a code", capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // The scanner's result intent is handed back to the list as its activity result for the
        // request it made.
        shadowOf(list).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        DevInfo d = stored("QRCAM09");
        assertNotNull("scanned device stored", d);
        assertEquals("pw123456", d.getPassword());
        Host.waitFor("the scanned device's status", () -> dev("QRCAM09") != null && dev("QRCAM09").getStatus() == 2);
    }

    @Test
    public void deletesBySwipeAndBySelectMode() {
        start("WANCAM02", "WANCAM02", "secret22", "OFFCAM03", "OFFCAM03", "12345678");
        ViewGroup row = row("OFFCAM03");
        // This is the vertical middle of the row inside the list, so every touch lands on that
        // row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Five events 20 ms apart drag the finger from x 250 to x 40, a 210 px swipe to the left;
        // the first step moves only 10 px.
        float[] xs = {250, 240, 180, 120, 40};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[i], y, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 40, y, 0));
        // The row's second child is the menu that the swipe reveals.
        View menu = row.getChildAt(1);
        assertEquals("swipe opens the row's menu", View.VISIBLE, menu.getVisibility());
        TextView delete = (TextView) ((ViewGroup) menu).getChildAt(0);
        assertEquals(app.getString(R.string.DeviceList_Delete_Device_Title), delete.getText().toString());
        delete.performClick();
        assertNull("gone from the list", dev("OFFCAM03"));
        assertNull("gone from the database", stored("OFFCAM03"));

        // The settings button switches the list into select mode, and lay() is needed so that the
        // rows on screen are rebuilt with their check boxes.
        list.findViewById(R.id.list_setting_btn).performClick();
        lay();
        View box = row("WANCAM02").findViewById(R.id.local_list_checkbox);
        assertEquals("select mode shows check boxes", View.VISIBLE, box.getVisibility());
        box.performClick();
        ((ViewGroup) ((ViewGroup) list.findViewById(R.id.list_top_layout)).getChildAt(3)).getChildAt(0).performClick();
        // Only 2 rows remain, because OFFCAM03 was deleted above.
        settle(2);
        assertTrue("the checked box shows checked after a refresh",
                ((CheckBox) row("WANCAM02").findViewById(R.id.local_list_checkbox)).isChecked());
        assertFalse(((CheckBox) row("LANCAM01").findViewById(R.id.local_list_checkbox)).isChecked());
        list.findViewById(R.id.list_done_btn).performClick();
        assertNull("checked row gone from the list", dev("WANCAM02"));
        assertNull("checked row gone from the database", stored("WANCAM02"));
        assertNotNull("unchecked row kept", dev("LANCAM01"));
        assertNotNull(stored("LANCAM01"));
        // Del drops the whole device table, so even the unchecked LANCAM01 then reads back as
        // null.
        assertTrue("the device table is dropped", new DataBaseOfDev(app).Del(app));
        assertNull(stored("LANCAM01"));
    }

    @Test
    public void opensDevices() {
        // WANCAM02 is stored with a wrong password, which leads the tap into the password dialog.
        start("WANCAM02", "WANCAM02", "wrong000", "OFFCAM03", "OFFCAM03", "12345678");
        tap("LANCAM01");
        assertEquals("LANCAM01", video());

        tap("WANCAM02");
        assertNull("no video with a wrong password", shadowOf(list).getNextStartedActivity());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("password dialog", d.isShowing());
        ((EditText) d.findViewById(R.id.updatepwd_edit)).setText("secret22");
        d.findViewById(R.id.updatepwd_btn).performClick();
        assertEquals("secret22", stored("WANCAM02").getPassword());
        assertEquals("WANCAM02", video());

        // Tapping an offline row starts no screen; it only resets the row to 0 and queries it
        // again.
        tap("OFFCAM03");
        assertEquals("offline row queried again", 0, dev("OFFCAM03").getStatus());
        assertNull(shadowOf(list).getNextStartedActivity());
        Host.waitFor("the status reply", () -> dev("OFFCAM03").getStatus() == 2);

        // getView with a null convertView builds a fresh row, whose settings area is clickable
        // without any layout pass.
        View content = rows.getAdapter().getView(pos("LANCAM01"), null, rows);
        content.findViewById(R.id.local_list_setting_layout).performClick();
        IntentForResult menu = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ViewOfSettingMenu_.class.getName(), menu.intent.getComponent().getClassName());
        assertEquals("LANCAM01", ((DevInfo) menu.intent.getSerializableExtra("devInfo")).getDevId());
    }

    @Test
    public void menuKeyTogglesExitAndExitEndsTheSession() {
        start("WANCAM02", "WANCAM02", "secret22");
        // The same menu key event is sent three times: it shows, hides and shows the exit dialog
        // again.
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        list.onKeyDown(KeyEvent.KEYCODE_MENU, key);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue("menu key shows the exit dialog", exit.isShowing());
        list.onKeyDown(KeyEvent.KEYCODE_MENU, key);
        assertFalse("menu key again hides it", exit.isShowing());
        list.onKeyDown(KeyEvent.KEYCODE_MENU, key);
        assertTrue(exit.isShowing());

        OnlineService ons = OnlineService.getInstance(app);
        // -2 marks that exit has not been called; the security manager records the exit code here.
        int[] status = {-2};
        // Every permission is allowed except exit, which records the code and throws, so the test
        // JVM keeps running. It is removed in the finally block so that later tests run without
        // it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit");
            }
        });
        try {
            exit.findViewById(R.id.dialog_exit_btn).performClick();
            // Exit may be called on another thread, so the test polls; if it is called on the main
            // thread, the SecurityException reaches this point instead and is caught below.
            Host.waitFor("System.exit", () -> status[0] != -2);
        } catch (RuntimeException e) {
            // System.exit refused by the SecurityManager: the test JVM goes on
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("System.exit(0)", 0, status[0]);
        // After exit, the service reports -1 for LANCAM01.
        assertEquals("login ended", -1, ons.getDevStatus("LANCAM01"));
    }

    @Test
    public void statusAndQrRules() {
        start("OFFCAM03", "OFFCAM03", "12345678");
        // A reply is a list of ';'-separated parts; the part without '=' is skipped, and status=0
        // from a device that was found on the LAN leaves it at 1.
        list.new updateListStutas(new String[] {"devid=LANCAM01;garbage;status=0"}).run();
        assertEquals("an offline reply keeps a LAN row online", 1, dev("LANCAM01").getStatus());

        Intent other = new Intent().putExtra(DevListView.DataTransportKEY, "http://x/?u=BADCAM&a=pw");
        shadowOf(list).receiveResult(plusDialog(R.id.add_center_QR_layout).intent, Activity.RESULT_OK, other);
        assertNull("not p2p://dev/: ignored", stored("BADCAM"));
        // The 2 rows are OFFCAM03 and LANCAM01, so nothing was added.
        assertEquals(2, list.devList.size());

        // The list is already sorted online first, so index 0 is the online LANCAM01 and index 1
        // is the offline OFFCAM03. The new DevInfo has no status.
        DevInfo on = list.devList.get(0), off = list.devList.get(1), unknown = new DevInfo();
        unknown.setName("M");
        on.setName("Z");
        off.setName("A");
        // The names are chosen against the expected order: sorting by name would give A, M, Z
        // (off, unknown, on), so the result below proves that the sort goes by status.
        List<DevInfo> mixed = new ArrayList<DevInfo>(Arrays.asList(off, unknown, on));
        list.SortByOnlineState(mixed);
        assertEquals("online, not yet known, offline", Arrays.asList(on, unknown, off), mixed);

        // With login cleared and an empty host, the new list's login fails at once; the host is
        // restored in the finally block so that later tests keep it.
        Global.isLogin = false;
        String host = Global.Host;
        Global.Host = "";
        try {
            list = Robolectric.buildActivity(DevListView.class, new Intent(app, DevListView.class)).setup().get();
        } finally {
            Global.Host = host;
        }
        // The cloud row goes straight to 2, offline, without waiting for a reply.
        assertEquals("a login that fails at once shows the cloud rows offline", 2, dev("OFFCAM03").getStatus());
    }

    @After
    public void stopWatchdog() throws Exception {
        if (list == null) return;
        Field f = DevListView.class.getDeclaredField("isTimeOut");
        f.setAccessible(true);
        f.setBoolean(list, false);
    }

    // --- helpers ---

    /** Stores (id, name, password) triples, opens the Camera tab's list and waits for every status. */
    private void start(String... stored) {
        app = Host.phone();
        DataBaseOfDev db = new DataBaseOfDev(app);
        // Arguments are read in threes; a count that is not a multiple of 3 would throw an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < stored.length; i += 3) {
            DevInfo d = new DevInfo();
            d.setDevId(stored[i]);
            d.setName(stored[i + 1]);
            d.setPassword(stored[i + 2]);
            db.insert(d);
        }
        list = Robolectric.buildActivity(DevListView.class, new Intent(app, DevListView.class)).setup().get();
        rows = list.findViewById(R.id.local_list);
        // The extra row is LANCAM01; for example, two triples make settle wait for 3 rows.
        settle(stored.length / 3 + 1);
    }

    private void settle(int count) {
        // The test waits until the list has exactly count rows and none of them is still at status
        // 0.
        Host.waitFor("discovery, login and status", () -> {
            if (list.devList.size() != count) return false;
            for (DevInfo d : list.devList) if (d.getStatus() == 0) return false;
            return true;
        });
    }

    /** Online rows first, as the rows show them: LANCAM01, WANCAM02, then OFFCAM03 offline. */
    private void assertOrder() {
        // Each row is compared as its id and its status text joined by a space, for example
        // "OFFCAM03" followed by the offline string.
        String on = app.getString(R.string.DeviceList_state_Online), off = app.getString(R.string.DeviceList_state_Offline);
        String[] want = {"LANCAM01 " + on, "WANCAM02 " + on, "OFFCAM03 " + off};
        for (int i = 0; i < 3; i++) {
            View v = rows.getAdapter().getView(i, null, rows);
            assertEquals("row " + i, want[i], ((TextView) v.findViewById(R.id.local_list_id)).getText() + " "
                    + ((TextView) v.findViewById(R.id.local_list_status)).getText());
        }
    }

    /**
     * The + button is the second child of the top bar's fourth child; it opens a dialog, and the
     * chosen button starts a screen for result.
     */
    private IntentForResult plusDialog(int button) {
        ((ViewGroup) ((ViewGroup) list.findViewById(R.id.list_top_layout)).getChildAt(3)).getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return shadowOf(list).getNextStartedActivityForResult();
    }

    /** Adds through + and ViewOfAddDeviceDetail; gives the latest toast, or null if none. */
    private String addByHand(String name, String uid, String pwd) {
        // The reset stops a toast from an earlier add being returned for this one.
        ShadowToast.reset();
        IntentForResult add = plusDialog(R.id.add_center_btn_layout);
        assertEquals(ViewOfAddDeviceDetail.class.getName(), add.intent.getComponent().getClassName());
        ViewOfAddDeviceDetail detail = Robolectric.buildActivity(ViewOfAddDeviceDetail.class, add.intent).setup().get();
        ((EditText) detail.findViewById(R.id.add_device_name_edit)).setText(name);
        ((EditText) detail.findViewById(R.id.add_device_id_edit)).setText(uid);
        ((EditText) detail.findViewById(R.id.add_device_pwd_edit)).setText(pwd);
        detail.findViewById(R.id.add_device_add_btn).performClick();
        // The detail screen closes only when the id is not empty; an empty id keeps it open.
        assertEquals("closes once saved", !uid.isEmpty(), detail.isFinishing());
        // The detail screen's result is forwarded to the list even when the screen did not close.
        shadowOf(list).receiveResult(add.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        return ShadowToast.getTextOfLatestToast();
    }

    private void tap(String id) {
        int p = pos(id);
        // Both the position and the row id passed are p.
        rows.performItemClick(rows.getAdapter().getView(p, null, rows), p, p);
    }

    private String video() {
        Intent i = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());
        return ((DevInfo) i.getSerializableExtra("devInfo")).getDevId();
    }

    /**
     * Ids are compared exactly, so the result is case-sensitive; -1 means the id is not listed,
     * and dev then gives null.
     */
    private int pos(String id) {
        for (int i = 0; i < list.devList.size(); i++) if (list.devList.get(i).getDevId().equals(id)) return i;
        return -1;
    }

    private DevInfo dev(String id) {
        int p = pos(id);
        return p < 0 ? null : list.devList.get(p);
    }

    private DevInfo stored(String id) {
        for (DevInfo d : new DataBaseOfDev(app).GetDevList()) if (d.getDevId().equals(id)) return d;
        return null;
    }

    private void lay() {
        // A condition that always holds makes waitFor run the main looper once and return.
        Host.waitFor("idle", () -> true);
        View decor = list.getWindow().getDecorView();
        // The window is measured and laid out at its current size so that the list's child views
        // match the data before they are read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    /** The row on screen for that device, after laying the list out. */
    private ViewGroup row(String id) {
        lay();
        // ListView children cover only the visible rows, so the child index is the position minus
        // the first visible position.
        return (ViewGroup) rows.getChildAt(pos(id) - rows.getFirstVisiblePosition());
    }
}
