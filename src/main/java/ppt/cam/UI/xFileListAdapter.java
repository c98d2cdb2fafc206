/*
 * Binds a list of Screenshot records to file rows, reusing the sd-file row layout and its name and
 * size text views. Rows are inflated only when none can be recycled, and the holder stays on the
 * row as its tag. DataSource is held by reference, and a null list gives zero rows.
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

import x.ppt.cam.R;

public class xFileListAdapter extends BaseAdapter
{
    private String tag = getClass().getName();

    private Context context;
    private LayoutInflater mGroupInflater;
    public List<Screenshot> DataSource;
    private View.OnClickListener IconOnClickListener;

    public xFileListAdapter(Context c, List<Screenshot> DataSourceList)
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
        // Returns null for every position, so callers must read DataSource for the record.
        return null;
    }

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
            if (convertView == null) {
                convertView = this.mGroupInflater.inflate(
                        R.layout.item_sdfile_list, null);
                holder = new ItemHolder();
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // Explicit parameters are needed because the row was inflated with no parent.
                convertView.setLayoutParams(lp);
                holder.O = (TextView) convertView
                		.findViewById(R.id.filename);
                holder.S = (TextView) convertView
                		.findViewById(R.id.filesize);

                convertView.setTag(holder);
            }
            else {
                holder = (ItemHolder) convertView.getTag();
            }

            Screenshot info = null;
            if (DataSource != null) {
                // A position past the list's end throws. The catch prints it and returns the row
                // unchanged.
                info = DataSource.get(position);
            }

            if (info != null && holder != null) {

                // Name and Size are shown exactly as stored. No unit is added here, unlike
                // xSdFileListAdapter, which appends MB.
                holder.O.setText(info.Name);
                holder.S.setText(info.Size);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

}
