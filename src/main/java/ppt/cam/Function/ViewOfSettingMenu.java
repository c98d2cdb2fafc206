/*
 * Acts as the settings hub for one device, which arrives as the "devInfo" extra. Some sub-screens
 * open only after their data is read with getLanSysInfo; a "0" reply counts as failure, and any
 * other reply is passed on as the "info" extra. Three settings are handled here directly. Alarm
 * sensitivity is read at start and toggled between 0 and 3. The flip index is stored per device id
 * in the "ReversalFlag" preferences. Factory reset sends the mac taken from the 201 reply. Picker
 * results come back through onActivityResult, and goBack returns the possibly updated devInfo to
 * the caller.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

public class ViewOfSettingMenu extends Activity  {

    private EditText nameEdit,pwdEdit;
    private TextView modeText ,reversalText;
    private ImageView alarmSwitch;
    private Button restoreBtn;
    private SharedPreferences ReversalFlag ;
    private DevInfo devInfo;
    private OnlineService ons;
    /**
     * Label arrays filled from string resources in initView; picker results and stored values are
     * used as indexes into them.
     */
    private String[] reversal, mode;

    /**
     * Used both as the request code for the password screen and as the result code that goBack
     * sets.
     */
    public static int UPDATE_CODE=2;
    /**
     * Request codes matched in onActivityResult. type holds the device's net type; a value of 1
     * selects the LAN calls below.
     */
    private int reversal_CODE=4,alarm_CODE=3,mode_CODE=1,type;

    /**
     * sensValue drives the alarm switch image: any non-zero value shows the switch as on.
     */
    int sensValue=0,modeValue=0;

    private String devid;

    private String tag = getClass().getName() ;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_setting_menu);

        devInfo=(DevInfo) getIntent().getSerializableExtra("devInfo");
        ons=OnlineService.getInstance(ViewOfSettingMenu.this);
        devid=devInfo.getDevId();
        // devid and type are copied once here, so a later change to devInfo, such as one returned
        // by the password screen, does not update them.
        type=devInfo.getNetType();
        initView();
    }

    private void initView(){

        reversal=new String[]{ getResources().getString(R.string.Parameter_Flip_Normal),getResources().getString(R.string.Parameter_Flip_Level),getResources().getString(R.string.Parameter_Flip_Vertical)};
        mode=new String[]{ getResources().getString(R.string.Parameter_Environment_daytime),getResources().getString(R.string.Parameter_Environment_night)};

        ReversalFlag=getSharedPreferences("ReversalFlag", Context.MODE_PRIVATE) ;
        reversalText=(TextView)findViewById(R.id.reversal_text);
        modeText=(TextView)findViewById(R.id.mode_text);

        // The stored flip index for this device, or 0 (the first label) when nothing has been
        // saved.
        reversalText.setText(reversal[ReversalFlag.getInt(devid, 0)]);

        alarmSwitch=(ImageView)findViewById(R.id.setting_alarmsens_switch);
        alarmSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between off (0) and 3. A non-zero value read from the device, such as 5,
                // also switches to 0 on the next tap.
                if(sensValue!=0){
                    sensValue=0;
                }else{
                    sensValue=3;
                }
                // Net type 1 goes over LAN with hkid, other types over WAN. The switch is redrawn
                // from the local value whatever the call returns.
                if(type==1){
                    ons.setLanAlarmSensitivity(devInfo.getDevId(),devInfo.getHkid(),sensValue,0);
                }else{
                    ons.setWanAlarmSensitivity(devInfo.getDevId(),sensValue,0);
                }
                updateSensSwitch();
            }
        });
        // Runs after alarmSwitch is bound, because it redraws the switch.
        getAlarmSens();

        restoreBtn=(Button)findViewById(R.id.setting_info_restore_btn);
        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showRestoreDialog();
            }
        });

    }

    /* 恢复出厂设置提示框 */
    private void showRestoreDialog(){
        // Confirmation dialog: the confirm button runs RestoreBtnListeren, and cancel only
        // dismisses the dialog.
        final Dialog d = new Dialog(ViewOfSettingMenu.this,R.style.dialog);
        d.setContentView(R.layout.dialog_restore);
        d.setCanceledOnTouchOutside(true); //点击外部是否消失
        d.show();

        Button restoreBtn=(Button) d.getWindow().findViewById(R.id.restore_btn);
        Button restoreCancalBtn=(Button) d.getWindow().findViewById(R.id.restore_cancal_btn);
        restoreBtn.setOnClickListener(new RestoreBtnListeren());
        restoreCancalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 d.dismiss();
            }
        });
    }

    public void goUpdatePwd(View v){
        Intent intent=new Intent();
        intent.setClass(this, ViewOfSettingPwd.class);
        Bundle mBundle=new Bundle();
        Log.i(tag,devInfo.getName());
        mBundle.putSerializable("devInfo", devInfo);
        intent.putExtras(mBundle);
        // Started for a result, so an updated devInfo can come back under UPDATE_CODE.
        startActivityForResult(intent,UPDATE_CODE);
    }

    public void goSettingInfo(View v){
        // The info screen opens only for net type 1; other types just show a toast.
        if(devInfo.getNetType()!=1){
            Toast.makeText(this, "设备未在局域网内", Toast.LENGTH_SHORT).show();
        }else{
            goSetting(ViewOfSettingInfo.class,"");
        }
    }

    public void goSettingReversal(View v){
        Intent intent=new Intent();
        intent.setClass(this, ViewOfSettingSelect.class);
        Bundle mBundle=new Bundle();
        // The picker's answer returns under reversal_CODE with result code 1 and is then saved for
        // this device.
        mBundle.putString("function", "resolution");
        mBundle.putStringArray("info", reversal);
        mBundle.putString("name", reversalText.getText().toString());
        intent.putExtras(mBundle);
        startActivityForResult(intent, reversal_CODE);
    }

    public void goSettingMode(View v){
        goSetting(ViewOfSettingMode.class,"");
    }

    public void goSettingAlarm(View v){
        // Reads code 205 first and passes the raw reply to the alarm screen; a "0" reply stops
        // here with a toast.
        String sensData=ons.getLanSysInfo(205, devInfo.getDevId());
        if(sensData.equals("0")){
            Toast.makeText(this, getResources().getString(R.string.Parameter_Get_Param_Failed_Message), Toast.LENGTH_LONG).show();
        }else {
            Intent intent=new Intent();
            intent.setClass(this, ViewOfSettingAlarm.class);
            Bundle mBundle=new Bundle();
            mBundle.putSerializable("devInfo", devInfo);
            mBundle.putString("sensData", sensData);
            intent.putExtras(mBundle);
            startActivityForResult(intent,alarm_CODE);
        }
    }

    public void goSettingSdfile(View v){
        goSetting(ViewOfSettingSdfile.class,"");
    }

    public void goSettingWifi(View v){
        if(devInfo.getNetType()!=1){
            Toast.makeText(this, getResources().getString(R.string.Parameter_Get_Param_Failed_Message), Toast.LENGTH_SHORT).show();
        }else{
            // Only for net type 1; the 204 reply is passed to the Wifi screen as "info".
            String info= ons.getLanSysInfo(204, devInfo.getDevId());
            if(info.equals("0")){
                Toast.makeText(this, getResources().getString(R.string.Parameter_Get_Param_Failed_Message), Toast.LENGTH_LONG).show();
            }
            else {
                goSetting(ViewOfSettingWifi_.class,info);
            }
        }
    }

    public void goSettingEmail(View v){
        // The email screen gets an empty info string and requests its own settings.
        goSetting(ViewOfSettingEmail.class,"");
    }

    public void goSettingVideo(View v){
        // Video settings are read with code 203 without a net type check; a "0" reply stops here
        // with a toast.
        String info=ons.getLanSysInfo(203,devInfo.getDevId());
        if(info.equals("0")){
            Toast.makeText(this,"获取参数失败", Toast.LENGTH_LONG).show();
        }else{
            goSetting(ViewOfSettingVideo.class,info);
        }


    }

    /**
     * c must be a Class, because it is cast. Each screen started here receives devInfo and the
     * info string, and none is started for a result.
     */
    private void goSetting(Object c,String info){
        Intent intent=new Intent();
        intent.setClass(this, (Class<?>) c);
        Bundle mBundle=new Bundle();
        mBundle.putSerializable("devInfo", devInfo);
        mBundle.putString("info", info);
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back goes through goBack, so the result carrying devInfo is set before the default
            // key handling runs.
            case KeyEvent.KEYCODE_BACK:
                goBack(null);
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void goBack(View v){
        Intent intent=new Intent();
        Bundle mBundle=new Bundle();
        mBundle.putSerializable("devInfo", devInfo);
        // setResult keeps this Intent object, so the extras put on it next still go back with the
        // result.
        setResult(UPDATE_CODE, intent);
        intent.putExtras(mBundle);
        finish();
    }


    /* 恢复出厂设置 */
    class RestoreBtnListeren implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Reads the 201 info to find the mac value, then sends it with code 202 by hkid. A
            // result of -1 shows the failure toast.
            String info= ons.getLanSysInfo(201,devInfo.getDevId());
            int result=ons.setLanSysInfo(devInfo.getHkid(),202,getMacData(info));
            Toast.makeText(ViewOfSettingMenu.this, getResources().getString(result!=-1?R.string.DeviceConfig_SaveSuccTitle:R.string.app_failed),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The label always updates, but the mode is sent to the device only when it is not on the LAN
     * path.
     */
    private void setMode(){
        modeText.setText(mode[modeValue]);
        if(type!=1){
            ons.setWanMode(devid, modeValue,0);
        }
    }

    private void getAlarmSens(){
        String sensData=ons.getLanSysInfo(205, devInfo.getDevId());
        String[] data=sensData.split(";");
        // More than one entry is required, so a bare "0" failure reply leaves sensValue as it was.
        if( data.length >1){
            for (int i = 0; i < data.length; i++) {
                String key=data[i].substring(0, data[i].indexOf("="));
                String value=data[i].substring(data[i].indexOf("=")+1,data[i].length());
                if(key.equals("sens")){
                    sensValue=Integer.parseInt(value);
                }
            }
        }
        // Redrawn even when nothing was parsed, so the switch always matches the current
        // sensValue.
        updateSensSwitch();
    }

    private void updateSensSwitch(){
        if(sensValue!=0){
            alarmSwitch.setBackground(getResources().getDrawable(R.drawable.swich_on));
        }else{
            alarmSwitch.setBackground(getResources().getDrawable(R.drawable.swich_off));
        }
    }

    /**
     * Returns the last mac value found, or "" when there is none. Entries without "=", such as
     * the failed read "0", are skipped.
     */
    private String getMacData(String info){
        System.out.println(info);
        String[] data=info.split(";");
        String mac="";
        if(data.length>0||data!=null){
            for (int i = 0; i < data.length; i++) {
                if(data[i].indexOf("=")<0) continue;
                String key=data[i].substring(0, data[i].indexOf("="));
                String value=data[i].substring(data[i].indexOf("=")+1,data[i].length());
                if(key.equals("mac")){
                    mac=value;
                }

            }
            return mac;
        }
        return mac;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data!=null){
            Bundle  bundle = data.getExtras();
            // The same result int is read for every request; the request and result code pair
            // decides which field it updates.
            int result = bundle.getInt(("result"));


            if(requestCode == reversal_CODE && resultCode == 1) {
                Log.v(tag, "devid="+ devid + "..result=" + result);
                // commit writes the preference synchronously. The key is the device id, so each
                // device keeps its own flip index.
                ReversalFlag.edit().putInt(devid, result).commit();
                reversalText.setText(reversal[result]);
            }
            if(requestCode == alarm_CODE && resultCode == ViewOfSettingAlarm.alarm_CODE) {
                // The alarm screen returns the new sensitivity; here it only redraws the switch
                // and sends nothing.
                sensValue = result;
                updateSensSwitch();
            }
            if(requestCode == mode_CODE && resultCode == 1){
                modeValue=result;
                setMode();
            }
            if(requestCode == UPDATE_CODE && resultCode==ViewOfSettingPwd.UPDATE_CODE){
                // Replaces the held devInfo with the one edited on the password screen; devid and
                // type keep their old values.
                devInfo=(DevInfo) bundle.getSerializable("devInfo");
            }
        }
    }
}
