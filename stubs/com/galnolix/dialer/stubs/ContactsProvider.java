package com.galnolix.dialer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), for Robolectric
 * runs, which have none. Raw contacts and their data rows (name, phone) live in an in-memory
 * SQLite database; it answers only what the app asks: inserts (applyBatch comes from
 * ContentProvider), phone lookup, the phone list and one data row.
 */
public class ContactsProvider extends ContentProvider
{
	private SQLiteDatabase db;

	@Override
	public boolean onCreate ()
	{
		db = SQLiteDatabase.create (null);
		db.execSQL ("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
		db.execSQL ("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
		// one row for each phone, with the name of its contact, under the columns the app asks for
		db.execSQL ("CREATE VIEW phones AS SELECT p._id AS _id, n.data1 AS display_name, p.data1 AS data1,"
			+ " p.data1 AS number, p.data2 AS data2 FROM data p LEFT JOIN data n"
			+ " ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = 'vnd.android.cursor.item/name'"
			+ " WHERE p.mimetype = 'vnd.android.cursor.item/phone_v2'");
		return true;
	}

	@Override
	public Uri insert (Uri uri, ContentValues values)
	{
		// raw_contacts or data
		return ContentUris.withAppendedId (uri, db.insert (uri.getPathSegments ().get (0), null, values));
	}

	@Override
	public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String last = uri.getLastPathSegment ();
		if (uri.getPathSegments ().get (0).equals ("phone_lookup"))
			return db.query ("phones", projection, "number = ?", new String[] { last }, null, null, null);
		if (TextUtils.isDigitsOnly (last))
			return db.query ("phones", projection, "_id = ?", new String[] { last }, null, null, null);
		return db.query ("phones", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType (Uri uri)
	{
		return null;
	}

	@Override
	public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int delete (Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
