/*
 * Plain holder of public view references that the list adapters fill once per inflated row and
 * store with setTag, so recycled rows skip findViewById.
 */
package ppt.cam.UI;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ItemHolder
{
    public View I;
    public TextView N;
    public TextView O;
    public TextView S;
    public ImageView T;
    public ImageView SI;
    public ImageView TI;
    public ProgressBar P;
    public Button B;
    public CheckBox CB;
}
