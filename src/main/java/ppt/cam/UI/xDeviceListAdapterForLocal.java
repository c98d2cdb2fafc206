/*
 * Binds a list of DevInfo to device rows. getView inflates or recycles a row, reads the device at
 * the given position, and sets the row's thumbnail, id, name, status views and checkbox from that
 * device. DataSource is the caller's list, held by reference, and the checkbox listener writes
 * each row's checked state back into its element. The click listener passed to the constructor
 * goes on each row's settings layout, and that layout's tag carries the row position.
 */
package ppt.cam.UI;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ppt.cam.Data.DataBaseOfThumbnail;
import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

public class xDeviceListAdapterForLocal extends BaseAdapter
{
    private String tag = getClass().getName();

    private Context context;
    private LayoutInflater mGroupInflater;
    /**
     * Not copied. getView and the checkbox listener index it directly, so it must hold an element
     * for every position below getCount.
     */
    public List<DevInfo> DataSource;
    /**
     * Attached once to each newly inflated row's settings layout, not again on each rebind.
     */
    private View.OnClickListener IconOnClickListener;

    public xDeviceListAdapterForLocal(Context c,
            List<DevInfo> DataSourceList,
            View.OnClickListener IconOnClickListener)
    {
        this.context = c;
        this.mGroupInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.IconOnClickListener = IconOnClickListener;

        DataSource = DataSourceList;
    }

    /**
     * A null DataSource gives zero rows instead of throwing.
     */
    @Override
    public int getCount()
    {
        int count = 0;
        if (DataSource != null) {
            count = DataSource.size();
        }
        return count;
    }

    /**
     * Returns null for every position, so a caller that needs the device reads DataSource itself.
     */
    @Override
    public Object getItem(int position)
    {
        return null;
    }

