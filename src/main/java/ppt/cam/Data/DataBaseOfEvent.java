/*
 * Keeps alarm events in the EventInfo table of the shared SQLite database. The constructor creates
 * the table if needed, insert adds a row, GetEventList reads all rows, and the Del methods remove
 * rows by time or remove them all. No connection is held between calls, so each call opens and
 * closes its own.
 */
package ppt.cam.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored alarm events. Like DataBaseOfDev, every method opens its own helper and database and
 * closes both in finally.
 */
public class DataBaseOfEvent
{
	/**
	 * Replaced by Del(Context); every later call opens the database through it.
	 */
	private Context context;

	static final String TableName = "EventInfo";
	/**
	 * The order of these columns is the index order GetEventList reads, matching EventInfo's
	 * constructor arguments.
	 */
	static final String TableColumn[] = new String[]{"Title","Message","Time"};

	public DataBaseOfEvent(Context DataBaseContext)
	{
		context = DataBaseContext;
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();
			// IF NOT EXISTS lets every construction run this; an SQLException is only printed.
			db.execSQL("CREATE TABLE IF NOT EXISTS "+TableName+" (Id INTEGER PRIMARY KEY AUTOINCREMENT,Title VARCHAR,Message VARCHAR,Time VARCHAR)");
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
	}

	public void insert(String title, String message, String time)
	{
		ContentValues values = new ContentValues();
		values.put("Title", title);
		values.put("Message", message);
		values.put("Time", time);

		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();
			// Id comes from AUTOINCREMENT, which sets the order GetEventList returns.
			db.insert(TableName, null, values);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
	}

	/**
	 * Newest events come first.
	 */
	public List<EventInfo> GetEventList()
	{
		List<EventInfo> item = new ArrayList<EventInfo>();
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();
			// "Id desc" puts the row inserted last first.
			Cursor cursor = db.query(TableName,TableColumn,null,null,null,null,"Id desc");
			while (cursor.moveToNext())
			{
				item.add(new EventInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
			}
			cursor.close();
		}
		catch (SQLException e)
		{
			// A failure gives an empty list rather than a partial one.
			item.clear();
		}
		finally
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
		return item;
	}

	/**
	 * Deletes the events stored at that time. True when a row was deleted.
	 */
	public boolean Del(String time)
	{
		// Every row whose time string matches exactly is removed.
		return delete("Time=?", new String[]{time}) > 0;
	}

	/**
	 * Deletes every event.
	 */
	public boolean Del(Context DBContext)
	{
		context = DBContext;
		// A null where clause deletes all rows and the count is then 0 or more, even for an empty
		// table, so this is false only when delete returned -1.
		return delete(null, null) >= 0;
	}

	private int delete(String where, String[] args)
	{
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();
			return db.delete(TableName, where, args);
		}
		catch (SQLException e)
		{
			// -1 marks failure for both Del methods.
			return -1;
		}
		finally
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
	}
}
