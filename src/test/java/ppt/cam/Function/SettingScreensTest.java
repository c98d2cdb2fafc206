/*
 * Robolectric tests that drive the older camera settings activities and the LAN camera list, and
 * check each result against the camera's own state. Every test calls phone() first, then open()
 * builds a resumed activity with a DevInfo and an optional "info" string. Buttons are pressed by
 * the name of their android:onClick method through click(). The test reads sys() before and after
 * an action, so values the screen sent are checked by what the camera now reports, not by the
 * screen's own fields. Dialogs and toasts are read back as the latest ones Robolectric recorded.
 */
package ppt.cam.Function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camsdk.CameraSdk;
import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Host;
import ppt.cam.UI.xDeviceListAdapterForLan;
import ppt.cam.Data.DevInfo;
import x.ppt.cam.R;

/** Jobs 20, 21 and 25-31: the older settings screens, Wi-Fi, and the LAN camera list. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    /**
     * Device ids shared by dev() and sys(). Only LAN gets hkid 1 in dev(). Tests open LAN with net
     * type 1 and the others mostly with net type 2.
     */
    private static final String LAN = "LANCAM01", WAN = "WANCAM02", OFF = "OFFCAM03";
    /**
     * Null until phone() runs, so every test calls phone() before open(), sys() or any use of ons.
     */
    private Application app;
    private OnlineService ons;

    /**
     * Takes the Application from Host.phone() and the OnlineService instance bound to it, which
     * all later sys() reads go through.
     */
    private void phone() {
        app = Host.phone();
        ons = OnlineService.getInstance(app);
    }

    @Test
    public void wifiScanPickSendAndTypeByHand() throws Exception {
        phone();
        // The expected current network is read from the camera's 204 string rather than written as
        // a literal, so the test follows whatever the camera holds.
        String w = sys(204, LAN);
        ViewOfSettingWifi_ a = open(ViewOfSettingWifi_.class, dev(LAN, 1), w).get();
        assertEquals("current network", val(w, "sid"), text(a, R.id.setting_wifi_SSID_text));
        ListView list = a.findViewById(R.id.wifi_list);
        // The scan list fills after the screen opens, so the test polls. Four rows means the
        // scanned networks plus the fixed last row checked below.
        Host.waitFor("the scan list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals("first row", val(w, "sid"), row(list, 0, R.id.textView));
        assertEquals("last row", "其他网络", row(list, 3, R.id.textView));
        assertEquals("progress hidden", View.GONE, vis(a, R.id.getwifi_pb));

        View params = a.findViewById(R.id.setting_wifi_param_layout);
        // setWifiSwitch toggles, so two presses return to the starting state. The asserts show the
        // first press turns the parameters off.
        click(a, "setWifiSwitch");
        assertEquals("switch off hides the parameters", View.GONE, params.getVisibility());
        click(a, "setWifiSwitch");
        assertEquals("switch on shows them", View.VISIBLE, params.getVisibility());
        EditText pwd = a.findViewById(R.id.setting_wifi_pwd_edit);
        // ShowPwd flips the field between the visible-password and password variations of
        // TYPE_CLASS_TEXT on each press.
        click(a, "ShowPwd");
        assertEquals("password shown", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
        click(a, "ShowPwd");
        assertEquals("password hidden", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());

        // Row 1's label is captured first, so the dialog and the camera can be compared with
        // whatever the scan returned.
        String office = row(list, 1, R.id.textView);
        // Passing a null view is enough here; position and id are both 1, the second scanned
        // network.
        list.performItemClick(null, 1, 1);
        Dialog d = dialog();
        assertEquals("dialog names the network", office, ((TextView) d.findViewById(R.id.wifi_ssid)).getText().toString());
        type(d.findViewById(R.id.wifipwd_edit), "office-pw");
        d.findViewById(R.id.settingwifi_btn).performClick();
        // Re-reading the 204 string checks what was actually sent. The satype "WPA" comes from the
        // scan entry for that row, not from the dialog.
        String now = sys(204, LAN);
        assertEquals("camera took the network", office, val(now, "sid"));
        assertEquals("with its scanned security", "WPA", val(now, "satype"));
        // A reboot prompt follows each send. Cancelling it keeps the screen open so the
        // manual-SSID path can run next.
        Dialog reboot = dialog();
        assertNotNull("reboot dialog", reboot.findViewById(R.id.reboot_btn));
        reboot.cancel();

        // Position 3 is the fixed last row, which opens a dialog with its own SSID field instead
        // of the scanned name.
        list.performItemClick(null, 3, 3);
        Dialog more = dialog();
        assertNotNull("manual SSID dialog", more.findViewById(R.id.wifissid_edit));
        type(more.findViewById(R.id.wifissid_edit), "Hidden-Net");
        more.findViewById(R.id.settingwifi_btn).performClick();
        now = sys(204, LAN);
        assertEquals("camera took the typed SSID", "Hidden-Net", val(now, "sid"));
        assertEquals("typed networks go as auto", "auto", val(now, "satype"));
        // Pressing the reboot button, rather than cancelling, is what finishes the screen.
        dialog().findViewById(R.id.reboot_btn).performClick();
        assertTrue("reboot closes the screen", a.isFinishing());

        // the scans the screen asks for, held until a counter takes the replies
        Field f = CameraSdk.class.getDeclaredField("replies");
        // replies is a private static ExecutorService in CameraSdk, so it can only be reached by
        // reflection.
        f.setAccessible(true);
        // The queued task blocks for up to 5 seconds until hold is counted down. The test relies
        // on replies queued behind it waiting too. An interrupt is ignored.
        CountDownLatch hold = new CountDownLatch(1);
        ((ExecutorService) f.get(null)).execute(() -> { try { hold.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { } });
        // This second screen asks for its scan while the executor is held, so its reply cannot
        // arrive before the counting proxy is installed.
        ViewOfSettingWifi_ b = open(ViewOfSettingWifi_.class, dev(LAN, 1), w).get();
        // scans counts calls to callback methods whose names end in "LanDate"; other counts every
        // other callback method.
        AtomicInteger scans = new AtomicInteger(), other = new AtomicInteger();
        ons.setCallBackData((IVideoDataCallCack) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IVideoDataCallCack.class},
                (p, m, args) -> { (m.getName().endsWith("LanDate") ? scans : other).incrementAndGet(); return null; }));
        ons.getLanAlarmEmail(1); // its reply comes after the scans'
        // Releasing the hold lets the scan reply run first, then the mail reply queued after it.
        hold.countDown();
        // Waiting for the mail reply means the earlier scan reply has been delivered too, so a
        // count of one shows the screen asked for a single scan.
        Host.waitFor("the replies", () -> other.get() == 1);
        assertEquals("one scan", 1, scans.get());
        // The reply is fed straight into the screen, because the proxy took over the service
        // callback and the screen would not see it otherwise.
        b.OnCallbackFunForLanDate("301", "Solo;WPA2;AES", 1, 0, 1, ""); // the camera sees one network
        ListView one = b.findViewById(R.id.wifi_list);
        assertEquals("one network and the row for any other", 2, one.getAdapter().getCount());
        assertEquals("Solo", row(one, 0, R.id.textView));
    }

    @Test
    public void olderWifiSearchPickSave() {
        phone();
        String w = sys(204, LAN);
        ViewOfSettingWifi a = open(ViewOfSettingWifi.class, dev(LAN, 1), w).get();
        assertEquals("current network", val(w, "sid"), text(a, R.id.setting_wifi_SSID_text));
        // SearchWifi first shows a ProgressDialog, and the picker opens only after the scan reply.
        click(a, "SearchWifi");
        assertTrue("progress while searching", dialog() instanceof ProgressDialog);
        IntentForResult[] r = new IntentForResult[1];
        // The lambda stores the polled result in a one-element array, since a lambda cannot assign
        // a local variable.
        Host.waitFor("the picker", () -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        Host.waitFor("progress closed", () -> !dialog().isShowing());
        assertEquals(ViewOfSettingSelect.class.getName(), r[0].intent.getComponent().getClassName());
        assertEquals("ssid", r[0].intent.getStringExtra("function"));
        // The picker gets the scanned SSIDs as "info", three of them, with the current network
        // first.
        String[] ssids = r[0].intent.getStringArrayExtra("info");
        assertEquals("the scanned networks", 3, ssids.length);
        assertEquals(val(w, "sid"), ssids[0]);
        // Result code 1 with result 2 picks index 2, so the SSID text becomes ssids[2].
        shadowOf(a).receiveResult(r[0].intent, 1, new Intent().putExtra("result", 2));
        assertEquals("the pick shows", ssids[2], text(a, R.id.setting_wifi_SSID_text));
        type(a.findViewById(R.id.setting_wifi_pwd_edit), "guest-pw");
        click(a, "savedata");
        String now = sys(204, LAN);
        assertEquals("camera took the pick", ssids[2], val(now, "sid"));
        // The security sent is the one scanned for the picked entry, not anything typed.
        assertEquals("with its scanned security", "OPEN", val(now, "satype"));
        assertNotNull("reboot dialog", dialog().findViewById(R.id.reboot_btn));
    }

    /** Older Wi-Fi: switch off and save without a scan, no pick, a second search. */
    @Test
    public void olderWifiRules() {
        phone();
        String w = sys(204, LAN);
        ViewOfSettingWifi a = open(ViewOfSettingWifi.class, dev(LAN, 1), w).get();
        click(a, "setWifiSwitch");
        assertEquals("switch off hides the parameters", View.GONE, vis(a, R.id.setting_wifi_param_layout));
        // On this screen the SSID view is an EditText, so typing a name by hand works even with no
        // scan done.
        type(a.findViewById(R.id.setting_wifi_SSID_text), "Typed-Net");
        click(a, "savedata");
        String now = sys(204, LAN);
        assertEquals("typed SSID sent", "Typed-Net", val(now, "sid"));
        assertEquals("switch off sent", "0", val(now, "open"));
        // With no scan, the entype read at start is sent back unchanged.
        assertEquals("without a scan the types read at start go", val(w, "entype"), val(now, "entype"));

        ViewOfSettingWifi b = open(ViewOfSettingWifi.class, dev(LAN, 1), now).get();
        click(b, "SearchWifi");
        IntentForResult[] r = new IntentForResult[1];
        Host.waitFor("the picker", () -> (r[0] = shadowOf(b).getNextStartedActivityForResult()) != null);
        // Result code 0 with no data is treated as no pick, so the typed SSID stays.
        shadowOf(b).receiveResult(r[0].intent, 0, null);
        assertEquals("no pick leaves the SSID", "Typed-Net", text(b, R.id.setting_wifi_SSID_text));
        // The current latest dialog is kept so the next step can show that no new progress dialog
        // appears.
        Dialog progress = dialog();
        click(b, "SearchWifi");
        // The scan results are kept from the first search, so a second search opens the picker
        // straight away.
        assertNotNull("a second search opens the picker at once", shadowOf(b).getNextStartedActivityForResult());
        assertTrue("without searching again", progress == dialog());

        ViewOfSettingWifi c = open(ViewOfSettingWifi.class, dev(LAN, 1), now).get();
        // An empty scan reply still lets saving go ahead, using the types read at start.
        c.OnCallbackFunForLanDate("301", "", 1, 0, 1, ""); // the camera sees no network
        click(c, "savedata");
        assertNotNull("saved with the types read at start", dialog().findViewById(R.id.reboot_btn));
        // A scan reply on its own starts the picker on this screen, with only the networks it
        // names.
        c.OnCallbackFunForLanDate("301", "Solo;WPA2;AES", 1, 0, 1, ""); // one network
        assertArrayEquals(new String[] {"Solo"}, shadowOf(c).getNextStartedActivityForResult().intent.getStringArrayExtra("info"));
    }

    @Test
    public void olderMenuWaysOut() {
        phone();
        ViewOfSettingMenu m = open(ViewOfSettingMenu.class, dev(LAN, 1), null).get();
        // started() fails with the method name as its message if the click does not start the
        // named screen.
        started(m, "goSettingMode", ViewOfSettingMode.class);
        started(m, "goSettingInfo", ViewOfSettingInfo.class);
        started(m, "goSettingSdfile", ViewOfSettingSdfile.class);
        started(m, "goSettingEmail", ViewOfSettingEmail.class);
        Intent video = started(m, "goSettingVideo", ViewOfSettingVideo.class);
        // The menu hands the screens the same 203 and 204 strings that sys() returns for this
        // camera.
        assertEquals("video gets the 203 string", sys(203, LAN), video.getStringExtra("info"));
        Intent wifi = started(m, "goSettingWifi", ViewOfSettingWifi_.class);
        assertEquals("Wi-Fi gets the 204 string", sys(204, LAN), wifi.getStringExtra("info"));

        // The factory sensitivity is read before any change, so the restore step below can be
        // checked against it.
        String factory = val(sys(205, LAN), "sens");
        View sw = m.findViewById(R.id.setting_alarmsens_switch);
        // The switch shows on unless sens is "0".
        assertEquals("alarm switch reads the camera", onOff(!factory.equals("0")), bg(sw));
        sw.performClick();
        String sent = val(sys(205, LAN), "sens");
        // Toggling sends "3" when the value was "0", and "0" otherwise.
        assertEquals("alarm switch sends 0 or 3", factory.equals("0") ? "3" : "0", sent);
        IntentForResult alarm = forResult(m, "goSettingAlarm");
        assertEquals(ViewOfSettingAlarm.class.getName(), alarm.intent.getComponent().getClassName());
        assertEquals(sys(205, LAN), alarm.intent.getStringExtra("sensData"));
        // The returned level is chosen to flip the switch again. If "0" was sent, 2 comes back and
        // the switch should show on; otherwise 0 comes back and it should show off.
        int back = sent.equals("0") ? 2 : 0;
        // ViewOfSettingAlarm.alarm_CODE is passed as the result code, and result holds the level
        // the alarm screen chose.
        shadowOf(m).receiveResult(alarm.intent, ViewOfSettingAlarm.alarm_CODE, new Intent().putExtra("result", back));
        assertEquals("alarm screen's level shows", onOff(back != 0), bg(sw));

        IntentForResult pwd = forResult(m, "goUpdatePwd");
        assertEquals(ViewOfSettingPwd.class.getName(), pwd.intent.getComponent().getClassName());
        DevInfo changed = dev(LAN, 1);
        changed.setPassword("newpass1");
        // The DevInfo returned with UPDATE_CODE carries the new password, and the menu keeps it to
        // hand back on goBack.
        shadowOf(m).receiveResult(pwd.intent, ViewOfSettingPwd.UPDATE_CODE, new Intent().putExtra("devInfo", changed));

        m.findViewById(R.id.setting_info_restore_btn).performClick();
        // Restore only runs after the confirm dialog's button. It must bring sens back to the
        // factory value read earlier.
        dialog().findViewById(R.id.restore_btn).performClick();
        assertEquals(app.getString(R.string.DeviceConfig_SaveSuccTitle), ShadowToast.getTextOfLatestToast());
        assertEquals("restore: factory sensitivity", factory, val(sys(205, LAN), "sens"));

        click(m, "goBack");
        // goBack finishes with UPDATE_CODE and puts the DevInfo changed by the password screen in
        // its result intent.
        assertEquals(ViewOfSettingMenu.UPDATE_CODE, shadowOf(m).getResultCode());
        assertEquals("back hands over the new password", "newpass1",
                ((DevInfo) shadowOf(m).getResultIntent().getSerializableExtra("devInfo")).getPassword());

        // With net type 2, both info and Wi-Fi are refused with a toast, and no screen starts.
        ViewOfSettingMenu wan = open(ViewOfSettingMenu.class, dev(WAN, 2), null).get();
        click(wan, "goSettingInfo");
        assertEquals("设备未在局域网内", ShadowToast.getTextOfLatestToast());
        click(wan, "goSettingWifi");
        assertEquals(app.getString(R.string.Parameter_Get_Param_Failed_Message), ShadowToast.getTextOfLatestToast());
        assertNull("WAN: no info or Wi-Fi screen", shadowOf(wan).getNextStartedActivity());
    }

    @Test
    public void olderMenuFlipKeptPerCamera() {
        phone();
        ViewOfSettingMenu m = open(ViewOfSettingMenu.class, dev(LAN, 1), null).get();
        // The three flip labels, in the order the picker receives them and the order its result
        // index points into.
        String[] flips = {app.getString(R.string.Parameter_Flip_Normal), app.getString(R.string.Parameter_Flip_Level),
                app.getString(R.string.Parameter_Flip_Vertical)};
        assertEquals(flips[0], text(m, R.id.reversal_text));
        IntentForResult r = forResult(m, "goSettingReversal");
        assertEquals(ViewOfSettingSelect.class.getName(), r.intent.getComponent().getClassName());
        assertArrayEquals(flips, r.intent.getStringArrayExtra("info"));
        assertEquals(flips[0], r.intent.getStringExtra("name"));
        // Result index 2 selects the third label and stores 2 in the ReversalFlag preferences
        // under the device id.
        shadowOf(m).receiveResult(r.intent, 1, new Intent().putExtra("result", 2));
        assertEquals(flips[2], text(m, R.id.reversal_text));
        assertEquals("stored under the device id", 2,
                app.getSharedPreferences("ReversalFlag", Context.MODE_PRIVATE).getInt(LAN, 0));
        assertEquals("kept on reopening", flips[2], text(open(ViewOfSettingMenu.class, dev(LAN, 1), null).get(), R.id.reversal_text));
        // WAN has no stored flag, so getInt falls back to 0 and the first label shows.
        assertEquals("per camera", flips[0], text(open(ViewOfSettingMenu.class, dev(WAN, 2), null).get(), R.id.reversal_text));
    }

    @Test
    public void deviceInfo() {
        phone();
        String info = sys(201, LAN);
        // An empty "info" makes the screen fetch the 201 string itself.
        ViewOfSettingInfo a = open(ViewOfSettingInfo.class, dev(LAN, 1), "").get();
        assertEquals(val(info, "ip"), text(a, R.id.setting_info_ip_text));
        assertEquals(val(info, "mac"), text(a, R.id.setting_info_mac_text));
        assertEquals(val(info, "wet"), text(a, R.id.setting_info_getway_text));
        // The version shown is the camera's ver value with the prefix "V2.0." in front.
        assertEquals("V2.0." + val(info, "ver"), text(a, R.id.setting_info_ver_text));
        assertEquals("status 200", "登录成功", text(a, R.id.setting_info_state_text));
    }

    @Test
    public void modeSwitches() {
        phone();
        // Scene and light are read from their own strings before the screen opens, and switch
        // states are compared against them.
        String scene = val(sys(211, LAN), "scene"), light = val(sys(209, LAN), "light");
        ViewOfSettingMode a = open(ViewOfSettingMode.class, dev(LAN, 1), "").get();
        View mode = a.findViewById(R.id.setting_mode_switch), led = a.findViewById(R.id.setting_led_switch);
        assertEquals("scene read", onOff(scene.equals("1")), bg(mode));
        assertEquals("light read", onOff(light.equals("1")), bg(led));
        click(a, "changeMode");
        click(a, "changeLed");
        assertEquals("scene toggled", onOff(!scene.equals("1")), bg(mode));
        assertEquals("light toggled", onOff(!light.equals("1")), bg(led));
        // Only the scene value is checked on the camera after the toggles.
        assertEquals("LAN: scene sent", scene.equals("1") ? "0" : "1", val(sys(211, LAN), "scene"));

        String wanScene = val(sys(211, WAN), "scene");
        ViewOfSettingMode w = open(ViewOfSettingMode.class, dev(WAN, 2), "").get();
        click(w, "changeMode");
        assertEquals("WAN: scene sent", wanScene.equals("1") ? "0" : "1", val(sys(211, WAN), "scene"));
    }

    @Test
    public void alarmMailLoadEditTestSend() {
        phone();
        ActivityController<ViewOfSettingEmail> c = open(ViewOfSettingEmail.class, dev(LAN, 1), "");
        ViewOfSettingEmail a = c.get();
        // The mail settings load after the screen opens, so the test waits until the sender field
        // is filled.
        Host.waitFor("the mail settings", () -> text(a, R.id.setting_email_send_edit).length() > 0);
        assertEquals("sender field", "lancam01@mail.example", text(a, R.id.setting_email_send_edit));
        assertEquals("receiver field", "owner@mail.example", text(a, R.id.setting_email_receiver_edit));
        type(a.findViewById(R.id.setting_email_receiver_edit), "me@home.example");
        type(a.findViewById(R.id.setting_email_server_edit), "smtp.home.example");
        type(a.findViewById(R.id.setting_email_port_edit), "465");

        IntentForResult sec = forResult(a, "goSecurity");
        assertEquals("security", sec.intent.getStringExtra("function"));
        // Security result 1 shows as "SSL"; pic result 1 shows as "1".
        shadowOf(a).receiveResult(sec.intent, 1, new Intent().putExtra("result", 1));
        assertEquals("SSL", text(a, R.id.setting_email_security_edit));
        IntentForResult pic = forResult(a, "goPic");
        assertEquals("pic", pic.intent.getStringExtra("function"));
        shadowOf(a).receiveResult(pic.intent, 2, new Intent().putExtra("result", 1));
        assertEquals("1", text(a, R.id.setting_email_pic_text));

        click(a, "sendTestMail");
        // The success toast ends with the receiver typed above, so the test mail uses the edited
        // fields.
        assertEquals(app.getString(R.string.EmailConfig_checkEmailSuccess) + " me@home.example", ShadowToast.getTextOfLatestToast());
        type(a.findViewById(R.id.setting_email_user_edit), "after-test");
        // Editing after the test and then destroying the activity shows the settings are saved
        // when the screen is left, not when the test mail is sent.
        c.pause().stop().destroy();

        ViewOfSettingEmail b = open(ViewOfSettingEmail.class, dev(LAN, 1), "").get();
        Host.waitFor("the mail settings", () -> text(b, R.id.setting_email_user_edit).equals("after-test"));
        assertEquals("me@home.example", text(b, R.id.setting_email_receiver_edit));
        assertEquals("smtp.home.example", text(b, R.id.setting_email_server_edit));
        assertEquals("port kept", "465", text(b, R.id.setting_email_port_edit));
        assertEquals("SSL", text(b, R.id.setting_email_security_edit));
        assertEquals("1", text(b, R.id.setting_email_pic_text));
    }

    @Test
    public void videoParameters() {
        phone();
        String v = sys(203, LAN);
        ActivityController<ViewOfSettingVideo> c = open(ViewOfSettingVideo.class, dev(LAN, 1), v);
        ViewOfSettingVideo a = c.get();
        // enc "9" means the 720P label is shown; any other value shows VGA.
        boolean hd = val(v, "enc").equals("9");
        assertEquals(val(v, "stream"), text(a, R.id.setting_video_bit_edit));
        assertEquals(val(v, "rate"), text(a, R.id.setting_video_frame_text));
        assertEquals(hd ? "720P(1280X720)" : "VGA(640X480)", text(a, R.id.setting_video_resolution_text));
        IntentForResult res = forResult(a, "goResolution");
        // Picking index 0 when HD and 1 otherwise flips the resolution, which later goes out as
        // enc "5" or "9".
        shadowOf(a).receiveResult(res.intent, 1, new Intent().putExtra("result", hd ? 0 : 1));
        assertEquals(hd ? "VGA(640X480)" : "720P(1280X720)", text(a, R.id.setting_video_resolution_text));
        IntentForResult fr = forResult(a, "goframe");
        // The frame picker offers 30 entries, and the rate shown is index plus one: 24 gives
        // "25FPS".
        assertEquals(30, fr.intent.getStringArrayExtra("info").length);
        shadowOf(a).receiveResult(fr.intent, 2, new Intent().putExtra("result", 24));
        assertEquals("25FPS", text(a, R.id.setting_video_frame_text));
        type(a.findViewById(R.id.setting_video_bit_edit), "777");
        // Parameters are sent when the activity is torn down, so the 203 string is read only after
        // destroy.
        c.pause().stop().destroy();
        String now = sys(203, LAN);
        assertEquals("enc", hd ? "5" : "9", val(now, "enc"));
        assertEquals("rate", "25", val(now, "rate"));
        assertEquals("stream", "777", val(now, "stream"));

        c = open(ViewOfSettingVideo.class, dev(LAN, 1), now);
        // With the stream switch on, parameters are hidden and nothing is sent on leaving, even
        // after an edit. The switch state is kept for the next open.
        click(c.get(), "setStreamType");
        assertEquals("stream on hides the parameters", View.GONE, vis(c.get(), R.id.setting_video_param_layout));
        type(c.get().findViewById(R.id.setting_video_bit_edit), "999");
        c.pause().stop().destroy();
        assertEquals("stream on: nothing sent", now, sys(203, LAN));
        ViewOfSettingVideo again = open(ViewOfSettingVideo.class, dev(LAN, 1), now).get();
        assertEquals("stream switch kept", View.GONE, vis(again, R.id.setting_video_param_layout));
    }

    @Test
    public void flipMarksKept() {
        phone();
        ViewOfSettingReversal a = open(ViewOfSettingReversal.class, dev(LAN, 1), "").get();
        assertEquals(View.GONE, vis(a, R.id.reversal_horizontal_img));
        assertEquals(View.GONE, vis(a, R.id.reversal_vertical_img));
        // Each layout click toggles its own mark, and every reopen shows the state left by the
        // previous screen.
        a.findViewById(R.id.reversal_horizontal_layout).performClick();
        a.findViewById(R.id.reversal_vertical_layout).performClick();
        assertEquals(View.VISIBLE, vis(a, R.id.reversal_horizontal_img));
        assertEquals(View.VISIBLE, vis(a, R.id.reversal_vertical_img));
        a = open(ViewOfSettingReversal.class, dev(LAN, 1), "").get();
        assertEquals("horizontal kept", View.VISIBLE, vis(a, R.id.reversal_horizontal_img));
        assertEquals("vertical kept", View.VISIBLE, vis(a, R.id.reversal_vertical_img));
        a.findViewById(R.id.reversal_vertical_layout).performClick();
        a = open(ViewOfSettingReversal.class, dev(LAN, 1), "").get();
        assertEquals("vertical off kept", View.GONE, vis(a, R.id.reversal_vertical_img));
        assertEquals(View.VISIBLE, vis(a, R.id.reversal_horizontal_img));
    }

    @Test
    public void lanCameraList() {
        phone();
        // The list screen takes no device and no info string. It searches the LAN by itself.
        ViewOfAddDeviceList a = open(ViewOfAddDeviceList.class, null, null).get();
        ListView list = a.findViewById(R.id.add_dialog_list);
        Host.waitFor("the LAN camera", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(LAN, row(list, 0, R.id.devname_text));
        assertEquals("一共找到1台摄像机", text(a, R.id.add_dialog_count_text));

        // The adapter's DataSource reference is kept, so the refresh can be detected by a new
        // object rather than a changed count.
        Object before = ((xDeviceListAdapterForLan) list.getAdapter()).DataSource;
        a.findViewById(R.id.add_dialog_refresh_btn).performClick();
        Host.waitFor("the list again", () -> ((xDeviceListAdapterForLan) list.getAdapter()).DataSource != before);
        assertEquals("refresh lists anew", 1, list.getAdapter().getCount());
        assertEquals("一共找到1台摄像机", text(a, R.id.add_dialog_count_text));

        // The add button opens the detail screen with no devInfo, unlike tapping a row.
        a.findViewById(R.id.add_dialog_add_btn).performClick();
        IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ViewOfAddDeviceDetail.class.getName(), add.intent.getComponent().getClassName());
        assertNull("add: no device yet", add.intent.getSerializableExtra("devInfo"));
        a.findViewById(R.id.add_dialog_refresh_btn).performClick(); // the old row stays until a reply
        // Tapping a row passes that camera's DevInfo, with the hkid that dev() gives LAN, to the
        // detail screen.
        list.performItemClick(null, 0, 0);
        IntentForResult tap = shadowOf(a).getNextStartedActivityForResult();
        DevInfo found = (DevInfo) tap.intent.getSerializableExtra("devInfo");
        assertEquals(LAN, found.getDevId());
        assertEquals(1, found.getHkid());
        found.setName("Porch");
        // The detail screen's ADD_CODE result carries the renamed device, which goBack then
        // returns with the list's ADD_CODE.
        shadowOf(a).receiveResult(tap.intent, ViewOfAddDeviceDetail.ADD_CODE, new Intent().putExtra("devInfo", found));
        click(a, "goBack");
        assertEquals(ViewOfAddDeviceList.ADD_CODE, shadowOf(a).getResultCode());
        assertEquals("back hands the saved one over", "Porch",
                ((DevInfo) shadowOf(a).getResultIntent().getSerializableExtra("devInfo")).getName());

        ViewOfAddDeviceList empty = open(ViewOfAddDeviceList.class, null, null).get();
        click(empty, "goBack");
        // With nothing saved, goBack just finishes without setting ADD_CODE.
        assertTrue("back with nothing saved closes", empty.isFinishing());

        // The activity is passed both as the context and as the dialog's third argument.
        new ViewOfAddDeviceDialog(a, R.style.dialog, a).show();
        assertNotNull("dialog shows its list", dialog().findViewById(R.id.add_dialog_list));
    }

    /** A camera that gives no parameters: the menu's ways out refuse, the test mail fails. */
    @Test
    public void unreachableCameraRefused() {
        phone();
        ViewOfSettingMenu m = open(ViewOfSettingMenu.class, dev(OFF, 1), null).get();
        click(m, "goSettingVideo");
        // The video refusal compares a literal string, while the alarm and Wi-Fi refusals use the
        // resource message.
        assertEquals("获取参数失败", ShadowToast.getTextOfLatestToast());
        String failed = app.getString(R.string.Parameter_Get_Param_Failed_Message);
        // Toasts are reset between clicks so each check sees the toast from its own click, not one
        // left from before.
        ShadowToast.reset();
        click(m, "goSettingAlarm");
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(m, "goSettingWifi");
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        m.findViewById(R.id.setting_info_restore_btn).performClick();
        dialog().findViewById(R.id.restore_btn).performClick();
        // A restore the camera does not answer gives the app_failed toast instead of the success
        // one.
        assertEquals("restore fails", app.getString(R.string.app_failed), ShadowToast.getTextOfLatestToast());
        assertNull("nothing opened", shadowOf(m).getNextStartedActivity());

        ViewOfSettingEmail e = open(ViewOfSettingEmail.class, dev(OFF, 2), "").get();
        click(e, "sendTestMail");
        assertEquals(app.getString(R.string.EmailConfig_checkEmailFailed), ShadowToast.getTextOfLatestToast());
    }

    /** WAN cameras get the video parameters by id. */
    @Test
    public void wanVideoSentById() {
        phone();
        String v = sys(203, WAN);
        ActivityController<ViewOfSettingVideo> c = open(ViewOfSettingVideo.class, dev(WAN, 2), v);
        IntentForResult fr = forResult(c.get(), "goframe");
        // Result 4 gives rate "5", the same index-plus-one rule as the LAN case, sent for the WAN
        // camera.
        shadowOf(c.get()).receiveResult(fr.intent, 2, new Intent().putExtra("result", 4));
        c.pause().stop().destroy();
        assertEquals("WAN camera's rate", "5", val(sys(203, WAN), "rate"));
    }

    // ---- helpers ----

    private String sys(int code, String id) {
        // Returns the camera's current key=value string for a code and device, as the service
        // reports it now.
        return ons.getLanSysInfo(code, id);
    }

    private static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static Dialog dialog() {
        // Returns the most recently created dialog, which may already be dismissed or left over
        // from an earlier step.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Throws ClassCastException if the view is not an EditText.
     */
    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    private static DevInfo dev(String id, int netType) {
        // The name equals the id and status is 1. Only LAN gets hkid 1, so found.getHkid() in
        // lanCameraList expects 1.
        DevInfo d = new DevInfo();
        d.setDevId(id);
        d.setName(id);
        d.setNetType(netType);
        d.setHkid(id.equals(LAN) ? 1 : 0);
        d.setStatus(1);
        return d;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> c, DevInfo d, String info) {
        Intent i = new Intent(app, c);
        // Extras are added only when given, so null means the screen sees no such extra. An empty
        // string is still passed.
        if (d != null) i.putExtra("devInfo", d);
        if (info != null) i.putExtra("info", info);
        // setup() runs the activity through create, start and resume and makes it visible, so its
        // views and listeners are ready.
        return Robolectric.buildActivity(c, i).setup();
    }

    /** Clicks the view whose android:onClick names the method. */
    private static void click(Activity a, String method) {
        // The search starts at the decor view, so views anywhere in the window's tree are found.
        View v = find(a.getWindow().getDecorView(), method);
        assertNotNull("a view calls " + method, v);
        v.performClick();
    }

    private static View find(View v, String method) {
        // Listeners made from android:onClick keep the handler name in a private mMethodName
        // field. Other listeners lack it, and the reflection failure is ignored.
        View.OnClickListener l = shadowOf(v).getOnClickListener();
        if (l != null) {
            try {
                Field f = l.getClass().getDeclaredField("mMethodName");
                f.setAccessible(true);
                if (method.equals(f.get(l))) return v;
            } catch (ReflectiveOperationException e) {
                // a listener set in code
            }
        }
        // Depth-first and pre-order: a view is checked before its children, and the first match
        // wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), method);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static Intent started(Activity a, String method, Class<?> screen) {
        click(a, method);
        Intent i = shadowOf(a).getNextStartedActivity();
        // A null intent makes the expected and actual names differ, so the assert fails with the
        // method name as its message.
        assertEquals(method, screen.getName(), i == null ? null : i.getComponent().getClassName());
        return i;
    }

    private static IntentForResult forResult(Activity a, String method) {
        click(a, method);
        // The same launch is also popped off the plain started-activity queue, so a later
        // getNextStartedActivity in the test does not return it again.
        shadowOf(a).getNextStartedActivity();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(method + " opens a screen for result", r);
        return r;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int position, int id) {
        // The row is built straight from the adapter with no recycled view, so it works even when
        // the list has not been laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int bg(View v) {
        // Gives the resource id the background drawable was inflated from, which is compared with
        // onOff().
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static int onOff(boolean on) {
        return on ? R.drawable.swich_on : R.drawable.swich_off;
    }

    /** The value of key in a camera's "key=value;..." string. */
    private static String val(String s, String key) {
        // The first item starting with key and "=" wins. For "sid=Home;satype=WPA" and key
        // "satype" the result is "WPA". An absent key gives null.
        for (String item : s.split(";")) {
            if (item.startsWith(key + "=")) return item.substring(key.length() + 1);
        }
        return null;
    }
}
