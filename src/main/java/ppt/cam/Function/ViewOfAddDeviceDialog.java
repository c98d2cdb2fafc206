/*
 * A themed dialog that shows the add-device layout when created; it keeps the context and the
 * activity handed to its constructor in package-visible fields.
 */
package ppt.cam.Function;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import x.ppt.cam.R;

public class ViewOfAddDeviceDialog extends Dialog{
	
	Context context;
	Activity listViewActivity;
	
	public ViewOfAddDeviceDialog(Context context, int theme, Activity ListViewActivity){
		super(context, theme);
		this.context = context;
		this.listViewActivity = ListViewActivity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_add_dialog);
	}
	
}
