/*
 * SQLite store for device records in table DevInfo6, keyed by a unique Devid with name, password
 * and a WanPassWord column. The context constructor creates the table if needed. Each database
 * method then opens its own DatabaseHelper and writable database and closes both in finally, so no
 * connection is held between calls. Methods need the context set at construction, and Del(Context)
 * replaces it. Query failures become empty results or false, while update and insert print the
 * stack trace.
 */
package ppt.cam.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DataBaseOfDev
{
	private String TAG = getClass().getName();
	private Context context;
	
	private String Devid;
	private String Name;
	private String Password;
	private String CallType;
	private int Channel;
	private String AudioType;
	private int Hkid;
	
	static final String TableName = "DevInfo6";
	/**
	 * This order fixes the cursor indices used below: 0 Devid, 1 Name, 2 Password, 3 WanPassWord.
	 */
	static final String TableColumn[] = new String[]{"Devid","Name","Password","WanPassWord"};
				
	public DataBaseOfDev()
	{
		
	
	}
	
	public DataBaseOfDev(Context DataBaseContext)
	{
		context = DataBaseContext;
		if(context == null) return;
			
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;

		try 
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();
			// Devid is UNIQUE, so inserting an existing Devid is rejected. Id autoincrements and
			// gives the newest-first order in GetDevList.
			String sql = "CREATE TABLE IF NOT EXISTS "+TableName+" (Id INTEGER PRIMARY KEY AUTOINCREMENT,Devid VARCHAR UNIQUE,Name VARCHAR,Password VARCHAR,WanPassWord VARCHAR)";
			db.execSQL(sql);
		}
		catch (SQLException e)
		{
			// Returning here still runs finally, so the database and helper are closed.
			return;
		}
		finally
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
	}
	
	public void update(DevInfo data)
	{
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		
		try 
		{
			DBHelper = new DatabaseHelper(context, null);
			
			db = DBHelper.getWritableDatabase();
			// Commits only when at least one row matched the Devid; otherwise endTransaction rolls
			// back. Only Name and Password change; WanPassWord is left as it is.
			db.beginTransaction();
				
			ContentValues values = new ContentValues();
			values.put("Name", data.getName());
			values.put("Password", data.getPassword());
			if(db.update(TableName, values, "Devid=?", new String[]{String.valueOf(data.getDevId())}) > 0)
				db.setTransactionSuccessful();
			
			db.endTransaction();
		} 
		catch (Exception exception)
		{
			exception.printStackTrace();
		} 
		finally 
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
	}
	
	public void insert(DevInfo data)
	{
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		
		try 
		{
			ContentValues values = new ContentValues();
			values.put("Devid", data.getDevId());
			values.put("Name", data.getName());
			// SQLite column names are case-insensitive, so "PassWord" writes the Password column.
			// WanPassWord is not set and stays NULL.
			values.put("PassWord", data.getPassword());
			
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();
			db.insert(TableName, null, values);
		} 
		catch (Exception exception)
		{
			exception.printStackTrace();
		} 
		finally 
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}		
	}
	
	public List<DevInfo> GetDevList()
	{
		List<DevInfo> item = null;
	
		// Returns null rather than an empty list when no context was given.
		if(context == null)  return item;
		if(item == null)  item = new ArrayList<DevInfo>();
		
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		
		try 
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();

			// Sorted by Id descending, so the most recently inserted device comes first.
			Cursor cursor = db.query(TableName,TableColumn,null,null,null,null,"id desc");
			Integer RowCount = cursor.getCount();
			if(RowCount > 0)
			{
				while (cursor.moveToNext()) 
				{
					DevInfo info  = new DevInfo(); 
					
					info.setDevId(cursor.getString(0));	
					info.setName(cursor.getString(1));
					info.setPassword(cursor.getString(2));
				
					item.add(info);
				}
			}
			cursor.close();
		} 
		catch (SQLException e) 
		{
			// On error the caller gets an empty list instead of a partial one.
			if(item != null) item.clear();
		} 
		finally 
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
		      
		return item;
	}
	
	/**
	 * Replaces the stored context, then drops the whole device table.
	 */
	public boolean Del(Context DBContext)
	{
		context = DBContext;
		return DelTable(TableName);
	}

	public String getWanPassWord(String DevId)
	{
		String WanPWd = "";
		if(context == null)  return WanPWd;
		if(DevId == null)  return WanPWd;
		if(DevId.length() <= 0)  return WanPWd;
		

		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		
		try 
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();

			// Reads index 3 only when exactly one row matches; no match or an error gives "". A
			// stored NULL comes back as null.
			Cursor cursor = db.query(TableName,TableColumn,"Devid=?",new String[]{DevId},null,null,null);
			Integer RowCount = cursor.getCount();
			if(RowCount == 1)
			{
					cursor.moveToFirst();
					WanPWd = cursor.getString(3);
					Log.v(TAG, "WanPWd = "+cursor.getString(0));	
					Log.v(TAG, "WanPWd = "+cursor.getString(1));
			}
			cursor.close();
		} 
		catch (SQLException e) 
		{
			WanPWd = "";
		} 
		finally 
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
		      
		return WanPWd;		
	}
	
	public String getPassWord(String DevId)
	{
		String passWd = "";
		if(context == null)  return passWd;
		if(DevId == null)  return passWd;
		if(DevId.length() <= 0)  return passWd;
		

		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		
		try 
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();

			Cursor cursor = db.query(TableName,TableColumn,"Devid=?",new String[]{DevId},null,null,null);
	
			Integer RowCount = cursor.getCount();
			// Same lookup as getWanPassWord, returning index 2 (Password).
			if(RowCount == 1)
			{
					cursor.moveToFirst();
					passWd = cursor.getString(2);
			}
			cursor.close();
		}
		catch (SQLException e) 
		{
			passWd = "";
		} 
		finally 
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
		      
		return passWd;		
	}
	
	public boolean Del(String DevId)
	{
		boolean bRet = false;
		if(context == null)  return bRet;
		if(DevId == null)  return bRet;
		// Trims the id before lookup and deletes only when exactly one row matches; the result is
		// true only if the delete removed a row.
		DevId = DevId.trim();
		if(DevId.length() <= 0)  return bRet;
		

		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		
		try 
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();

			Cursor cursor = db.query(TableName,TableColumn,"Devid=?",new String[]{DevId},null,null,null);
			Integer RowCount = cursor.getCount();
			Log.v(TAG, "RowCount="+RowCount);	
			if(RowCount == 1)
			{
					cursor.moveToFirst();
					Log.v(TAG, "Del="+DevId);
					if(db.delete(TableName, "Devid=?", new String[]{DevId}) > 0) bRet = true;
			}
			cursor.close();
		} 
		catch (SQLException e) 
		{
			bRet = false;
		} 
		finally 
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
		      
		return bRet;
	}
	
	/**
	 * Drops the named table; the parameter hides the class constant. Dropping a missing table
	 * throws and gives false. The table stays gone until a new DataBaseOfDev(context) recreates
	 * it.
	 */
	public boolean DelTable(String TableName)
	{
		boolean bRet = false;
		if(context == null)  return bRet;

		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		
		try 
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();
			String sql = "drop table "+TableName;
			db.execSQL(sql);
			bRet = true;
		} 
		catch (SQLException e) 
		{
			bRet = false;
		} 
		finally 
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
		      
		return bRet;
	}
}
