/*
 * Shows the stored devices in a swipe list, keeps their online status current, and sends taps to
 * the video, settings, add, QR-scan and exit screens. onCreate builds the views, loads rows from
 * DataBaseOfDev, then either logs in through the shared OnlineService or queries each device's
 * status straight away. Replies come back through the IVideoDataCallCack methods and are posted to
 * the UI thread as updateListStutas or updateListView runnables, which merge into devList and
 * redraw. A DelayTimerThread watchdog runs alongside each request and calls processTimeOut if
 * replies stop. devList is the state they all share, and localListAdapter must exist before
 * sortListView is called.
 */
package ppt.cam.Main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ppt.Studio.Core.Global;
import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DataBaseOfDev;
import ppt.cam.Data.DevInfo;
import ppt.cam.Function.ViewOfAddDeviceDetail;
import ppt.cam.Function.ViewOfSettingMenu_;
import ppt.cam.UI.DensityUtil;
import ppt.cam.UI.SwipeMenuListView.SwipeMenu;
import ppt.cam.UI.SwipeMenuListView.SwipeMenuCreator;
import ppt.cam.UI.SwipeMenuListView.SwipeMenuItem;
import ppt.cam.UI.SwipeMenuListView.SwipeMenuListView;
import ppt.cam.UI.SwipeMenuListView.SwipeMenuListView.OnMenuItemClickListener;
import ppt.cam.UI.TerminalGroupComparator;
import ppt.cam.UI.xDeviceListAdapterForLocal;

import x.ppt.cam.R;

import x1.zxing.ui.CaptureActivity;

