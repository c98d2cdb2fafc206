/*
 * Shows a device's network and status details, read once and synchronously in onCreate through
 * getLanSysInfo with code 201 and the device id. getData splits the reply into key=value pairs
 * separated by ";" and writes each recognised key into its text view, so initView has to bind the
 * views before getData runs. The screen does not refresh after it opens.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ppt.Studio.Core.OnlineService;
import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

public class ViewOfSettingInfo extends Activity {

    private TextView ipText,macText,getwayText,verText,stateText;
    private Dialog updateDialog,reFactoryDialog,reBootDialog;
    private Button restoreBtn,rebootBtn,updateBtn;
    private OnlineService ons;
    private DevInfo devInfo;
    private String info;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_setting_info);
        ons=OnlineService.getInstance(ViewOfSettingInfo.this);
        devInfo=(DevInfo) getIntent().getSerializableExtra("devInfo");
        // Fetched before initView, but parsed only after the views are bound.
        info=ons.getLanSysInfo(201,devInfo.getDevId());
        initView();
        getData();
    }

    private void getData(){
        String[] data=info.split(";");
        if(data.length>0||data!=null){
            for (int i = 0; i < data.length; i++) {
                // The key is the text before the first "=", and the value is everything after it.
                String key=data[i].substring(0, data[i].indexOf("="));
                String value=data[i].substring(data[i].indexOf("=")+1,data[i].length());
                if(key.equals("ip")){
                    ipText.setText(value);
                }
                if(key.equals("mac")){
                    macText.setText(value);
                }
                if(key.equals("wet")){
                    getwayText.setText(value);
                }
                if(key.equals("ver")){
                    // The version is shown after a fixed "V2.0." prefix, so a value of "15"
                    // appears as "V2.0.15".
                    verText.setText("V2.0."+value);
                }
                if(key.equals("status")){
                    // Status values 200, 1 and 3 each select a fixed label; any other value shows
                    // "...".
                    if(value.equals("200")){
                        stateText.setText("登录成功");
                    }else if(value.equals("1")){
                        stateText.setText("登录失败");
                    }else if(value.equals("3")){
                        stateText.setText("网络错误");
                    }else{
                        stateText.setText("...");
                    }
                }
            }

        }
    }

    private void initView(){
        ipText=(TextView)findViewById(R.id.setting_info_ip_text);
        macText=(TextView)findViewById(R.id.setting_info_mac_text);
        getwayText=(TextView)findViewById(R.id.setting_info_getway_text);
        verText=(TextView)findViewById(R.id.setting_info_ver_text);
        stateText=(TextView)findViewById(R.id.setting_info_state_text);
    }

    public void goBack(View v){
        finish();
    }



}
