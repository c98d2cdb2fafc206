/*
 * Shows and edits a device's alarm mail settings, which travel as a string of key=value pairs
 * separated by ";". onCreate registers this activity as the service's data callback and then asks
 * for the current settings. The reply comes in through OnCallbackFunForLanDate or
 * OnCallbackFunForComData and goes to getData on the UI thread, which fills the form. Security and
 * picture count are chosen on ViewOfSettingSelect and kept as indexes. processData rebuilds the
 * string from the form, and saveData sends it over LAN or WAN: with flag 1 from the test button
 * and with flag 0 in onDestroy, so leaving the screen writes the form back.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;

import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

public class ViewOfSettingEmail extends Activity  implements IVideoDataCallCack {

    private EditText  receiverEdit,sendEdit,serverEdit,portEdit,userEdit,passwrodEdit;
    private TextView  securityText,picText;

    private Button  testBtn;

    private DevInfo  devInfo;
    private OnlineService ons;

    /**
     * Index-aligned with the entype and count values: the stored number is the array position, so
     * entype=1 shows "SSL" and count=2 shows "2".
     */
    private String[]  security = {"NO","SSL","TSL"},picCount={"0","1","2","3"} ;
    /**
     * Request codes for the two picker screens; the result codes those screens return are
     * ViewOfSettingSelect's own constants.
     */
    private static final int security_CODE=1,pic_CODE=2;
    /**
     * Current picks as indexes into the arrays above. Both start at 0 until a reply or a pick sets
     * them, and processData sends them as numbers.
     */
    private int securityValue,picValue;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_setting_email);
        initView();
        devInfo=(DevInfo) getIntent().getSerializableExtra("devInfo");
        ons=OnlineService.getInstance(ViewOfSettingEmail.this);
        // Registered before the request below; the request's reply is handled in the callback
        // methods further down, not returned here.
        ons.setCallBackData(this);
        ons.getLanAlarmEmail(devInfo.getHkid());
    }

    private void initView(){

        receiverEdit=(EditText)findViewById(R.id.setting_email_receiver_edit);
        sendEdit=(EditText)findViewById(R.id.setting_email_send_edit);
        serverEdit=(EditText)findViewById(R.id.setting_email_server_edit);
        portEdit=(EditText)findViewById(R.id.setting_email_port_edit);
        userEdit=(EditText)findViewById(R.id.setting_email_user_edit);
        passwrodEdit=(EditText)findViewById(R.id.setting_email_password_edit);
        securityText=(TextView)findViewById(R.id.setting_email_security_edit);
        picText=(TextView)findViewById(R.id.setting_email_pic_text);
        testBtn=(Button)findViewById(R.id.setting_email_test_btn);
    }

    /* Parses "key=value;key=value" mail settings into the form */
    private void getData(String emailInfo){
        String[]  data=emailInfo.split(";");
        if(data.length>0){
            for (int i = 0; i < data.length; i++) {
                // Splits at the first "=", so a value may itself contain "=": for "pwd=a=b" the
                // key is "pwd" and the value is "a=b". Keys that match none of the checks below,
                // such as flag, are ignored.
                String key=data[i].substring(0, data[i].indexOf("="));
                String value=data[i].substring(data[i].indexOf("=")+1,data[i].length());
                if(key.equals("sedemail")){
                    sendEdit.setText(value);
                }
                if(key.equals("reemail")){
                    receiverEdit.setText(value);
                }
                if(key.equals("smtpser")){
                    serverEdit.setText(value);
                }
                if(key.equals("port")){
                    portEdit.setText(value);
                }
                if(key.equals("user")){
                    userEdit.setText(value);
                }
                if(key.equals("pwd")){
                    passwrodEdit.setText(value);
                }
                if(key.equals("entype")){
                    // entype and count are used directly as array indexes, so only 0 to 2 and 0 to
                    // 3 map to a label.
                    securityValue=Integer.parseInt(value);
                    securityText.setText(security[securityValue]);
                }
                if(key.equals("count")){
                    picValue=Integer.parseInt(value);
                    picText.setText(picCount[picValue]);
                }
            }

        }
    }

    /**
     * Bound from the layout. Sends the form with flag 1 and reports success for any return value
     * other than -1, adding the receiver address to the toast.
     */
    public void sendTestMail(View v){
        if(saveData(1)!=-1){
            Toast.makeText(ViewOfSettingEmail.this, getResources().getString(R.string.EmailConfig_checkEmailSuccess)+" "+receiverEdit.getText().toString(), Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(ViewOfSettingEmail.this, getResources().getString(R.string.EmailConfig_checkEmailFailed),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Net type 1 uses the LAN call keyed by hkid; any other type uses the WAN call keyed by devId.
     * The service's int result is returned unchanged.
     */
    private int saveData(int isTestFlag){
        int value;
        if(devInfo.getNetType()==1){
            value=ons.setLanAlarmEmail(devInfo.getHkid(), processData( isTestFlag));
        }else {
            value=ons.setWanAlarmEmail(devInfo.getDevId(), processData( isTestFlag));
        }
        return value;
    }

    private String processData(int isTestFlag){
        // Field order is fixed. With empty text fields, picValue 2, flag 1 and securityValue 1 the
        // result is "sedemail=;reemail=;smtpser=;port=;user=;pwd=;count=2;flag=1;entype=1". Text
        // values are inserted as typed.
        return "sedemail="+sendEdit.getText().toString()+";reemail="+receiverEdit.getText().toString()+";smtpser="+serverEdit.getText().toString()+";port="+portEdit.getText().toString()+";user="+userEdit.getText().toString()+";pwd="+passwrodEdit.getText().toString()+";count="+picValue+";flag="+isTestFlag+";entype="+securityValue;
    }

    /**
     * Opens the picker with the option list and the current label; the chosen index comes back in
     * onActivityResult under security_CODE.
     */
    public void  goSecurity(View v){
        Intent intent=new Intent();
        intent.setClass(ViewOfSettingEmail.this, ViewOfSettingSelect.class);
        Bundle mBundle=new Bundle();
        mBundle.putString("function", "security");
        mBundle.putStringArray("info", security);
        mBundle.putString("name", securityText.getText().toString());
        intent.putExtras(mBundle);
        startActivityForResult(intent, security_CODE);
    }

    public void goPic(View v){
        Intent intent=new Intent();
        intent.setClass(ViewOfSettingEmail.this, ViewOfSettingSelect.class);
        Bundle mBundle=new Bundle();
        mBundle.putString("function", "pic");
        mBundle.putStringArray("info", picCount);
        mBundle.putString("name", picText.getText().toString());
        intent.putExtras(mBundle);
        startActivityForResult(intent, pic_CODE);
    }

    public  void goBack(View v){
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker closed without returning data leaves both picks unchanged.
        if(data==null || data.getExtras()==null){
            return;
        }
        int result= data.getExtras().getInt("result");
        // The security branch needs both the request code and the picker's security result code;
        // the pic branch tests only the result code.
        if(requestCode==security_CODE && resultCode==ViewOfSettingSelect.security_CODE){
            securityText.setText(security[result]);
            securityValue=result;
        }
        if(resultCode==ViewOfSettingSelect.pic_CODE){
            System.out.println(":"+result);
            picText.setText(picCount[result]);
            picValue=result;
        }

    }



    public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,
                                           int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {

    }

    @Override
    public void OnCallbackFunForLanDate(final String devid, String devType,
                                        int hkid, int channal,int stats, final String audioType) {
        // Only replies whose devid is "305" are read as mail settings, and the settings string
        // arrives in the audioType argument. getData runs on the UI thread because it writes to
        // views.
        if(devid.equals("305")){
            ViewOfSettingEmail.this.runOnUiThread(new Runnable(){

                public void run(){
                    getData(audioType);
                }});
        }

    }


    @Override
    public void OnCallbackFunForComData(final int Type, int Result,
                                        int AttachValueBufSize, final String AttachValueBuf) {
        switch (Type) {
            // Type 120 carries the settings string in AttachValueBuf; every other type is ignored.
            case 120:
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        getData(AttachValueBuf);

                    }});
                break;


            default:
                break;
        }

    }

    @Override
    public void OnCallbackFunForRegionMonServer(int iFlag) {

    }

    @Override
    protected void onDestroy() {
        // Sends the form with flag 0 before the activity is destroyed, so edits are written back
        // on leaving.
        saveData(0);
        super.onDestroy();
    }

    @Override
    public void OnCallbackFunForGetItem(byte[] byteArray, int result) {

    }




}