public class DevListView extends Activity implements IVideoDataCallCack, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Rows read from DataBaseOfDev. When the table is not empty, devList becomes this same list
     * object, so a change to one shows in the other until updateListView reloads this field.
     */
    public List<DevInfo> devDataList;
    public List<DevInfo> wanDevList;
    private xDeviceListAdapterForLocal localListAdapter;
    /**
     * Working list behind the adapter and the row positions. sortListView sorts it in place and
     * hands it to the adapter as DataSource, so a list position is also an index into this list.
     * Rows are matched to replies by device id.
     */
    public List<DevInfo> devList;
    private OnlineService ons;
    private DataBaseOfDev dbd;
    private SwipeMenuListView localList;
    private LinearLayout addLayout;
    private Dialog exitDialog;
    private Dialog addDevDialog;
    private Button settingBtn, doneBtn;
    private Handler handler;
    public static final String DataTransportKEY = "qrdata@example.com";
    /**
     * One raw status reply per device. getDevListStutas and a successful login replace it with an
     * array the size of devList, and replies fill it from the highest index downward as devCount
     * counts down.
     */
    private String[] CacheCallbackFunForGetItem = new String[50];
    private int ADD_CODE = 1;
    private int SETTING_CODE = 2;
    /**
     * onActivityResult tests ViewOfAddDeviceDetail.ADD_CODE rather than the ADD_CODE field. Any
     * request code other than that one and this one, SETTING_CODE included, is handled as an
     * edited device coming back.
     */
    private int REQUEST_CODE = 20140510;

    /**
     * Number of status replies still expected. It is set to the size of devList when queries go
     * out and lowered once per reply, and reaching zero starts the merge.
     */
    private int devCount;
    /**
     * True while the watchdog should keep counting. It is cleared by a successful login, the last
     * status reply, a timeout, or AP mode. It is volatile because the watchdog thread reads it.
     */
    private volatile boolean isTimeOut = true;
    /**
     * Seconds counted by the watchdog. Each login or status reply resets it to 0, so the limit
     * counts from the latest reply rather than from the first request.
     */
    private volatile int timeOutCount = 0;
    /**
     * The newest watchdog. An older DelayTimerThread leaves its loop once this no longer points to
     * it.
     */
    private volatile DelayTimerThread delayTimer;
    private Animation getAnimation;
    private int screenWidth;
    /**
     * isRefresh starts true, so pull-to-refresh is ignored until the first load ends. It is
     * cleared by processTimeOut, by AP mode (at the start or in getLocalDevList), or by the last
     * status reply.
     */
    private boolean isRefresh = true, isRefreshItem = false;
    private WifiManager wm;
    private ProgressDialog progressDialog = null;
    private int itemPosition = 0;
    private SwipeRefreshLayout refreshableView;
    private String tag = getClass().getName();
    /**
     * DHCP info from the last isApMode call.
     */
    private DhcpInfo di;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_list);
        // OnlineService is a shared instance. Registering this activity makes it the receiver of
        // callbacks, and onResume registers again so replies come here whenever the activity is
        // back in front.
        ons = OnlineService.getInstance(this);
        ons.setCallBackData(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen width stretches the add and exit dialogs to the full width.
        screenWidth = dm.widthPixels;
        wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // initView must come first, because getDevListData ends in getLocalDevList and
        // sortListView, which use localList and refreshableView.
        initView();
        getDevListData();
    }

    @Override
    protected void onResume() {
        ons.setCallBackData(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        System.out.println("stop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        System.out.println("onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        System.out.println("onDestroy");
        super.onDestroy();
    }

    private void ShowAddDevProgressDialog() {
        // Shown with an empty title and message while addDev runs. ShowCloseDialog closes it.
        progressDialog = ProgressDialog.show(this, "", "");
    }

    private void ShowCloseDialog() {
        // Does nothing when no progress dialog is open, and clears the field so the next show
        // starts fresh.
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showAddDialog(View v) {
        // The dialog is built on the first call and reused after that. Each of its two buttons
        // starts its screen and then dismisses the dialog.
        if (addDevDialog == null) {
            addDevDialog = new Dialog(this, R.style.dialog);
            addDevDialog.setContentView(R.layout.dialog_add_device);
            addDevDialog.setCanceledOnTouchOutside(true);
            RelativeLayout top = (RelativeLayout) findViewById(R.id.list_top_layout);
            Window dialogWindow = addDevDialog.getWindow();
            LayoutParams lp = dialogWindow.getAttributes();
            lp.width = screenWidth;
            // The top bar's height is read when the dialog is first opened, after layout has run,
            // so the dialog opens just below the bar.
            lp.y = top.getHeight();
            dialogWindow.setGravity(Gravity.TOP);
            LinearLayout addBtn = (LinearLayout) addDevDialog.getWindow().findViewById(
                    R.id.add_center_btn_layout);
            LinearLayout qrBtn = (LinearLayout) addDevDialog.getWindow().findViewById(
                    R.id.add_center_QR_layout);
            addBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    goAddDevice(v);
                    addDevDialog.dismiss();
                }
            });
            qrBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ShowSysScanView(v);
                    addDevDialog.dismiss();
                }
            });
        }
        addDevDialog.show();
    }

    private void initView() {
        addLayout = (LinearLayout) findViewById(R.id.add_dev_layout);
        localList = (SwipeMenuListView) findViewById(R.id.local_list);
        settingBtn = (Button) findViewById(R.id.list_setting_btn);

        // Built once here. showExitDialog toggles it, and its exit button ends the process through
        // ExitAsyncTask.
        exitDialog = new Dialog(this, R.style.dialog);
        exitDialog.setContentView(R.layout.dialog_exit_app);
        exitDialog.setCanceledOnTouchOutside(true);
        LayoutParams params = exitDialog.getWindow().getAttributes();
        params.width = screenWidth;
        exitDialog.getWindow().setGravity(Gravity.BOTTOM);
        exitDialog.getWindow().setWindowAnimations(R.anim.add_bar_exit);
        RelativeLayout exitBtn = (RelativeLayout) exitDialog.getWindow().findViewById(
                R.id.dialog_exit_btn);
        RelativeLayout cancalBtn = (RelativeLayout) exitDialog.getWindow().findViewById(
                R.id.dialog_exit_cancal_btn);
        exitBtn.setOnClickListener(new exitAppBtnListener());
        cancalBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        refreshableView = (SwipeRefreshLayout) findViewById(R.id.list_center_layout);
        refreshableView.setOnRefreshListener(this);
        refreshableView.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        doneBtn = (Button) findViewById(R.id.list_done_btn);
        localList.setOnItemClickListener(new ListViewItemClickListener());
        // Created on the UI thread. Service callbacks post updateListView and updateListStutas
        // through it, so those run on the UI thread.
        handler = new Handler();
    }

    @Override
    public void onRefresh() {
        // Both this and RefreshList(View) check isRefresh, so a second pull or tap during a
        // running refresh does nothing. The flag is released only by processTimeOut, AP mode or
        // the last status reply.
        if (!isRefresh) {
            isRefresh = true;
            RefreshList();
        }
    }

    public void ShowSysScanView(View v) {
        Intent intent = new Intent();
        intent.setClass(this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    public void RefreshList(View v) {
        if (!isRefresh) {
            isRefresh = true;
            RefreshList();
        }
    }

    private void RefreshList() {
        // Every row is reset to status 0 and net type 0 before querying, so values from an earlier
        // round can't survive. The list is sorted right away so the reset state is drawn.
        for (DevInfo devInfo : devList) {
            devInfo.setStatus(0);
            devInfo.setNetType(0);
        }
        sortListView();
        doRefresh();
    }

    private void doRefresh() {
        // A result of -1 from refreshLan, or AP mode, means no request is sent at all. Without a
        // login the status queries start after the login reply; with one they are sent directly.
        if (ons.refreshLan() != -1) {
            if (!isApMode()) {
                if (!Global.isLogin) {
                    // Reset before the login, so the new watchdog starts counting from zero.
                    timeOutCount = 0;
                    isTimeOut = true;
                    login();
                } else {
                    getDevListStutas();
                }
            }
        }
    }

    public void SelectList(View v) {
        // Swaps the settings button for the done button and puts every row into select mode.
        // DelectList undoes this and deletes the checked rows.
        settingBtn.setVisibility(View.GONE);
        doneBtn.setVisibility(View.VISIBLE);
        for (DevInfo info : devList) {
            info.setSelect(true);
        }
        sortListView();
    };

    public void DelectList(View v) {
        settingBtn.setVisibility(View.VISIBLE);
        doneBtn.setVisibility(View.GONE);
        for (DevInfo devInfo : devList) {
            devInfo.setSelect(false);
        }
        // The rows are copied so that removals happen on the copy while the loop below still walks
        // DataSource by unchanged indices. For example, with rows A, B and C and only B checked,
        // all three indices are read, B leaves the copy, and devList becomes [A, C].
        List<DevInfo> lisIitem = new ArrayList<DevInfo>();
        for (int i = 0; i < localListAdapter.DataSource.size(); i++) {
            lisIitem.add(localListAdapter.DataSource.get(i));
        }
        for (int i = 0; i < localListAdapter.DataSource.size(); i++) {
            try {
                if (localListAdapter.DataSource.get(i).isChecked()) {
                    Log.v(tag, "删除：" + i + " " + localListAdapter.DataSource.get(i).getDevId()
                            + ".." + localListAdapter.DataSource.get(i).isChecked());
                    // A row leaves the list only if the database delete returns true. An exception
                    // on one row is printed and the loop goes on with the next.
                    if (dbd.Del(localListAdapter.DataSource.get(i).getDevId())) {
                        lisIitem.remove(localListAdapter.DataSource.get(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        devList = lisIitem;
        sortListView();
    }

    public void goAddDevice(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ViewOfAddDeviceDetail.class);
        startActivityForResult(intent, ADD_CODE);
    }

    private SwipeMenuCreator creator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            // This is the menu's single item at index 0, which the handler in getLocalDevList
            // treats as delete. Its width of 80 dp is converted to pixels for the current screen.
            SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
            // set item background
            openItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
            // set item width
            openItem.setWidth(DensityUtil.dip2px(DevListView.this, 80));
            // set item title
            openItem.setTitle(getResources().getString(R.string.DeviceList_Delete_Device_Title));
            // set item title fontsize
            openItem.setTitleSize(18);
            // set item title font color
            openItem.setTitleColor(Color.WHITE);
            // add to menu
            menu.addMenuItem(openItem);
        }
    };

    private void goVideo(int index) {
        Intent intent = new Intent();
        intent.setClass(this, VideoActivity.class);
        Bundle mBundle = new Bundle();
        // The row at this devList position goes to VideoActivity as the serializable extra
        // "devInfo".
        mBundle.putSerializable("devInfo", devList.get(index));
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    private void login() {
        if (!isApMode()) {
            // The watchdog starts before the request, so either a silent server or an immediate -1
            // ends the refresh. The reply arrives as type 0 in OnCallbackFunForComData.
            new DelayTimerThread().start();
            if (ons.login(Global.Name, Global.Password, Global.Host) == -1) {
                processTimeOut();
            }
        }
    }

    /**
     * Counts one-second ticks. Starting from 0, ten ticks raise the count to 10, and the eleventh
     * tick sees 10, clears isTimeOut and calls processTimeOut. That is about eleven quiet seconds,
     * and any reply restarts the count.
     */
    class DelayTimerThread extends Thread {
        // Set on the thread that sends the request, so a reply that comes before this thread
        // runs still stops it.
        DelayTimerThread() {
            isTimeOut = true;
            timeOutCount = 0;
            delayTimer = this;
        }

        public void run() {
            try {
                // A newer watchdog replaces this one, so only one counts at a time.
                while (isTimeOut && delayTimer == this) {
                    System.out.println(timeOutCount);
                    sleep(1000);
                    if (timeOutCount == 10) {
                        isTimeOut = false;
                        processTimeOut();
                    } else {
                        timeOutCount++;
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    private void goSettingMenu(DevInfo devInfo) {
        // Started for a result with SETTING_CODE. The result lands in the last branch of
        // onActivityResult, which copies the password, name and WAN password back onto the row
        // with the same id.
        Intent intent = new Intent();
        intent.setClass(this, ViewOfSettingMenu_.class);
        Bundle mBundle = new Bundle();
        Log.i(tag, devInfo.getName());
        mBundle.putSerializable("devInfo", devInfo);
        intent.putExtras(mBundle);
        startActivityForResult(intent, SETTING_CODE);
    }

    private void getDevListData() {
        dbd = new DataBaseOfDev(this);
        devDataList = dbd.GetDevList();
        // Starts as a new empty list, so the adapter always gets a non-null list even when the
        // table is empty.
        devList = new ArrayList<DevInfo>();
        if (devDataList.size() != 0) {
            devList = devDataList;
        }
        // Global.isInitLan is process-wide, so LAN setup and the video and audio server
        // registration run once per process even if this activity is created again.
        if (!Global.isInitLan) {
            Global.isInitLan = true;
            ons.initLan();
            ons.regionVideoDataServer();
            ons.regionAudioDataServer();
        }
        // This creates the adapter. sortListView dereferences localListAdapter, so it needs this
        // call to have run first, also when a failed login times out at once.
        getLocalDevList();
        // The first load ends like a refresh: with the login, the status queries, or in AP mode
        // at once.
        if (isApMode()) {
            isRefresh = false;
        } else if (!Global.isLogin) {
            login();
        } else {
            getDevListStutas();
        }
        // LAN results from this call come back through OnCallbackFunForLanDate.
        ons.refreshLan();
    }

    private void getLocalDevList() {
        // The first call builds the adapter and the swipe menu. Later calls either apply AP-mode
        // statuses and end the refresh, or rebind devList and redraw without sorting.
        if (localListAdapter == null) {
            localListAdapter = new xDeviceListAdapterForLocal(this, devList,
                    SettingBtnOnClickListener);
            localList.setAdapter(localListAdapter);
            localList.setMenuCreator(creator);
            localList.setOnMenuItemClickListener(new OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                    switch (index) {
                        // Index 0 is the only item the creator adds. The row is removed from the
                        // list whatever the database delete returns.
                        case 0:
                        {
                            dbd.Del(devList.get(position).getDevId());
                            devList.remove(position);
                            sortListView();
                        }
                            break;
                    }
                    return false;
                }
            });
        } else {
            // No server queries run in AP mode, so status comes from net type alone: 1 gives
            // status 1 and anything else gives 2. This also stops the spinner and the watchdog.
            if (isApMode()) {
                for (DevInfo devInfo : devList) {
                    if (devInfo.getNetType() == 1) {
                        devInfo.setStatus(1);
                    } else {
                        devInfo.setStatus(2);
                    }
                }
                if (refreshableView.isRefreshing())
                    refreshableView.setRefreshing(false);
                isRefresh = false;
                isTimeOut = false;
                sortListView();
                return;
            }
            localListAdapter.DataSource = devList;
            localListAdapter.notifyDataSetChanged();
        }
    }

    private void getDevListStutas() {
        // One query is sent per device, and devCount records how many replies to wait for. With an
        // empty list no reply ever comes, so only the watchdog ends the refresh.
        devCount = devList.size();
        CacheCallbackFunForGetItem = new String[devList.size()];
        new DelayTimerThread().start();
        for (DevInfo devInfo : devList) {
            // A send failure ends the refresh at once through processTimeOut, but the loop still
            // sends the rest.
            if (ons.getDevStatus(devInfo.getDevId()) == -1) {
                processTimeOut();
            }
        }
    }

    private void getDevPrarm(DevInfo devInfo) {
        // Only rows with net type 1, which updateListView sets for devices reported on the LAN,
        // are asked for LAN system info, using the row's hkid.
        if (devInfo.getNetType() == 1) {
            System.out.println("getDevPrarm.........Wan");
            ons.getLanSysDevInfo(devInfo.getHkid(), devInfo.getDevId());
        }
    }

    private OnClickListener SettingBtnOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each row's settings button carries its list position as a text tag. Flag 1 tells
            // validatePwd to open settings rather than video.
            int position = Integer.parseInt(v.getTag().toString());
            validatePwd(position, 1);
        }
    };

    /**
     * Flag 0 opens video and any other flag opens settings. A row must have status 1; otherwise
     * getItemState queries again. With net type 2 and a known WAN password, the stored local
     * password must pass doCheckAccessPwd (result 1) first. For example, a check returning 0 opens
     * the password dialog, and its confirm button saves the new password and calls this method
     * again with the same flag.
     */
    private void validatePwd(int position, int flag) {
        String wanPwd = devList.get(position).getWanPassword();
        String pwd = dbd.getPassWord(devList.get(position).getDevId());
        System.out.println("validatePwd" + wanPwd + "...." + devList.get(position).getWanPassword()
                + "...flag=" + flag);
        if (devList.get(position).getStatus() == 1) {
            getDevPrarm(devList.get(position));
            if (devList.get(position).getNetType() == 2) {
                if (devList.get(position).getWanPassword() != null) {
                    if (ons.doCheckAccessPwd(pwd, wanPwd) == 1) {
                        devList.get(position).setPassword(pwd);
                        if (flag == 0) {
                            goVideo(position);
                        } else {
                            goSettingMenu(devList.get(position));
                        }
                    } else {
                        showUpdatePwdDialog(position, flag);
                    }
                } else {
                    if (flag == 0) {
                        goVideo(position);
                    } else {
                        goSettingMenu(devList.get(position));
                    }
                }
            } else {
                if (flag == 0) {
                    goVideo(position);
                } else {
                    goSettingMenu(devList.get(position));
                }
            }
        } else {
            getItemState(position);
        }
    }

    private void getItemState(int position) {
        // Marks the row as not yet known, redraws, and runs doRefresh directly, without the
        // isRefresh gate used by the pull and button paths.
        devList.get(position).setStatus(0);
        getLocalDevList();
        doRefresh();
    }

    /**
     * Carries the dialog, its text field and the target row and flag, so the typed password can be
     * passed to updatePwd after the dialog closes.
     */
    class updateBtnListener implements OnClickListener {
        Dialog dialog;
        EditText pwdText;
        int flag;
        int position;

        public updateBtnListener(Dialog d, EditText pwdText, int position, int flag) {
            this.dialog = d;
            this.pwdText = pwdText;
            this.flag = flag;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            updatePwd(pwdText.getText().toString(), position, flag);
        }

    }

    /**
     * Runs on the UI thread after the last status reply. Each entry is a list of key=value pairs
     * separated by ';'. Pairs that do not split into exactly two parts are skipped, so a value
     * that itself contains '=' is lost.
     */
    class updateListStutas implements Runnable {
        String[] Status;

        public updateListStutas(String[] Status) {
            this.Status = Status;
        }

        @Override
        public void run() {
            ShowCloseDialog();
            String[] devStatus;
            for (int i = 0; i < Status.length; i++) {
                devStatus = Status[i].split(";");
                String[] item;
                DevInfo devInfo = new DevInfo();
                for (int j = 0; j < devStatus.length; j++) {
                    String key, value;
                    item = devStatus[j].split("=");
                    if (item.length == 2) {
                        key = item[0];
                        value = item[1];
                    } else {
                        continue;
                    }
                    if (key.equals("devid")) {
                        devInfo.setDevId(value);
                    }
                    if (key.equals("status")) {
                        devInfo.setStatus(Integer.parseInt(value));
                    }
                    if (key.equals("pwd")) {
                        devInfo.setWanPassword(value);
                    }
                    if (key.equals("audiotype")) {
                        devInfo.setAudioType(value);
                    }
                    if (key.equals("devtype")) {
                        devInfo.setVideotype(value);
                    }
                }
                for (DevInfo d : devList) {
                    if (d.getDevId().equals(devInfo.getDevId())) {
                        Log.v(tag,
                                d.getDevId() + " .status = "
                                        + devInfo.getStatus());
                        // A reported status of 1 keeps net type 1 if the row already had status 1
                        // (seen on the LAN), and otherwise sets net type 2. Any other reported
                        // status leaves the row at 1 for LAN rows and 2 for the rest. For example,
                        // after RefreshList resets a row to 0, a reply of 1 gives it net type 2.
                        if (devInfo.getStatus() == 1) {
                            if (d.getStatus() == 1) {
                                d.setNetType(1);
                            } else {
                                d.setNetType(2);
                            }
                            d.setStatus(1);
                        } else {
                            if (d.getNetType() == 1) {
                                d.setStatus(1);
                            } else {
                                d.setStatus(2);
                            }
                        }
                        d.setGetting(false);
                        // These three values are copied even when the reply lacks the key, so the
                        // row then takes whatever a new DevInfo holds.
                        d.setWanPassword(devInfo.getWanPassword());
                        d.setVideotype(devInfo.getVideotype());
                        d.setAudioType(devInfo.getAudioType());
                    }
                }

            }
            sortListView();
        }
    }

    /**
     * Runs on the UI thread for each device reported on the LAN. A known id is marked as a LAN
     * device with status 1. An unknown id is saved to the database and added to the list with a
     * fixed default password and its id as its name.
     */
    class updateListView implements Runnable {
        String devid;
        int hkid;
        String devType, audioType;
        int channel;
        int status;

        public updateListView(String devid, int hkid, String devType, int channel,
                String audioType, int status) {
            this.devid = devid;
            this.hkid = hkid;
            this.devType = devType;
            this.channel = channel;
            this.audioType = audioType;
            this.status = status;
        }

        @Override
        public void run() {
            String rt = ons.getLanSysInfo(210, devid);
            String[] data = rt.split(";");
            String pwd = "12345678";
            if (data != null && data.length > 0) {
                pwd = data[0];
                int s = pwd.indexOf("=");
                pwd = pwd.substring(s + 1, pwd.length());
            }
            // The database rows are reloaded only to tell an empty table from a non-empty one.
            // Matching is done against devList.
            devDataList = dbd.GetDevList();
            if (devDataList != null) {
                DevInfo devInfo = new DevInfo();
                if (devDataList.size() != 0) {
                    for (DevInfo devInfo2 : devList) {
                        System.out.println("getDevId=" + devid);
                        if (devInfo2.getDevId().equals(devid)) {
                            devInfo2.setNetType(1);
                            devInfo2.setChannel(channel);
                            devInfo2.setHkid(hkid);
                            devInfo2.setGetting(true);
                            devInfo2.setAudioType(audioType);
                            devInfo2.setVideotype(devType);
                            devInfo2.setStatus(1);
                            // A known device only triggers a rebind through getLocalDevList, not
                            // sortListView, so the row order is not updated here.
                            getLocalDevList();
                            return;
                        }
                    }
                    // The same new row is built in both branches. It is inserted into the database
                    // and then appended to devList.
                    devInfo.setPassword("12345678");
                    devInfo.setName(devid);
                    devInfo.setDevId(devid);
                    devInfo.setHkid(hkid);
                    devInfo.setNetType(1);
                    devInfo.setGetting(true);
                    devInfo.setAudioType(audioType);
                    devInfo.setVideotype(devType);
                    devInfo.setChannel(channel);
                    devInfo.setStatus(1);
                    dbd.insert(devInfo);
                    devList.add(devInfo);
                    System.out.println("New Add :" + devid);

                } else {
                    devInfo.setPassword("12345678");
                    devInfo.setName(devid);
                    devInfo.setDevId(devid);
                    devInfo.setHkid(hkid);
                    devInfo.setNetType(1);
                    devInfo.setGetting(true);
                    devInfo.setAudioType(audioType);
                    devInfo.setVideotype(devType);
                    devInfo.setChannel(channel);
                    devInfo.setStatus(1);
                    dbd.insert(devInfo);
                    devList.add(devInfo);
                }
                getLocalDevList();
            }
        }

    }

    private void updatePwd(String newPwd, int position, int flag) {
        // The new password is saved on the row and in the database, then validation runs again.
        // Another mismatch opens the dialog again.
        devList.get(position).setPassword(newPwd);
        dbd.update(devList.get(position));
        validatePwd(position, flag);
    }

    class ListViewItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's DataSource is devList, so the clicked position indexes devList
            // directly. Flag 0 means open video.
            validatePwd(position, 0);
        }
    }

    class exitAppBtnListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            new ExitAsyncTask()
                    .execute();
        }
    }

    public class ExitAsyncTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.v(tag, "Exit App");
            // The service is shut down before the process ends.
            ons.quitSysm();
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the exit dialog and back closes the activity. True is returned for
        // every key, so none of them reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showExitDialog();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }

    private void goHome() {
        // bring the home screen to the front
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    private void showExitDialog() {
        Log.v(tag, "showExitDialog");
        if (exitDialog.isShowing()) {
            exitDialog.dismiss();
        } else {
            exitDialog.show();
        }
    }

    private void showUpdatePwdDialog(int position, int flag) {
        // A new dialog is built on each call. Its views are looked up after show(), and its title
        // and message show the operation-failed texts.
        final Dialog d = new Dialog(this, R.style.dialog);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_update_pwd, null);
        d.setContentView(R.layout.dialog_update_pwd);
        d.setCanceledOnTouchOutside(true);
        d.show();
        EditText pwdText = (EditText) d.getWindow().findViewById(R.id.updatepwd_edit);
        TextView title = (TextView) d.getWindow().findViewById(R.id.pwd_info);
        TextView title2 = (TextView) d.getWindow().findViewById(R.id.pwd_title);
        title.setText(R.string.DeviceList_Operation_Failed_Message);
        title2.setText(R.string.DeviceList_Operation_Failed_Title);
        Button updatePwdBtn = (Button) d.getWindow().findViewById(R.id.updatepwd_btn);
        Button updatepwdCancalBtn = (Button) d.getWindow().findViewById(R.id.updatepwd_cancal_btn);
        // The confirm button passes the typed text, the row and the flag on to updatePwd.
        updatePwdBtn.setOnClickListener(new updateBtnListener(d, pwdText, position, flag));
        updatepwdCancalBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
    }

    /**
     * Reads the current Wi-Fi gateway from DHCP and compares its dotted form with one fixed
     * address; a match means AP mode. The check is repeated on every call, so it follows the
     * current network.
     */
    private boolean isApMode() {
        di = wm.getDhcpInfo();
            long getewayIpL = di.gateway;
            String getwayIpS = long2ip(getewayIpL);
            long netmaskDns = di.dns1;
            long2ip(netmaskDns);
            System.out.println("getwayIpS =" + getwayIpS);
            if (getwayIpS.equals("192.168.14.1")) {
                return true;
            }
        return false;

    }

    String long2ip(long ip) {
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf((int) (ip & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 8) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 16) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));
        return sb.toString();
    }

    /**
     * Called from the watchdog thread as well as from the UI thread, so the work is posted with
     * runOnUiThread. It stops the spinner and the watchdog and releases isRefresh.
     */
    private void processTimeOut() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (refreshableView.isRefreshing())
                    refreshableView.setRefreshing(false);
                isRefresh = false;
                isTimeOut = false;
                // quitSysm is called only when no login has succeeded.
                if (!Global.isLogin) {
                    ons.quitSysm();
                }
                // With no replies to go on, status comes from net type: rows seen on the LAN (net
                // type 1) get status 1 and the rest get status 2.
                for (DevInfo devInfo : devList) {
                    if (devInfo.getNetType() == 1) {
                        devInfo.setStatus(1);
                    } else {
                        devInfo.setStatus(2);
                    }
                }
                sortListView();
            }
        });
    }

    /**
     * Sorts devList in place with TerminalGroupComparator, then rebinds and redraws. It needs the
     * adapter that getLocalDevList creates.
     */
    private void sortListView() {
        SortByOnlineState(devList);
        localListAdapter.DataSource = devList;
        localListAdapter.notifyDataSetChanged();
        Log.i(tag, "sortListView");
    }

    /**
     * Returns null for a null or empty list and otherwise the same list, now sorted. sortListView
     * ignores the result and relies on the in-place sort.
     */
    public List<DevInfo> SortByOnlineState(List<DevInfo> list) {
        List<DevInfo> sorted = null;
        if (list != null && !list.isEmpty()) {
            Collections.sort(list, new TerminalGroupComparator());
            sorted = list;
        }
        return sorted;
    }

    private boolean isPrivateURI(String URI) {
        boolean v = false;
        if (URI != null && URI.startsWith("p2p://dev/")) {
            v = true;
        }
        return v;
    }

    private void addDev(String devid, String password, String name) {
        System.out.println("adddev:" + devid + ".....");
        ShowAddDevProgressDialog();
        // The duplicate check ignores case. For example, adding "abc1" while "ABC1" exists shows a
        // toast and adds nothing.
        for (DevInfo devInfo : devList) {
            if (devInfo.getDevId().equalsIgnoreCase(devid)) {
                ShowCloseDialog();
                Toast.makeText(
                        this,
                        devid + " " + getResources().getString(R.string.AddDevice_UID_isExist),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        DevInfo devInfo2 = new DevInfo();
        // New ids are stored in upper case, and a null or empty name falls back to that id.
        devInfo2.setDevId(devid.toUpperCase());
        devInfo2.setPassword(password);
        if (name == null || name.equals("")) {
            devInfo2.setName(devid.toUpperCase());
        } else {
            devInfo2.setName(name);
        }
        dbd.insert(devInfo2);
        devList.add(devInfo2);
        sortListView();
        ShowCloseDialog();
        // After the insert, statuses are queried again for every device, which also starts a new
        // watchdog.
        getDevListStutas();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A null intent or missing extras throws here, and the catch at the end swallows it,
            // so a cancelled screen changes nothing.
            DevInfo devInfo = (DevInfo) data.getExtras().getSerializable("devInfo");
            Log.v(tag, "requestCode = " + requestCode);
            if (requestCode == ViewOfAddDeviceDetail.ADD_CODE) {
                if (devInfo != null) {
                    Log.v(tag, devInfo.getDevId());
                    addDev(devInfo.getDevId(), devInfo.getPassword(), devInfo.getName());
                }
            } else if (requestCode == REQUEST_CODE) {
                String dataString = data.getExtras().getString(DataTransportKEY);
                if (isPrivateURI(dataString)) {
                    Uri inputUri = Uri.parse(dataString);
                    String ID = inputUri.getQueryParameter("u");
                    String Password = inputUri.getQueryParameter("a");
                    if (ID != null)
                        addDev(ID, Password, ID);
                }
            } else {
                for (DevInfo devInfo1 : devList) {
                    if (devInfo1.getDevId().equals(devInfo.getDevId())) {
                        devInfo1.setPassword(devInfo.getPassword());
                        devInfo1.setName(devInfo.getName());
                        devInfo1.setWanPassword(devInfo.getWanPassword());
                    }
                }
                // Rebinds the edited rows without sorting.
                getLocalDevList();
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf, int mFrameWidth,
            int mFrameHeight, int mEncode, int mTime) {

    }

    @Override
    public void OnCallbackFunForLanDate(String devid, String devType, int hkid, int channal,
            int status, String audioType) {
        // Reports whose devid is "302" are dropped. Every other report is handled on the UI thread
        // by updateListView.
        if (!devid.equals("302")) {
            System.out.println("OnCallbackFunForLanDate " + devid);
            handler.post(new updateListView(devid, hkid, devType, channal, audioType, status));
        }
    }

    @Override
    public void OnCallbackFunForRegionMonServer(int iFlag) {

    }

    @Override
    public void OnCallbackFunForComData(int Type, int Result, int AttachValueBufSize,
            String AttachValueBuf) {
        Log.v(tag, Type + " login " + Result);
        // type 0: login reply
        if (Type == 0 && Result == 0) {
            ons.doRegWanService();
            isTimeOut = false;
            timeOutCount = 0;
            Global.isLogin = true;
            CacheCallbackFunForGetItem = new String[devList.size()];
            Log.v(tag, "login success");
            getDevListStutas();
        }
        try {
            // type 119: device status reply
            if (!(Type != 119 || isRefreshItem)) {
                devCount--;
                timeOutCount = 0;
                System.out.println(AttachValueBuf);
                // Replies fill the slots from the top down. For example, with three devices the
                // replies go into slots 2, 1 and 0, and the third one brings devCount to 0 and
                // posts the merge.
                CacheCallbackFunForGetItem[devCount] = AttachValueBuf;
                // The watchdog runs on until the last reply, so a reply that never comes still
                // ends the refresh.
                if (devCount == 0) {
                    isTimeOut = false;
                    refreshableView.setRefreshing(false);
                    isRefresh = false;
                    handler.post(new updateListStutas(CacheCallbackFunForGetItem));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void OnCallbackFunForGetItem(byte[] byteArray, int result) {

    }
}
