/*
 * Shows the .png and .avi files in the Global.root folder as a swipe list, opens a tapped file in
 * an external viewer, and deletes a file on swipe. getFileList scans the folder and stores the
 * result in ScreenshotData, the same list handed to the adapter, so positions from the view index
 * straight into it. bindFileList rebuilds the adapter and click listener on create and again on
 * every resume, so files added while away show up.
 */
package ppt.cam.Main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ppt.Studio.Core.Global;
import ppt.cam.Data.DataBaseOfEvent;
import ppt.cam.UI.DensityUtil;
import ppt.cam.UI.Screenshot;
import ppt.cam.UI.SwipeMenuListView.SwipeMenu;
import ppt.cam.UI.SwipeMenuListView.SwipeMenuCreator;
import ppt.cam.UI.SwipeMenuListView.SwipeMenuItem;
import ppt.cam.UI.SwipeMenuListView.SwipeMenuListView;
import ppt.cam.UI.xFileListAdapter;

import x.ppt.cam.R;

public class FileView extends Activity 
{
	
	private List<Screenshot> ScreenshotData;
	private SwipeMenuListView fileListView;
	private xFileListAdapter fileAdapter;
	DataBaseOfEvent ebv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_file);
		
		initView();
		bindFileList();
	}
	
	@Override 
	protected void onResume() 
	{  
	      bindFileList();
	      
	      super.onResume();
	}  
	
	private void initView() {
		SwipeMenuCreator creator ;
		fileListView = (SwipeMenuListView)findViewById(R.id.file_list);

		// step 1. create a MenuCreator
		creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// One delete item per row, reached as menu index 0.
				SwipeMenuItem openItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(0xf9,
						0x3f, 0x25)));
				// set item width
				openItem.setWidth(DensityUtil.dip2px(FileView.this, 80));
				// set item title
				openItem.setTitle(getResources().getString(R.string.DeviceList_Delete_Device_Title));
				// set item title fontsize
				openItem.setTitleSize(18);
				// set item title font color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(openItem);
			}
		};
		// set creator
		fileListView.setMenuCreator(creator);
		fileListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() 
		{
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) 
			{ 
				switch (index) {
				case 0:
					// Name is the bare file name, so the full path is rebuilt from Global.root.
					String path = ScreenshotData.get(position).Name;
					
					String rootDir = Global.root;
			        File file = new File(rootDir + path);
			        System.out.println(rootDir + path);
			        // The row is removed whether or not the file existed and whether or not delete
			        // succeeded.
			        if (file.exists()) {
			            file.delete();
			        }

			        ScreenshotData.remove(position);
			        
			        // Points the adapter at the shortened list and redraws it.
			        fileAdapter.DataSource=ScreenshotData;
			        
			        fileAdapter.notifyDataSetChanged();
				    break;
				default:
					break;
				}
				return false;
			}
		});

	}
	
	private void bindFileList() 
	{
		fileAdapter = new xFileListAdapter(this, getFileList());
        fileListView.setAdapter(fileAdapter);
        
        fileListView.setOnItemClickListener(new ScreenshotClickListener());
	}
	
	/**
	 * Lists the .png screenshots and .avi recordings found in Global.root.
	 */
	private List<Screenshot> getFileList() 
	{
		List<Screenshot> screenshots=new ArrayList<Screenshot>();
        File Pdir = new File(Global.root);
        // listFiles returns null when Global.root is not a readable directory, and the method then
        // returns an empty list.
        if(Pdir.listFiles()!=null)
        {
	        File[] fileList = Global.sortFileList(Pdir.listFiles());
		
			for (File f : fileList) 
			{
	            // Only these two endings are kept, and the check is case-sensitive. For example,
	            // a.png becomes type S, b.avi becomes type R, and a.PNG or c.jpg is left out.
	            // Entries follow the order Global.sortFileList returns.
	            if (f.getName().endsWith(".png")) {
	            	screenshots.add(new Screenshot(f.getName(), f.getAbsolutePath(),Global.FormetFileSize(f.length()),"","S"));
	            } else if(f.getName().endsWith(".avi")) {
	            	screenshots.add(new Screenshot(f.getName(), f.getAbsolutePath(),Global.FormetFileSize(f.length()),"","R"));
	            }
			}
			ScreenshotData=screenshots;
			
			return screenshots;
        }
        return screenshots;
    }

	
    class ScreenshotClickListener implements AdapterView.OnItemClickListener
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			String path =  ScreenshotData.get(position).FilePath;
			if(ScreenshotData.get(position).Type.equals("R"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
				startActivity(intent);	
			}
		}
    }
}