    /**
     * The row id is simply the position, so ids move when the list is reordered.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        try {
            ItemHolder holder;
            // A row is inflated only when there is nothing to recycle. The else branch depends on
            // every recycled view having received its holder tag here.
            if (convertView == null) {
                convertView = this.mGroupInflater.inflate(
                        R.layout.item_localdev_list, null);
                holder = new ItemHolder();
                // Explicit list layout parameters are needed because the row is inflated with a
                // null parent and so carries none.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                convertView.setLayoutParams(lp);
                holder.N = (TextView) convertView
                        .findViewById(R.id.local_list_id);
                holder.T = (ImageView) convertView
                        .findViewById(R.id.local_list_thumbnail);
                holder.O = (TextView) convertView
                        .findViewById(R.id.local_list_name);
                holder.S = (TextView) convertView
                        .findViewById(R.id.local_list_status);
                holder.I = (RelativeLayout) convertView
                        .findViewById(R.id.local_list_setting_layout);
                holder.I.setOnClickListener(IconOnClickListener);

                holder.P = (ProgressBar) convertView
                        .findViewById(R.id.local_list_progress);
                holder.SI = (ImageView) convertView
                        .findViewById(R.id.local_list_status_icon);
                holder.TI = (ImageView) convertView
                        .findViewById(R.id.local_list_thumbnail_icon);
                holder.CB = (CheckBox)convertView.findViewById(R.id.local_list_checkbox);

                convertView.setTag(holder);
            }
            else {
                holder = (ItemHolder) convertView.getTag();
            }

            DevInfo info = null;
            if (DataSource != null) {
                // If the position is past the list's end, get throws. The outer catch then returns
                // the row still showing its previous binding.
                info = DataSource.get(position);
            }

            if (info != null && holder != null) {

                // A new DataBaseOfThumbnail is created on each bind and queried with the device
                // id. A null result falls back to a plain colour drawable.
                DataBaseOfThumbnail T = new DataBaseOfThumbnail(context).Get(info.getDevId());
                if (T != null)
                {
                    System.out.println(info.getDevId());
                    holder.T.setImageBitmap(T.GetBitmap());
                }
                else
                {
                    // The fallback must be set explicitly, or a recycled row would keep the
                    // previous device's bitmap.
                    holder.T.setImageDrawable(context.getResources().getDrawable(R.color.top_backgound_color));
                }
                holder.N.setText(info.getDevId());
                holder.O.setText(info.getName());

                // Visibility is set in both directions because recycled rows may have shown the
                // box for another device.
                if(info.isSelect())
                {
                    holder.CB.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.CB.setVisibility(View.GONE);
                }
                // The previous binding's listener is detached first, so setting a recycled box
                // from this device's flag leaves the earlier position's flag alone.
                holder.CB.setOnCheckedChangeListener(null);
                holder.CB.setChecked(info.isChecked());

                // status: 0 = getting, 1 = online, 2 = offline
                if (info.getStatus() == 0) {
                    // Status 0 shows the spinner in place of both icons. INVISIBLE keeps the
                    // icons' space, so the row does not shift when the status arrives.
                    holder.P.setVisibility(View.VISIBLE);
                    holder.SI.setVisibility(View.INVISIBLE);
                    holder.TI.setVisibility(View.INVISIBLE);

                    holder.S.setText(context.getResources().getString(
                            R.string.DeviceList_state_Getting));
                    holder.S.setTextColor(context.getResources().getColor(
                            R.color.main_list_state_color));
                }
                else if (info.getStatus() == 1) {
                    // Status 1 removes the spinner and shows both icons, with the connected
                    // thumbnail icon.
                    holder.P.setVisibility(View.GONE);
                    holder.SI.setVisibility(View.VISIBLE);
                    holder.TI.setVisibility(View.VISIBLE);

                    holder.TI.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.list_thumbnail_icon_conneced));
                    holder.N.setTextColor(context.getResources().getColor(
                            R.color.main_list_item_color));
                    holder.O.setTextColor(context.getResources().getColor(
                            R.color.main_list_item_color));
                    holder.S.setText(context.getResources().getString(
                            R.string.DeviceList_state_Online));
                    holder.S.setTextColor(context.getResources().getColor(
                            R.color.main_list_item_color));
                }
                else if (info.getStatus() == 2) {
                    // Status 2 swaps the thumbnail icon for the disconnected one and hides the
                    // status icon. Any other status value touches none of these views, so a
                    // recycled row keeps its previous look.
                    holder.TI.setVisibility(View.VISIBLE);
                    holder.TI.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.list_disconnect));
                    holder.P.setVisibility(View.GONE);
                    holder.SI.setVisibility(View.INVISIBLE);

                    holder.N.setTextColor(context.getResources().getColor(
                            R.color.main_list_item_color));
                    holder.O.setTextColor(context.getResources().getColor(
                            R.color.main_list_item_color));
                    holder.S.setText(context.getResources().getString(
                            R.string.DeviceList_state_Offline));
                    holder.S.setTextColor(context.getResources().getColor(
                            R.color.main_list_state_color));
                }
                // A fresh listener is created on each bind and captures this call's position. It
                // is attached only after setChecked above, so setting the box from the stored flag
                // does not fire it. Any exception while writing the flag, such as an index past a
                // shrunk list, is swallowed.
                holder.CB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
						try
						{
							if(isChecked)
							{
								Log.d(tag, "checked "+position+" "+DataSource.get(position).getDevId());
								DataSource.get(position).setChecked(true);
							}
							else
							{
								DataSource.get(position).setChecked(false);
								Log.d(tag, "unchecked "+DataSource.get(position).getDevId());
							}
						}catch(Exception e)
						{
							
						}
					}
				});
            }

            // Set on every bind, even when no device was found, so the settings click listener can
            // read the current position from the tag.
            holder.I.setTag(position);
        }
        catch (Exception e) {
            // Any binding failure is only printed, and the possibly half-bound row is still
            // returned.
            e.printStackTrace();
        }

        return convertView;
    }

}
