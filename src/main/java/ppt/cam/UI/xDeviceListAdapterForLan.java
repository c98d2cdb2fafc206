/*
 * Fills one row per DevInfo, showing only the device id, and reads DataSource on every call, so
 * additions to that list appear once the list view is refreshed.
 */
package ppt.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ppt.cam.Data.DevInfo;

import x.ppt.cam.R;

/**
 * Shows the id of each camera found on the LAN in item_dev_list rows. DataSource is the caller's list itself.
 */
public class xDeviceListAdapterForLan extends BaseAdapter
{
    /**
     * Built once from the constructor's context and reused for every row the list asks for.
     */
    private LayoutInflater mGroupInflater;
    public List<DevInfo> DataSource;

    public xDeviceListAdapterForLan(Context c, List<DevInfo> DataSourceList)
    {
        this.mGroupInflater = LayoutInflater.from(c);

        DataSource = DataSourceList;
    }

    @Override
    public int getCount()
    {
        return DataSource.size();
    }

    @Override
    public Object getItem(int position)
    {
        return DataSource.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Positions double as ids, so after the list changes an id no longer names the same
        // device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A row handed back for reuse keeps its layout, so only a null convertView costs an
        // inflation. The text is set on every call, so a reused row never keeps an earlier
        // device's id.
        if (convertView == null) {
            convertView = this.mGroupInflater.inflate(R.layout.item_dev_list, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.devname_text)).setText(DataSource.get(position).getDevId());

        return convertView;
    }

}
