/*
 * Binds a list of EventInfo to rows that show each event's title, message and time. A row is
 * inflated only when none can be recycled, and its holder travels with it as the view tag.
 * DataSource is the caller's list, held by reference; the row count follows its size and is zero
 * when the list is null.
 */
package ppt.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ppt.cam.Data.EventInfo;

import x.ppt.cam.R;

public class xEventListAdapter extends BaseAdapter
{
    private String tag = getClass().getName();

    private Context context;
    private LayoutInflater mGroupInflater;
    public List<EventInfo> DataSource;
    private View.OnClickListener IconOnClickListener;

    public xEventListAdapter(Context c, List<EventInfo> DataSourceList)
    {
        this.context = c;
        this.mGroupInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        DataSource = DataSourceList;
    }

    @Override
    public int getCount()
    {
        int count = 0;
        if (DataSource != null) {
            count = DataSource.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null for every position, so callers that need the event read DataSource
        // directly.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the position itself.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        try {
            ItemHolder holder;
            // The three text views are looked up only when a row is first inflated. Recycled rows
            // reuse them through the tag.
            if (convertView == null) {
                convertView = this.mGroupInflater.inflate(
                        R.layout.item_event_list, null);
                holder = new ItemHolder();
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // Needed because inflating with a null parent leaves the row without list layout
                // parameters.
                convertView.setLayoutParams(lp);
                holder.N = (TextView) convertView
                        .findViewById(R.id.alarm_title_text);
                holder.O = (TextView) convertView
                        .findViewById(R.id.alarm_info_text);
                holder.S = (TextView) convertView
                        .findViewById(R.id.alarm_time_text);

                convertView.setTag(holder);
            }
            else {
                holder = (ItemHolder) convertView.getTag();
            }

            EventInfo info = null;
            if (DataSource != null) {
                // A position past the list's end throws here. The catch below returns the row
                // still showing its old text.
                info = DataSource.get(position);
            }

            // A null element leaves a recycled row's previous texts in place.
            if (info != null && holder != null) {

                holder.N.setText(info.getTitle());
                holder.O.setText(info.getMessage());
                holder.S.setText(info.getTime());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

}
