/*
 * Stores one PNG blob per device id in the Thumbnail table. Set compresses a Bitmap and replaces
 * any earlier row for that id; Get reads the blob into a new instance, whose GetBitmap decodes it.
 * Instances made by the constructor hold no image, so GetBitmap is for what Get returns.
 */
package ppt.cam.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * The last frame of each camera, stored as PNG in the database and shown in the lists. Get
 * returns an instance holding that camera's picture, or null when none is stored.
 */
public class DataBaseOfThumbnail
{
	private Context context;
	/**
	 * Set only by Get; on instances made by the constructor it is null, and GetBitmap would throw
	 * NullPointerException.
	 */
	private byte[] Image;

	static final String TableName = "Thumbnail";

	public DataBaseOfThumbnail(Context DataBaseContext)
	{
		context = DataBaseContext;
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();
			db.execSQL("CREATE TABLE IF NOT EXISTS "+TableName+" (Devid VARCHAR PRIMARY KEY,Image BLOB)");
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
	 * Stores the picture for that id, replacing the one stored before.
	 */
	public void Set(String id, Bitmap bitmap)
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality value.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues values = new ContentValues();
		values.put("Devid", id);
		values.put("Image", png.toByteArray());

		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();
			// Devid is the primary key, so replace overwrites that id's row instead of adding one.
			// Errors from opening the database are not caught here and reach the caller.
			db.replace(TableName, null, values);
		}
		finally
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
	}

	public DataBaseOfThumbnail Get(String id)
	{
		DataBaseOfThumbnail T = null;
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try
		{
			DBHelper = new DatabaseHelper(context, null);
			db = DBHelper.getWritableDatabase();
			Cursor cursor = db.query(TableName, new String[]{"Image"}, "Devid=?", new String[]{id}, null, null, null);
			if (cursor.moveToFirst())
			{
				// The new instance runs CREATE TABLE IF NOT EXISTS again, which does nothing once
				// the table exists.
				T = new DataBaseOfThumbnail(context);
				T.Image = cursor.getBlob(0);
			}
			cursor.close();
		}
		catch (SQLException e)
		{
			T = null;
		}
		finally
		{
			if (db != null) db.close();
			if (DBHelper != null) DBHelper.close();
		}
		return T;
	}

	public Bitmap GetBitmap()
	{
		// decodeByteArray returns null when the bytes do not decode.
		return BitmapFactory.decodeByteArray(Image, 0, Image.length);
	}
}
