/*
 * Opens SmartCam.db at version 1 for every DataBaseOf* class.
 */
package ppt.cam.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database. Each DataBaseOf* class creates its own table itself.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	static final String DataBaseName = "SmartCam.db";
	static final int Version = 1;

	public DatabaseHelper(Context context, CursorFactory factory)
	{
		super(context, DataBaseName, factory, Version);
	}

	/**
	 * Left empty because tables come from each class's CREATE TABLE IF NOT EXISTS.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	/**
	 * Not called while Version stays 1; raising the version with this empty body changes no table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
