/*
 * Shows an array of strings as a pick list and marks the entry that equals the current choice. For
 * each row, getView sets the text and shows the mark image only when the entry equals name, hiding
 * it otherwise. Rows are recycled through the holder kept as the view tag. A null array gives zero
 * rows.
 */
package ppt.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import x.ppt.cam.R;

public class xSelectListAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater mGroupInflater;
    public String[] DataSource;
    /**
     * Compared with each entry through name.equals, so it must be non-null. A null value throws
     * inside getView's try and leaves the row unbound.
     */
    public String name;
    public xSelectListAdapter(Context c, String[] DataSourceList, String name)
    {
        this.context = c;
        this.name = name;
        this.mGroupInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        DataSource = DataSourceList;
    }

    @Override
    public int getCount()
    {
        int count = 0;
        if (DataSource != null) {
            count = DataSource.length;
        }
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null for every position, so callers read DataSource by index.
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
                        R.layout.item_select_list, null);
                holder = new ItemHolder();
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                convertView.setLayoutParams(lp);
                // The holder is tagged before its fields are filled. This is harmless because the
                // tag refers to the same object.
                convertView.setTag(holder);
                holder.N = (TextView) convertView.findViewById(R.id.item_text);
                holder.T = (ImageView) convertView.findViewById(R.id.item_img);
            }
            else {
                holder = (ItemHolder) convertView.getTag();
            }
            
            // The match is exact and case-sensitive. Every entry equal to name gets the mark,
            // including duplicates.
            if(name.equals(DataSource[position]))
            {
            	holder.T.setVisibility(View.VISIBLE);
            }
            else
            {
            	// GONE rather than INVISIBLE, so unmarked rows leave no gap for the image.
            	// Resetting it also clears a mark left on a recycled row.
            	holder.T.setVisibility(View.GONE);
            }
            holder.N.setText(DataSource[position]);

        }
        catch (Exception e) {
            // Failures, such as a position past the array's end, are only printed, and the row is
            // returned as it was.
            e.printStackTrace();
        }

        return convertView;
    }

}
