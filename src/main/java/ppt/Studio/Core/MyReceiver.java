/*
 * Broadcast receiver for two actions. For "alarm.action.broadcast", unless push is switched off in
 * the "pushFlag" preferences, it drops repeats within two seconds, stores an event row with the
 * current time and posts a notification that opens MainActivity. For connectivity changes it runs
 * at most once per five seconds and clears Global.isLogin when a network reports DISCONNECTED. The
 * throttling timestamps live in Global, so they carry across receiver instances.
 */
package ppt.Studio.Core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import ppt.cam.Data.DataBaseOfEvent;
import ppt.cam.Main.MainActivity;

import x.ppt.cam.R;

public class MyReceiver extends BroadcastReceiver
{

    private static final String TAG = "MyReceiver";
    
    private String title;
    private String message;
    private String time;
    private SharedPreferences pushSwichFlag = null;
    private SharedPreferences codeFlag = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle bundle = intent.getExtras();
        
        // Preferences are reloaded on every broadcast, so a changed switch takes effect on the
        // next intent.
        pushSwichFlag = context.getSharedPreferences("pushFlag", Context.MODE_PRIVATE);
        codeFlag = context.getSharedPreferences("code", Context.MODE_PRIVATE);

        // The switch defaults to true, so alarms are shown unless "push" was explicitly stored as
        // false.
        if (pushSwichFlag.getBoolean("push", true)) {
            if ("alarm.action.broadcast".equals(intent.getAction())) {
                
                long currentTime = System.currentTimeMillis();
                // Measured against the last shown alarm: one arriving 1500 ms later is dropped,
                // one 2000 ms later passes.
                if ((currentTime - Global.pushTime) < 2000)
                {
                    return;
                }    

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
                Date curDate = new Date(System.currentTimeMillis());   
                String str = formatter.format(curDate);   
                message = bundle.getString("message");
                
                // Only the text before the first semicolon becomes the title, e.g. "Door;x;y"
                // gives "Door"; without a semicolon the whole message is used. The body is then
                // replaced by the fixed text "Alarm".
                String[] messages = message.split(";");
                title = messages[0];
                message = "Alarm";
                time = str;         
                
                //write to db
                DataBaseOfEvent eventDB = new DataBaseOfEvent(context);
                // The event is stored before the notification, so it is kept even if showing the
                // notification fails.
                eventDB.insert(title, message, time);   
                
                showNotification(context, title, message);
                
                // Set only after a successful display, so the two-second window counts from the
                // last alarm actually shown.
                Global.pushTime = currentTime;
            }
        }        

        if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        {
		    long currentTime = System.currentTimeMillis();  
		    // Returns before querying the connectivity service, so a burst of broadcasts does one
		    // check at most every 5000 ms.
		    if ((currentTime - Global.loginTime) < 5000)            
		    {  
		    	return;  
		    }
	        
	        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        		
	        if (connectivityManager != null)
	        {
	        	NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
	        	  
               	// The first network in DISCONNECTED state ends the scan: it clears the login flag
               	// and records the time.
               	for (int i = 0; i < networkInfos.length; i++)
               	{
	                NetworkInfo.State state = networkInfos[i].getState();
	                
	                if (NetworkInfo.State.DISCONNECTED == state)
	                { 
		               System.out.println("------------> Network is ok");    
		               
		               Global.isLogin = false;
		               
		               Global.loginTime = currentTime;
		                
		               return;
	                }
	          	}
            }
	        
	        // Reached when no network is disconnected; the time is still recorded so the throttle
	        // applies either way.
	        Global.loginTime = currentTime;
        }
        else
        {
        	Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }
    
	/**
	 * Builds a notification with the app icon and the title as ticker, whose tap opens
	 * MainActivity as a launcher-style start.
	 */
	private void showNotification(Context mContext, String title,String message){
	    String tickerText = title;
	    String contentTitle = title;
	    String contentText = message;
	    //定义状态栏显示的通知文本提示
	    CharSequence tickerText1 = tickerText;
	    //定义通知的显示时间
	    long when = System.currentTimeMillis();
	    //创建一个通知
	    NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);  
	    int icon = R.drawable.ic_launcher;
	    Notification notification=new Notification(icon, tickerText1, when);
	    Intent notificationIntent = new Intent();
	        
	    Bundle mBundle = new Bundle();  
	    notificationIntent.setClass(mContext, MainActivity.class);
	    notificationIntent.putExtras(mBundle);
	    notificationIntent.setAction(Intent.ACTION_MAIN);
	    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // setFlags overwrites everything set before, so only RESET_TASK_IF_NEEDED and NEW_TASK
	    // remain; NEW_TASK is needed to start an activity from a receiver context.
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED  | Intent.FLAG_ACTIVITY_NEW_TASK); 
	    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
	    // newest intent is the one delivered.
	    PendingIntent mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);  
	    
	    notification.setLatestEventInfo(mContext, contentTitle, contentText, mContentIntent); 
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    
	    // The id comes from the current time cut to int, so alarms posted at different
	    // milliseconds get separate notifications instead of replacing each other.
	    mNotificationManager.notify((int)when, notification);
	}
}
