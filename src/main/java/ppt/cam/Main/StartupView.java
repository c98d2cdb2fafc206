/*
 * Shows a splash layout, then opens MainActivity and finishes itself. It does this at once when
 * Global.isLogin is set, clearing the flag, or otherwise from DelayTimerThread after a delay.
 */
package ppt.cam.Main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ppt.Studio.Core.Global;

import x.ppt.cam.R;

public class StartupView extends Activity 
{
	private DelayTimerThread m_dtt;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.startup);
		
		if(Global.isLogin)
		{
			Global.isLogin=false;
			
			goMain();
		}
		else
		{
			m_dtt = new DelayTimerThread();
			m_dtt.start();
		}
	}
	
	// Back or a turn of the screen ends this splash's timer, so Main opens only from the splash on
	// screen.
	@Override
	protected void onDestroy()
	{
		if(m_dtt != null) m_dtt.interrupt();
		super.onDestroy();
	}
	
	class DelayTimerThread extends Thread
	{
		public void run()
		{
			try
			{
				// Counts finished one-second sleeps. The check runs after each sleep, so goMain
				// fires on the third pass, about three seconds in.
				int timeout=0;
				while(true)
				{
					System.out.println(timeout);
				 	Thread.sleep(1 * 1000);
				 	if(timeout==2)
				 	{
                		goMain();
                		return;
					}
					timeout++;
				}
			}
			catch(Exception e){}
		}
	}
	
	private void goMain()
	{
		Intent i=new Intent();
		i.setClass(this, MainActivity.class);
		startActivity(i);
		// finish removes the splash, so Back from Main does not return to it.
		finish();
	}

}
