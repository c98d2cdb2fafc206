/*
 * Process-wide static state and small helpers. It holds login and LAN flags, a default user name,
 * password and host, and the timestamps MyReceiver uses to throttle alarms and connectivity
 * handling. It also builds the storage root path and offers helpers to create a directory, reverse
 * a file array and format a byte count.
 */
package ppt.Studio.Core;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

public class Global {

	public static boolean isInitLan = false;
	public static boolean isLogin = false;
	public static String Name = "demo_user";
	public static String Password = "YOUR_PASSWORD";
	public static String Host = "camserver.example";
	
	/**
	 * Time in milliseconds of the last alarm MyReceiver showed; alarms arriving within 2000 ms of
	 * it are dropped.
	 */
	public static long pushTime = 0;
	/**
	 * Time in milliseconds of the last connectivity broadcast MyReceiver handled; broadcasts
	 * within 5000 ms of it are ignored.
	 */
	public static long loginTime = 0;


	/**
	 * Computed once at class load from the external storage directory, with a trailing slash so
	 * file names can be appended directly.
	 */
	public final static String root = Environment.getExternalStorageDirectory() + "/MySmartCam/";

	static public void CheckDir(String DirFullPath)
	{
		if(DirFullPath == null) return;
		// Blank or whitespace-only paths are ignored; mkdirs also creates missing parent folders,
		// and its result is not checked.
		if(DirFullPath.trim().length() <= 0) return;
		
		File sdDir = new File(DirFullPath);
		if (!sdDir.exists())
			sdDir.mkdirs();
	}
	
	/**
	 * Reverses the array in place and returns the same array; null or empty input is returned
	 * unchanged.
	 */
	public static File[] sortFileList(File[] files) { //reverse file list order
		if(  (files != null) && (files.length > 0) )
		{
	        // Swaps mirrored pairs up to the midpoint, so in an odd-length array the middle
	        // element stays put; with 5 files, i runs 0 and 1.
	        for( int i=0; i<files.length/2; i++ ) {
	            File temp = files[i];
	            files[i] = files[files.length-1-i];
	            files[files.length-1-i] = temp;
	        }
		}		
		return files;
	}
    
	public static String FormetFileSize(long fileS) 
	{		//文件大小格式化
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";

		// Picks the largest unit below the next power of 1024, e.g. 1536 fails the first test,
		// passes the second and becomes 1536/1024 = "1.50K".
		if (fileS < 1024) 
		{
			fileSizeString = df.format((double) fileS) + "B";
		}
		
		else if (fileS < 1048576) 
		{
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} 
		else if (fileS < 1073741824) 
		{
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} 
		else 
		{
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		
		return fileSizeString;
	}
	

	
}
