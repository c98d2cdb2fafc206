/*
 * Fills one row per WifiInfo, showing only its SSID, and reads DataSource on every call, so a new
 * scan put into that list shows once the view is refreshed.
 */
package ppt.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ppt.cam.Data.WifiInfo;

import x.ppt.cam.R;

/**
 * Shows the SSID of each network of a camera's Wi-Fi scan in item_wifi_list rows. DataSource is the caller's list itself.
 */
public class xWifiListAdapter extends BaseAdapter
{
    /**
     * Built once from the constructor's context and shared by every row.
     */
    private LayoutInflater mGroupInflater;
    public List<WifiInfo> DataSource;

    public xWifiListAdapter(Context c, List<WifiInfo> DataSourceList)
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
        // Row ids are positions, so they do not follow an entry when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Only a null convertView is inflated. The SSID is set every time, so a recycled row shows
        // the current network and not the one it last held.
        if (convertView == null) {
            convertView = this.mGroupInflater.inflate(R.layout.item_wifi_list, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.textView)).setText(DataSource.get(position).getSSID());

        return convertView;
    }

}
