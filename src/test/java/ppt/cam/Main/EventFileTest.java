/*
 * Robolectric tests of alarm pushes, connectivity changes, the event list, the event tabs, the
 * file list and the about screen. An alarm is sent as an "alarm.action.broadcast" with a message
 * extra; the receiver stores an EventInfo in DataBaseOfEvent and posts a notification. The time
 * gates are tested by moving Global.pushTime and Global.loginTime back, because the app reads the
 * real clock. Unlike Host.waitFor, the helpers here advance the main looper's clock by one second
 * instead of polling. Host.phone gives each test a fresh session and an empty Global.root.
 */
package ppt.cam.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ppt.Studio.Core.Global;
import ppt.cam.Data.DataBaseOfEvent;
import ppt.cam.Data.EventInfo;
import ppt.cam.Host;
import x.ppt.cam.R;

/** Alarm push, the event list, the file list and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class EventFileTest {

    @Test
    public void alarmPushStoresEventAndNotifiesOncePerTwoSeconds() {
        Application app = Host.phone();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is the text before the first ';', "Door", and the stored message is "Alarm"
        // whatever follows.
        push(app, "Door;LANCAM01;motion");
        List<EventInfo> events = new DataBaseOfEvent(app).GetEventList();
        assertEquals("one event stored", 1, events.size());
        assertEquals("title is the text before ';'", "Door", events.get(0).getTitle());
        assertEquals("stored message", "Alarm", events.get(0).getMessage());
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals("one notification", 1, shown.size());
        assertEquals("notification title", "Door", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("notification opens the main screen", MainActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // This push arrives within 2 s of Global.pushTime, so it is neither stored nor notified.
        push(app, "Again;LANCAM01");
        assertEquals("a second alarm at once is dropped", 1, new DataBaseOfEvent(app).GetEventList().size());
        assertEquals("no second notification at once", 1, shadowOf(nm).getAllNotifications().size());

        // System.currentTimeMillis is the host's real clock: the last alarm is made 2 s old
        Global.pushTime -= 2000;
        // "Gate" has no ';', so the whole text becomes the title, and the list gives it first
        // because it is newest.
        push(app, "Gate");
        events = new DataBaseOfEvent(app).GetEventList();
        assertEquals("an alarm 2 s later is taken", 2, events.size());
        assertEquals("newest first; a message without ';' is the whole title", "Gate", events.get(0).getTitle());
        assertEquals("second notification", 2, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void pushSwitchedOffAndLostConnection() {
        Application app = Host.phone();
        // The push switch is the "push" boolean in the "pushFlag" preferences; commit() writes it
        // before the broadcast is sent.
        app.getSharedPreferences("pushFlag", Context.MODE_PRIVATE).edit().putBoolean("push", false).commit();
        push(app, "Door;LANCAM01");
        assertTrue("no event with push off", new DataBaseOfEvent(app).GetEventList().isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("no notification with push off", shadowOf(nm).getAllNotifications().isEmpty());

        // wifi is DISCONNECTED on this host; push being off does not matter here
        Global.isLogin = true;
        // The connectivity broadcast reaches the app's receiver, and settle runs it on the main
        // looper.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertFalse("a lost connection clears the login", Global.isLogin);

        // Host.phone set loginTime to 0, so the first broadcast acted; this one is ignored, which
        // shows that the first one moved loginTime forward.
        Global.isLogin = true;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertTrue("a change within 5 s is ignored", Global.isLogin);
        // Moving loginTime back by 5000 ms makes the next change count.
        Global.loginTime -= 5000;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertFalse("a change 5 s later clears the login", Global.isLogin);
    }

    @Test
    public void eventListDeleteOneDeleteAllAndFiles() {
        Application app = Host.phone();
        DataBaseOfEvent db = new DataBaseOfEvent(app);
        // The events are inserted oldest first; the list shows them newest first, so C is row 0.
        db.insert("A", "Alarm", "2024-01-01 10:00:01");
        db.insert("B", "Alarm", "2024-01-01 10:00:02");
        db.insert("C", "Alarm", "2024-01-01 10:00:03");
        ActivityController<EventView> shown = Robolectric.buildActivity(EventView.class).setup();
        EventView screen = shown.get();
        ListView list = screen.findViewById(R.id.event_list);
        assertEquals("rows", 3, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("title", "C", text(row, R.id.alarm_title_text));
        assertEquals("message", "Alarm", text(row, R.id.alarm_info_text));
        assertEquals("time", "2024-01-01 10:00:03", text(row, R.id.alarm_time_text));

        // Row 1 is B, the middle event.
        swipeAndDelete(list, 1);
        assertEquals("B gone from the list", "[C, A]", titles(list));
        List<String> stored = new ArrayList<>();
        for (EventInfo e : db.GetEventList()) stored.add(e.getTitle());
        assertEquals("B gone from the database", "[C, A]", stored.toString());

        // The "Delete all" control is found by its text in the window, not by an id.
        byText(screen.getWindow().getDecorView(), "Delete all").performClick();
        settle();
        assertEquals("list empty", 0, list.getCount());
        assertTrue("database empty", db.GetEventList().isEmpty());

        // The list is reloaded on resume, so an alarm stored while the screen was paused shows up
        // when it comes back.
        shown.pause();
        push(app, "Door;LANCAM01");
        shown.resume();
        assertEquals("an alarm stored while away is listed on return", 1, list.getCount());

        byText(screen.getWindow().getDecorView(), app.getString(R.string.TabbarItem_Title_File)).performClick();
        assertEquals("file button opens FileView", FileView.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eventActivityHasTwoEventTabs() {
        Host.phone();
        EventActivity screen = Robolectric.buildActivity(EventActivity.class).setup().get();
        TabHost tabs = screen.getTabHost();
        assertEquals("two tabs", 2, tabs.getTabWidget().getChildCount());
        // Each string is both the tab's tag and its indicator text, and both tabs show EventView.
        String[] labels = {"事件", "文件"};
        for (int i = 0; i < 2; i++) {
            Intent content = shadowOf(shadowOf(tabs).getSpecByTag(labels[i])).getContentAsIntent();
            assertEquals("tab " + labels[i], EventView.class.getName(), content.getComponent().getClassName());
            assertEquals("indicator " + i, labels[i], text(tabs.getTabWidget().getChildAt(i), R.id.event_tab));
        }
        tabs.setCurrentTab(1);
        // With tab 1 chosen, label 0 is drawn in item_color and label 1 in black_font.
        int[] colors = {R.color.item_color, R.color.black_font};
        for (int i = 0; i < 2; i++) {
            TextView label = tabs.getTabWidget().getChildAt(i).findViewById(R.id.event_tab);
            assertEquals("label " + i + " with tab 1 chosen", screen.getColor(colors[i]), label.getCurrentTextColor());
        }
    }

    @Test
    public void fileListOpensAndDeletesSnapshotsAndRecordings() throws IOException {
        Host.phone();
        File dir = new File(Global.root);
        dir.mkdirs();
        // 1536 bytes is 1.5 × 1024, shown as "1.50K"; 3 × 1048576 bytes is shown as "3.00M". The
        // .txt file is not listed.
        write(new File(dir, "snap.png"), 1536);
        write(new File(dir, "rec.avi"), 3 * 1048576);
        write(new File(dir, "note.txt"), 10);
        List<String> expected = new ArrayList<>();
        File[] listed = dir.listFiles();
        // The expected order is the directory listing reversed, with .txt files dropped.
        for (int i = listed.length - 1; i >= 0; i--) {
            if (!listed[i].getName().endsWith(".txt")) expected.add(listed[i].getName());
        }
        FileView screen = Robolectric.buildActivity(FileView.class).setup().get();
        ListView list = screen.findViewById(R.id.file_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getChildAt(i) works as a position here only because both rows fit on screen and the
            // list starts at position 0.
            names.add(text(list.getChildAt(i), R.id.filename));
        }
        assertEquals(".png and .avi, newest (reverse of the directory) first", expected, names);
        int png = names.indexOf("snap.png");
        int avi = names.indexOf("rec.avi");
        assertEquals("png size", "1.50K", text(list.getChildAt(png), R.id.filesize));
        assertEquals("avi size", "3.00M", text(list.getChildAt(avi), R.id.filesize));

        String[][] opens = {{"snap.png", "image/*"}, {"rec.avi", "video/*"}};
        for (String[] open : opens) {
            View row = list.getChildAt(names.indexOf(open[0]));
            float y = row.getTop() + row.getHeight() / 2f;
            // A down and up at the same point is a tap on that row; settle then lets the click
            // fire after the pressed state.
            touch(list, MotionEvent.ACTION_DOWN, 20, y);
            touch(list, MotionEvent.ACTION_UP, 20, y);
            settle();
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertNotNull("tap on " + open[0] + " opens a viewer", view);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("type for " + open[0], open[1], view.getType());
            assertEquals(Uri.fromFile(new File(dir, open[0])), view.getData());
        }

        // The png row's position is passed because swipeAndDelete turns positions into child
        // indices.
        swipeAndDelete(list, png);
        assertFalse("png deleted from disk", new File(dir, "snap.png").exists());
        assertTrue("avi kept", new File(dir, "rec.avi").exists());
        assertEquals("one row left", 1, list.getCount());
        assertEquals("avi row left", "rec.avi", text(list.getChildAt(0), R.id.filename));
    }

    @Test
    public void aboutScreenShowsItsLayout() {
        Application app = Host.phone();
        AboutView screen = Robolectric.buildActivity(AboutView.class).setup().get();
        View root = screen.getWindow().getDecorView();
        assertNotNull("about title", byText(root, app.getString(R.string.TabbarItem_Title_Info)));
        assertNotNull("app name", byText(root, app.getString(R.string.app_name)));
    }

    /**
     * The broadcast is delivered on the main looper, so settle has to run before the event is
     * stored.
     */
    private static void push(Application app, String message) {
        app.sendBroadcast(new Intent("alarm.action.broadcast").putExtra("message", message));
        settle();
    }

    /** Drags a laid-out row left with the finger, then taps the Delete that shows at its right. */
    private static void swipeAndDelete(ListView list, int position) {
        // The position is turned into a child index, because children exist only for visible rows.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        // The drag starts 10 px from the right edge, moves 60 px left, then goes to x 10; the
        // second tap at the right edge hits the Delete that the swipe uncovered.
        float right = list.getWidth() - 10;
        touch(list, MotionEvent.ACTION_DOWN, right, y);
        touch(list, MotionEvent.ACTION_MOVE, right - 60, y);
        touch(list, MotionEvent.ACTION_MOVE, 10, y);
        touch(list, MotionEvent.ACTION_UP, 10, y);
        settle();
        touch(list, MotionEvent.ACTION_DOWN, right, y);
        touch(list, MotionEvent.ACTION_UP, right, y);
        settle();
    }

    /** Runs the main thread's work, a second of it (a tapped row clicks after its pressed state). */
    private static void settle() {
        // idleFor moves Robolectric's clock forward one second and runs every task that falls due,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same; the event is recycled once it has been
        // dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static String titles(ListView list) {
        List<String> t = new ArrayList<>();
        // The titles are joined as a list string, for example "[C, A]".
        for (int i = 0; i < list.getCount(); i++) t.add(text(list.getChildAt(i), R.id.alarm_title_text));
        return t.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The search is depth-first in child order and returns the first TextView whose whole text
     * matches; contentEquals compares the text's characters.
     */
    private static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void write(File f, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The file is filled with that many zero bytes, so its length is exactly size.
            out.write(new byte[size]);
        }
    }
}
