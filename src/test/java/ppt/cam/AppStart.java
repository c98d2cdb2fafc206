/*
 * Drives the app under Robolectric from its launcher intent through the splash screen, the main
 * tab screen and the camera tab's list, printing what each shows rather than asserting it. Two
 * cameras are stored in DataBaseOfDev before launch. Each next screen is built by hand from the
 * intent the previous one started or, for the tab, from the TabHost spec. The run ends once the
 * list holds three rows and no row still shows the getting status.
 */
package ppt.cam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ppt.cam.Data.DataBaseOfDev;
import ppt.cam.Data.DevInfo;
import ppt.cam.Main.DevListView;
import ppt.cam.Main.MainActivity;
import ppt.cam.Main.StartupView;
import x.ppt.cam.R;

/**
 * Starts the app as a phone would and prints what its screens show: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Application app = Host.phone();
        // the phone's owner added the cloud cameras of the roster earlier; LAN ones are found
        DataBaseOfDev stored = new DataBaseOfDev(app);
        // Each pair is an id and a password. The id also serves as the display name.
        for (String[] camera : new String[][] {{"WANCAM02", "secret22"}, {"OFFCAM03", "12345678"}}) {
            DevInfo info = new DevInfo();
            info.setDevId(camera[0]);
            info.setName(camera[0]);
            info.setPassword(camera[1]);
            stored.insert(info);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("x.ppt.cam");
        StartupView splash = Robolectric.buildActivity(StartupView.class, launch).setup().get();
        System.out.println("== " + launch.getComponent().getShortClassName() + ": the splash");
        Intent[] next = new Intent[1];
        // Robolectric records a started activity without launching it. The one-slot array lets the
        // lambda keep the intent it polled for, so the next screen can be built from it.
        Host.waitFor("the splash to end", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // getNextStartedService gives null when no service was started, and this line would then
        // throw rather than print.
        System.out.println("== MainActivity, service started: " + shadowOf(app).getNextStartedService().getComponent().getShortClassName());
        TabHost tabHost = main.getTabHost();
        TabWidget tabs = tabHost.getTabWidget();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            System.out.println("tab " + i + ": " + ((TextView) tabs.getChildAt(i).findViewById(R.id.tv_tab)).getText());
        }

        String camera = app.getString(R.string.TabbarItem_Title_Camera);
        Intent tab = shadowOf(shadowOf(tabHost).getSpecByTag(camera)).getContentAsIntent();
        DevListView list = Robolectric.buildActivity(DevListView.class, tab).setup().get();
        ListView rows = list.findViewById(R.id.local_list);
        String getting = app.getString(R.string.DeviceList_state_Getting);
        // The condition stays false while any row shows the getting text. It holds only when every
        // status has settled and exactly three rows are present.
        Host.waitFor("discovery, login and status", () -> {
            for (int i = 0; i < rows.getCount(); i++) if (text(rows, i, R.id.local_list_status).equals(getting)) return false;
            return rows.getCount() == 3;
        });
        System.out.println("== " + camera + " tab (DevListView): " + rows.getCount() + " cameras");
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println(text(rows, i, R.id.local_list_name) + "  id " + text(rows, i, R.id.local_list_id) + "  "
                    + text(rows, i, R.id.local_list_status));
        }
    }

    private static String text(ListView rows, int position, int id) {
        // Builds a fresh row from the adapter instead of reading the ListView's children, so it
        // also works for rows the list has not laid out.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
