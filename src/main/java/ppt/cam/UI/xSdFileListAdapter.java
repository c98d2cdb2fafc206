/*
 * Binds SdFileInfo entries to rows showing each file's name up to its first dot and its size
 * followed by MB. Unlike the other adapters, it has no null guard or exception catch. The list
 * must be non-null, because getCount calls size on it directly.
 */
package ppt.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ppt.cam.Data.SdFileInfo;

import x.ppt.cam.R;

public class xSdFileListAdapter extends BaseAdapter {

	public List<SdFileInfo> list;
	// 上下文
	private Context context;
	/**
	 * One holder field is shared by all calls and overwritten on every getView. It only carries
	 * the current row's views within a single call.
	 */
	private ItemHolder holder = null;
	private LayoutInflater mInflater;

	public xSdFileListAdapter(Context context, List<SdFileInfo> mdata) {
		this.list = mdata;
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, rather than the file entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = this.mInflater.inflate(R.layout.item_sdfile_list, null);
			holder.N = (TextView) convertView.findViewById(R.id.filename);
			holder.S = (TextView) convertView.findViewById(R.id.filesize);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		if (this.list.size() != 0) {
			String name = this.list.get(position).getFileName();
			String size = this.list.get(position).getFileSize();
			// The text is cut at the first dot, if any. For example, "clip.mp4" gives "clip" and
			// "a.b.mp4" gives "a". The size gets "MB" appended, so "12" shows as "12MB".
			String nName = getFileName(position);
			// If either the name or the size is null, neither text is set, and a recycled row
			// keeps the previous file's texts.
			if (name != null && size != null) {
				holder.N.setText(nName);
				holder.S.setText(size + "MB");
			}
		}

		return convertView;
	}

	// file name without its extension
	public String getFileName(int position) {
		String name = this.list.get(position).getFileName();
		// A null name comes back as null, and a name with no dot comes back whole.
		return name == null || name.indexOf(".") < 0 ? name : name.substring(0, name.indexOf("."));
	}

}
