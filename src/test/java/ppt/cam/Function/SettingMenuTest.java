/*
 * Checks the camera settings screens under Robolectric. Each test gets a new phone from Host.phone
 * and the OnlineService for it, stores a DevInfo and starts a screen with the intent its caller
 * would send. It then clicks views by their id or shown text and compares the screen, and what the
 * camera reports through getLanSysInfo, with the expected values. Results between screens are
 * handed on by hand with receiveResult, because Robolectric records started activities but does
 * not run them. Waits on camera replies go through Host.waitFor polls.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ppt.Studio.Core.Global;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DataBaseOfDev;
import ppt.cam.Data.DataBaseOfThumbnail;
import ppt.cam.Data.DevInfo;
import ppt.cam.Data.SdFileInfo;
import ppt.cam.Host;
import ppt.cam.UI.xSdFileListAdapter;
import x.ppt.cam.R;

/**
 * Jobs 17, 18, 19, 22, 23 and 24: the camera settings screens, started as their callers start them
 * and read back from the camera through the app's own OnlineService.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingMenuTest {
    /**
     * The two camera ids used throughout. OFFCAM03 appears inline as the camera whose status reads
     * offline.
     */
    private static final String LAN = "LANCAM01", WAN = "WANCAM02";
    private Application app;
    private OnlineService ons;

    /**
     * Runs before each test, so every test starts from a new phone and the service fetched for it.
     */
    @Before
    public void setUp() {
        app = Host.phone();
        ons = OnlineService.getInstance(app);
    }

    @Test
    public void menuRenamesSwitchesLedAndAlarmRestoresAndOpensWifi() {
        // Factory values are read before any click so the restore step can be compared with them.
        // 211 and 205 are the replies whose led and sens keys the asserts read.
        String led0 = ons.getLanSysInfo(211, LAN), sens0 = ons.getLanSysInfo(205, LAN);
        ViewOfSettingMenu_ menu = start(ViewOfSettingMenu_.class, lan());
        View led = menu.findViewById(R.id.setting_led_switch), alarm = menu.findViewById(R.id.setting_alarmsens_switch);
        assertEquals("alarm switch shows the camera's sens 3", R.drawable.swich_on, bg(alarm));
        // Three clicks are expected to give led 0, 1, 0, so the camera starts at 1 and the switch
        // toggles. The switch image must follow each value.
        for (String want : new String[] {"0", "1", "0"}) {
            led.performClick();
            assertEquals("camera's led after the LED switch", want, param(211, LAN, "led"));
            assertEquals("LED switch image", want.equals("1") ? R.drawable.swich_on : R.drawable.swich_off, bg(led));
        }
        // The alarm switch moves sens between 0 and the camera's starting 3, so turning it on
        // again restores 3 rather than a fixed level.
        for (String want : new String[] {"0", "3", "0"}) {
            alarm.performClick();
            assertEquals("camera's sens after the alarm switch", want, param(205, LAN, "sens"));
        }
        menu.findViewById(R.id.setting_info_restore_btn).performClick();
        // The restore button only opens a dialog. The dialog's own button sends the reset, after
        // which led and sens must equal the values read at the start.
        ShadowDialog.getLatestDialog().findViewById(R.id.restore_btn).performClick();
        assertEquals("led back to factory", led0, ons.getLanSysInfo(211, LAN));
        assertEquals("sens back to factory", sens0, ons.getLanSysInfo(205, LAN));
        assertEquals(app.getString(R.string.DeviceConfig_SaveSuccTitle), ShadowToast.getTextOfLatestToast());

        // Wi-Fi is opened with a plain start, not for a result, and carries the raw 204 reply as
        // its info extra.
        click(menu, R.string.RootConfig_Wifi_title);
        Intent wifi = shadowOf(menu).getNextStartedActivity();
        assertEquals(ViewOfSettingWifi_.class.getName(), wifi.getComponent().getClassName());
        assertEquals("Wi-Fi screen gets the camera's 204", ons.getLanSysInfo(204, LAN), wifi.getStringExtra("info"));

        ((EditText) menu.findViewById(R.id.setting_device_edit)).setText("Porch");
        click(menu, R.string.app_back);
        assertTrue("menu closes on back", menu.isFinishing());
        assertEquals(ViewOfSettingMenu_.UPDATE_CODE, shadowOf(menu).getResultCode());
        assertEquals("result carries the name", "Porch", resultDev(menu).getName());
        assertEquals("name stored", "Porch", new DataBaseOfDev(app).GetDevList().get(0).getName());
    }

    @Test
    public void passwordIsSetOnCameraConfirmedReturnedAndKeptByMenu() {
        login();
        ViewOfSettingMenu_ menu = start(ViewOfSettingMenu_.class, lan());
        click(menu, R.string.RootConfig_Password_title);
        IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(ViewOfSettingMenu_.UPDATE_CODE, asked.requestCode);
        ViewOfSettingPwd pwd = start(ViewOfSettingPwd.class, asked.intent);
        save(pwd, "12345678", "newpass9", "newpass9");
        // Saving does not finish the screen at once. It ends only after the camera's status reply,
        // so the test polls instead of asserting right away.
        Host.waitFor("the status reply to confirm the password", pwd::isFinishing);
        assertEquals("camera's password", "newpass9", param(210, LAN, "pwd"));
        assertEquals(app.getString(R.string.app_success), ShadowToast.getTextOfLatestToast());
        ShadowActivity done = shadowOf(pwd);
        assertEquals(ViewOfSettingPwd.UPDATE_CODE, done.getResultCode());
        assertEquals("returned password", "newpass9", resultDev(pwd).getPassword());

        // The password screen's result is fed to the menu by hand. Only then does back both return
        // the new password and store it for LAN.
        shadowOf(menu).receiveResult(asked.intent, done.getResultCode(), done.getResultIntent());
        click(menu, R.string.app_back);
        assertEquals("menu hands on the new password", "newpass9", resultDev(menu).getPassword());
        assertEquals("menu stores the new password", "newpass9", new DataBaseOfDev(app).getPassWord(LAN));
    }

    @Test
    public void passwordMismatchWrongOldAndShortOnlyToast() {
        ViewOfSettingPwd pwd = start(ViewOfSettingPwd.class, lan());
        // Each case breaks one rule: the confirmation differs, the old password is wrong, or the
        // new one has four characters. The toasts array lists the text expected for each case in
        // turn.
        String[][] cases = {{"12345678", "newpass9", "newpass8"}, {"wrongold", "newpass9", "newpass9"}, {"12345678", "abcd", "abcd"}};
        int[] toasts = {R.string.ChangeAccessPassword_notMatch, R.string.ChangeAccessPassword_oldPasswordError,
                R.string.ChangeAccessPassword_tooShort};
        for (int i = 0; i < cases.length; i++) {
            save(pwd, cases[i][0], cases[i][1], cases[i][2]);
            // A count that rises by one per case shows that each bad save gives exactly one toast.
            assertEquals("one toast for case " + i, i + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        assertEquals("nothing sent to the camera", "12345678", param(210, LAN, "pwd"));
        assertNull("no waiting dialog", ShadowDialog.getLatestDialog());
        assertTrue("screen stays", !pwd.isFinishing());
        // A valid save opens the waiting dialog and keeps it until the camera answers.
        save(pwd, "12345678", "newpass9", "newpass9");
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue("waiting for the camera", waiting.isShowing());
        // Calls the screen's camera callback directly with the reply the test treats as a refusal.
        // No camera traffic is involved.
        pwd.OnCallbackFunForComData(115, 0, 0, ""); // the camera refuses
        assertTrue("a refusal closes the waiting dialog", !waiting.isShowing());
        assertEquals(app.getString(R.string.app_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdRecordingsPageByFifteenAndPlayWithSnapshotRecordAndListen() throws Exception {
        ViewOfSettingMenu_ menu = start(ViewOfSettingMenu_.class, lan());
        click(menu, R.string.RootConfig_SDQuery_title);
        ActivityController<ViewOfSettingSdfile> sc = Robolectric.buildActivity(ViewOfSettingSdfile.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        ViewOfSettingSdfile sd = sc.get();
        ListView list = sd.getListView();
        // Page one holds 15 rows. Row 14 is the last of them, the fifteenth recording, named
        // LANCAM01-15.hkv.
        Host.waitFor("the first page", () -> list.getCount() == 15);
        list.performItemClick(list.getAdapter().getView(14, null, list), 14, 0);
        Intent play = shadowOf(sd).getNextStartedActivity();
        assertEquals(ViewOfRecordPlay.class.getName(), play.getComponent().getClassName());
        assertEquals("LANCAM01-15.hkv", ((SdFileInfo) play.getSerializableExtra("sdFileInfo")).getFileName());
        assertEquals(LAN, ((DevInfo) play.getSerializableExtra("devInfo")).getDevId());
        // The list is paused while the player covers it, and resumed later so that its paging can
        // go on.
        sc.pause();
        ActivityController<ViewOfRecordPlay> c = Robolectric.buildActivity(ViewOfRecordPlay.class, play).setup();
        ViewOfRecordPlay p = c.get();
        TextView resolution = p.findViewById(R.id.video_top_resolution_text);
        Host.waitFor("the first frame", () -> resolution.getText().length() > 0);
        // The resolution text stays empty until a frame has been decoded. The frames here are 640
        // by 480.
        assertEquals("640X480", resolution.getText().toString());

        click(p, "Snap");
        // The snapshot reports success through a toast with this literal text, not a string
        // resource. The PNG under Global.root must have the frames' width.
        Host.waitFor("the snapshot", () -> "成功".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap png = BitmapFactory.decodeFile(files(".png")[0].getPath());
        assertEquals("snapshot width", 640, png.getWidth());

        click(p, "Record");
        // The bound is 232 + 2 * 614408 = 1229048 bytes, so the file must have grown past that
        // while still open before Record is pressed again.
        Host.waitFor("two recorded frames", () -> files(".avi").length == 1 && files(".avi")[0].length() > 232 + 2 * 614408);
        click(p, "Record");
        try (RandomAccessFile avi = new RandomAccessFile(files(".avi")[0], "r")) {
            byte[] riff = new byte[4];
            avi.readFully(riff);
            assertEquals("RIFF", new String(riff, "US-ASCII"));
            // RandomAccessFile reads big-endian and RIFF stores little-endian, hence reverseBytes
            // on the count at offset 48. It must be at least 2 once the file is closed.
            avi.seek(48);
            assertTrue("frame count in the closed AVI", Integer.reverseBytes(avi.readInt()) >= 2);
        }

        AtomicInteger heard = new AtomicInteger();
        // Counts bytes written to any AudioTrack, so a positive count after listen is pressed
        // shows that sound reached playback.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.addAndGet(data.length));
        View listen = p.findViewById(R.id.video_listen_btn);
        listen.performClick();
        Host.waitFor("sound at the AudioTrack", () -> heard.get() > 0);
        listen.performClick();
        // A second recording is started and then left by back without pressing Record. This checks
        // that leaving the player closes the AVI and writes its frame count.
        files(".avi")[0].delete();
        click(p, "Record");
        Host.waitFor("a recorded frame", () -> files(".avi").length == 1 && files(".avi")[0].length() > 232 + 614408);
        p.onBackPressed();
        // The player is paused before the list resumes, as when a screen returns to the one below
        // it, and destroyed last. The AVI check follows the destroy.
        c.pause();
        sc.resume();
        c.stop().destroy();
        try (RandomAccessFile avi = new RandomAccessFile(files(".avi")[0], "r")) {
            avi.seek(48);
            assertTrue("leaving closes the AVI", Integer.reverseBytes(avi.readInt()) >= 1);
        }
        // back on the list, more pages: LANCAM01 has 16 + hash % 30 = 33 recordings: pages of 15, 15 and 3
        for (int want : new int[] {30, 33}) {
            int total = list.getCount();
            // Reports the last six of total rows as visible, then the idle state 0. The loop
            // expects 30 rows, then 33.
            sd.onScroll(list, total - 6, 6, total);
            sd.onScrollStateChanged(list, 0);
            Host.waitFor(want + " rows", () -> list.getCount() == want);
        }
        View row = list.getAdapter().getView(32, null, list);
        // Row 32 is the thirty-third recording. Its name is shown without the .hkv extension, and
        // its size as a whole number of MB.
        assertEquals("name without extension", "LANCAM01-33", ((TextView) row.findViewById(R.id.filename)).getText().toString());
        assertTrue("size in MB", ((TextView) row.findViewById(R.id.filesize)).getText().toString().matches("\\d+MB"));
        SdFileInfo bare = new SdFileInfo();
        bare.setFileName("LANCAM01-34");
        bare.setFileSize("1");
        // A hand-built entry with no dot checks that such a name is shown whole.
        View bareRow = new xSdFileListAdapter(sd, Arrays.asList(bare)).getView(0, null, list);
        assertEquals("a name without a dot", "LANCAM01-34", ((TextView) bareRow.findViewById(R.id.filename)).getText().toString());
    }

    @Test
    public void alarmSettingsAreSentOnBackAndHandedToMenu() {
        ViewOfSettingMenu_ menu = start(ViewOfSettingMenu_.class, lan());
        View menuSwitch = menu.findViewById(R.id.setting_alarmsens_switch);
        menuSwitch.performClick(); // the camera's sens 3 -> 0
        ((View) menuSwitch.getParent()).performClick();
        // Clicking the switch's row opens the alarm screen for a result, with the raw 205 reply as
        // sensData.
        IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals("sensData is the camera's 205", ons.getLanSysInfo(205, LAN), asked.intent.getStringExtra("sensData"));
        ViewOfSettingAlarm alarm = start(ViewOfSettingAlarm.class, asked.intent);
        View motion = alarm.findViewById(R.id.setting_alarm_mition_img), sdCard = alarm.findViewById(R.id.setting_alarm_sdcard_img);
        TextView sens = alarm.findViewById(R.id.setting_alarm_sens_text);
        assertEquals("SD alarm shows the camera's move 1", R.drawable.swich_on, bg(sdCard));
        String[] levels = {app.getString(R.string.AlarmConfig_Low), app.getString(R.string.AlarmConfig_Normal),
                app.getString(R.string.AlarmConfig_Good)};
        // The first motion click turns it on at the lowest of the three levels. The second turns
        // it off and empties the level text.
        motion.performClick();
        assertEquals("motion on at the lowest level", levels[0], sens.getText().toString());
        motion.performClick();
        assertEquals("motion off", "", sens.getText().toString());
        assertEquals(R.drawable.swich_off, bg(motion));

        ((View) sens.getParent()).performClick();
        IntentForResult select = shadowOf(alarm).getNextStartedActivityForResult();
        assertEquals(ViewOfSettingSelect.class.getName(), select.intent.getComponent().getClassName());
        assertArrayEquals(levels, select.intent.getStringArrayExtra("info"));
        // The select screen's answer is given by hand as row 1, the middle level, which also turns
        // motion back on.
        shadowOf(alarm).receiveResult(select.intent, 1, new Intent().putExtra("result", 1));
        assertEquals("picked level", levels[1], sens.getText().toString());
        assertEquals(R.drawable.swich_on, bg(motion));
        // The SD alarm goes from the camera's move 1 to off.
        sdCard.performClick();

        // Nothing reaches the camera before back. Back then sends sens 2 for picked row 1, and
        // move 0, and returns 2 in the result.
        click(alarm, R.string.app_back);
        assertEquals("camera's sens", "2", param(205, LAN, "sens"));
        assertEquals("camera's SD alarm", "0", param(202, LAN, "move"));
        ShadowActivity done = shadowOf(alarm);
        assertEquals(ViewOfSettingAlarm.alarm_CODE, done.getResultCode());
        assertEquals(2, done.getResultIntent().getIntExtra("result", -1));
        // Handing 2 back turns the menu's alarm switch, which was set off earlier, back on.
        shadowOf(menu).receiveResult(asked.intent, done.getResultCode(), done.getResultIntent());
        assertEquals("menu's alarm switch follows", R.drawable.swich_on, bg(menuSwitch));
    }

    @Test
    public void selectMarksCurrentValueAndReturnsTappedRow() {
        String[] levels = {"Low", "Medium", "High"};
        // The name extra gives the current value. Its match in info, Medium at row 1, is the row
        // first marked.
        ViewOfSettingSelect s = Robolectric.buildActivity(ViewOfSettingSelect.class, new Intent().putExtra("function", "sens")
                .putExtra("info", levels).putExtra("name", levels[1])).setup().get();
        ListView list = s.findViewById(R.id.setting_select_list);
        assertMarked(list, 1);
        // A tap moves the mark to row 2. The back key then returns sens_CODE with that row.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertMarked(list, 2);
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue("back key closes", s.isFinishing());
        assertEquals(ViewOfSettingSelect.sens_CODE, shadowOf(s).getResultCode());
        assertEquals("tapped row", 2, shadowOf(s).getResultIntent().getIntExtra("result", -1));

        ViewOfSettingSelect f = Robolectric.buildActivity(ViewOfSettingSelect.class, new Intent().putExtra("function", "frame")
                .putExtra("info", new String[] {"10", "15"}).putExtra("name", "15")).setup().get();
        click(f, R.string.app_back);
        assertEquals("frame's code", ViewOfSettingSelect.frame_CODE, shadowOf(f).getResultCode());
        assertEquals("nothing tapped: the first row", 0, shadowOf(f).getResultIntent().getIntExtra("result", -1));
    }

    @Test
    public void devicePageShowsReconnectsChecksPasswordAndOpensMenu() {
        login();
        // The record is stored with status 1, which the page shows as online, and with a password
        // the camera does not accept.
        DevInfo wan = dev(WAN, "oldpass1", 2, 0, 1); // the stored password is stale: the camera has secret22
        // A 64-wide thumbnail is stored first, so the check shows the page uses the stored image.
        new DataBaseOfThumbnail(app).Set(WAN, Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565));
        ViewOfSetting page = start(ViewOfSetting.class, wan);
        assertEquals(WAN, text(page, R.id.setting_device_name_text));
        assertEquals(WAN, text(page, R.id.setting_device_id_text));
        EditText pwdEdit = page.findViewById(R.id.setting_device_pwd_edit);
        assertEquals("password from DataBaseOfDev", "oldpass1", pwdEdit.getText().toString());
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) page.findViewById(R.id.setting_device_thumbnail)).getDrawable();
        assertEquals("stored thumbnail shown", 64, thumb.getBitmap().getWidth());
        String online = app.getString(R.string.DeviceList_state_Online);
        assertEquals(online, text(page, R.id.setting_device_status_text));

        // Reconnect shows the getting text at once, and the camera's status reply sets it back to
        // online.
        click(page, R.string.RootConfig_ReConnect);
        assertEquals(app.getString(R.string.DeviceList_state_Getting), text(page, R.id.setting_device_status_text));
        Host.waitFor("the status reply", () -> online.equals(text(page, R.id.setting_device_status_text)));
        click(page, R.string.RootConfig_ParamSetting);
        // With the stale password, ParamSetting opens nothing and only shows a failure toast.
        assertNull("stale password: no menu", shadowOf(page).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.RootConfig_Operation_Failed_Message), ShadowToast.getTextOfLatestToast());

        // Tapping the password field opens a dialog. Its button copies the entered password into
        // the field, and with secret22 the same click opens ViewOfSettingMenu for a result.
        pwdEdit.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.updatepwd_edit)).setText("secret22");
        d.findViewById(R.id.updatepwd_btn).performClick();
        assertEquals("dialog's password in the field", "secret22", pwdEdit.getText().toString());
        click(page, R.string.RootConfig_ParamSetting);
        IntentForResult menu = shadowOf(page).getNextStartedActivityForResult();
        assertNotNull("menu opens with the right password", menu);
        assertEquals(ViewOfSettingMenu.class.getName(), menu.intent.getComponent().getClassName());
        assertEquals("secret22", ((DevInfo) menu.intent.getSerializableExtra("devInfo")).getPassword());

        ((EditText) page.findViewById(R.id.setting_device_name_edit)).setText("Gate");
        // Back stores both the edited name and the password into the single stored row.
        click(page, R.string.app_back);
        DevInfo stored = new DataBaseOfDev(app).GetDevList().get(0);
        assertEquals("name stored on back", "Gate", stored.getName());
        assertEquals("password stored on back", "secret22", stored.getPassword());
    }

    @Test
    public void devicePageReconnectsOfflineCameraInsteadOfOpeningMenu() throws Exception {
        login();
        // Stored with status 2, which the page shows as offline from the start.
        ViewOfSetting page = start(ViewOfSetting.class, dev("OFFCAM03", "12345678", 2, 0, 2));
        String offline = app.getString(R.string.DeviceList_state_Offline), getting = app.getString(R.string.DeviceList_state_Getting);
        assertEquals(offline, text(page, R.id.setting_device_status_text));
        // For an offline camera, ParamSetting reconnects instead of opening the menu, and the
        // status reads getting until a reply comes.
        click(page, R.string.RootConfig_ParamSetting);
        assertNull("offline: no menu", shadowOf(page).getNextStartedActivityForResult());
        assertEquals("offline: reconnecting", getting, text(page, R.id.setting_device_status_text));
        Host.waitFor("the status reply", () -> !getting.equals(text(page, R.id.setting_device_status_text)));
        assertEquals("status=0 reads offline", offline, text(page, R.id.setting_device_status_text));
        Global.isLogin = false; // a second try that gets no status reply: the 15 s timeout ends it
        click(page, R.string.RootConfig_ReConnect);
        // The fixed 8 s sleep comes before polling, so less of the 15 s timeout is left for
        // waitFor.
        Thread.sleep(8000);
        Host.waitFor("the timeout", () -> offline.equals(text(page, R.id.setting_device_status_text)));

        login();
        // Logs in again because isLogin was cleared. The first click on this camera, stored
        // offline but answering, reconnects, and only the second opens the menu.
        ViewOfSetting wan = start(ViewOfSetting.class, dev(WAN, "secret22", 2, 0, 2)); // stored offline, online now
        click(wan, R.string.RootConfig_ParamSetting);
        Host.waitFor("the status reply", () -> !getting.equals(text(wan, R.id.setting_device_status_text)));
        click(wan, R.string.RootConfig_ParamSetting);
        assertNotNull("online now: the menu opens", shadowOf(wan).getNextStartedActivityForResult());
    }

    @Test
    public void menuDrivesWanCameraAndRefusesWhatCannotBeRead() {
        // Led and sens writes reach a WAN camera as they do a LAN one. The Wi-Fi row, though,
        // gives a read-failure toast and no screen.
        ViewOfSettingMenu_ menu = start(ViewOfSettingMenu_.class, dev(WAN, "secret22", 2, 0, 1));
        menu.findViewById(R.id.setting_led_switch).performClick();
        assertEquals("WAN camera's led", "0", param(211, WAN, "led"));
        menu.findViewById(R.id.setting_alarmsens_switch).performClick();
        assertEquals("WAN camera's sens 1 -> 0", "0", param(205, WAN, "sens"));
        String failed = app.getString(R.string.Parameter_Get_Param_Failed_Message);
        click(menu, R.string.RootConfig_Wifi_title);
        assertNull("no Wi-Fi screen for a WAN camera", shadowOf(menu).getNextStartedActivity());
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // Clears earlier toasts so the next failure toast is known to come from the offline menu.
        ShadowToast.reset();
        ViewOfSettingMenu_ off = start(ViewOfSettingMenu_.class, dev("OFFCAM03", "12345678", 2, 0, 2));
        ((View) off.findViewById(R.id.setting_alarmsens_switch).getParent()).performClick();
        // Tapping the alarm row of an offline camera opens no alarm screen and shows the same
        // read-failure toast.
        assertNull("offline camera's 205 reads 0: no alarm screen", shadowOf(off).getNextStartedActivityForResult());
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        off.findViewById(R.id.setting_info_restore_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.restore_btn).performClick();
        assertEquals("offline camera: restore fails", app.getString(R.string.app_failed), ShadowToast.getTextOfLatestToast());
    }

    /** LANCAM01 as the device list hands it on after discovery, stored with its password. */
    private DevInfo lan() {
        return dev(LAN, "12345678", 1, 1, 1);
    }

    /**
     * Stores the record before returning it, so screens that look the device up in DataBaseOfDev
     * find it. Video and audio types are fixed as H264 and G711.
     */
    private DevInfo dev(String id, String pwd, int netType, int hkid, int status) {
        DevInfo d = new DevInfo();
        d.setDevId(id);
        d.setName(id);
        d.setPassword(pwd);
        d.setNetType(netType);
        d.setHkid(hkid);
        d.setStatus(status);
        d.setVideotype("H264");
        d.setAudioType("G711");
        new DataBaseOfDev(app).insert(d);
        return d;
    }

    private static <T extends Activity> T start(Class<T> screen, DevInfo d) {
        // Passes the device under the devInfo key, the extra the screens read.
        return start(screen, new Intent().putExtra("devInfo", d));
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start, resume and visible, so its views exist on
        // return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void login() {
        // Logs the service in with Global's credentials and marks the app logged in. One test
        // clears isLogin again to cut off status replies.
        ons.login(Global.Name, Global.Password, Global.Host);
        Global.isLogin = true;
    }

    private String param(int code, String id, String key) {
        // The reply is split on semicolons into key=value entries, and the first entry starting
        // with key= wins. For example, "a=1;led=0" with key led gives "0". A missing key gives
        // null.
        for (String e : ons.getLanSysInfo(code, id).split(";")) if (e.startsWith(key + "=")) return e.substring(key.length() + 1);
        return null;
    }

    private static void save(ViewOfSettingPwd pwd, String old, String neu, String confirm) {
        ((EditText) pwd.findViewById(R.id.setting_pwd_old_edit)).setText(old);
        ((EditText) pwd.findViewById(R.id.setting_pwd_new_edit)).setText(neu);
        ((EditText) pwd.findViewById(R.id.setting_pwd_confirm_edit)).setText(confirm);
        // Fills the old, new and confirm fields and then presses the confirm button by its text.
        click(pwd, R.string.ChangeAccessPassword_Confirm);
    }

    private static DevInfo resultDev(Activity a) {
        // Reads the DevInfo a screen put in its result intent.
        return (DevInfo) shadowOf(a).getResultIntent().getSerializableExtra("devInfo");
    }

    private static int bg(View v) {
        // Compares switches by the drawable resource their background was created from, not by the
        // drawable objects.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static File[] files(String ext) {
        // listFiles gives null when Global.root is missing or not a directory, so an empty array
        // keeps the callers' length checks working.
        File[] found = new File(Global.root).listFiles((dir, name) -> name.endsWith(ext));
        return found == null ? new File[0] : found;
    }

    private static void assertMarked(ListView list, int row) {
        for (int i = 0; i < list.getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            // The mark must be visible on the given row and GONE, not just hidden, on every other
            // row.
            assertEquals("mark on row " + i, i == row ? View.VISIBLE : View.GONE, item.findViewById(R.id.item_img).getVisibility());
        }
    }

    private static void click(Activity a, int text) {
        click(a, a.getString(text));
    }

    /** Clicks the view showing that text, as a finger would: its android:onClick runs. */
    private static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        // performClick returns true only when a click listener ran, so a view that merely shows
        // the text fails here.
        assertTrue(text + " is not clickable", v.performClick());
    }

    private static View find(View v, String text) {
        // Searches depth-first in child order and returns the first TextView, Buttons included,
        // whose text equals the given one.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
