/*
 * Shows a fixed about screen from the main_about layout and has no other logic.
 */
package ppt.cam.Main;

import android.app.Activity;
import android.os.Bundle;

import x.ppt.cam.R;

public class AboutView extends Activity 
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_about);
	}	

}
