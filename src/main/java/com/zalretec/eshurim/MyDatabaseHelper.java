/*
 * Keeps the app owner's record in a local SQLite database through SQLiteOpenHelper, which runs
 * onCreate to build the owner table the first time the database file is opened. getOwner reads
 * back only the first row as a TableOwner, AddOwner inserts a row built from a TableOwner, and
 * UpdateOwner rewrites the row found by an earlier id. The column names are shared constants, so
 * the create statement, the cursor lookups and the ContentValues keys always use the same names.
 */
package com.zalretec.eshurim;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileNotFoundException;

public class MyDatabaseHelper extends SQLiteOpenHelper  {

	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file and calls
	 * onUpgrade when this one is higher.
	 */
	private static final int DATABASE_VERSION = 6;
	public MyDatabaseHelper(Context context) {
		super(context, dbName, null,DATABASE_VERSION);
	}

	/**
	 * Name of the database file, so a different name opens a separate, empty database instead of
	 * the existing one.
	 */
	static final String dbName="EshurimAppDB15";


	//
	// Owner table
	//
	static final String Owner_Table_Name="Owner_Table_Name";
	static final String Owner_ID="Owner_ID";
	static final String Owner_Name="Owner_Name";
	static final String Owner_Password="Owner_Password";
	static final String Owner_Phone="Owner_Phone";
	static final String Owner_Full_Phone="Owner_Full_Phone";
	static final String Owner_Email="Owner_Email";

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Owner_ID is declared INTEGER PRIMARY KEY, so it becomes SQLite's rowid alias and two
		// rows can never share an id; an insert with an id already present fails.
		String sql = "CREATE TABLE "+Owner_Table_Name+" ("+
				Owner_ID+" INTEGER PRIMARY KEY"+" , "+			// 0
				Owner_Name+" TEXT" +", "+						// 1
				Owner_Password+" TEXT"+", "+					// 2
				Owner_Phone+" TEXT" +", "+						// 3
				Owner_Full_Phone+" TEXT"+", "+					// 4
				Owner_Email +" TEXT)";

		db.execSQL(sql);
	}

	/**
	 * Returns null when the table is empty, when the cursor is null, or when any exception is
	 * thrown on the way. Columns are found by name, so the column order of SELECT * does not
	 * matter.
	 */
	TableOwner getOwner() {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "SELECT * FROM " +  Owner_Table_Name;
			Cursor res = db.rawQuery(sql, new String[] { });
			if (res != null) {
				int count = res.getCount();
				if (count > 0) {
					// A new cursor sits before the first row, so it must be moved before any value
					// is read.
					res.moveToFirst();
					int ownerIDIndex = res.getColumnIndex(Owner_ID);
					int ownerNameIndex = res.getColumnIndex(Owner_Name);
					int ownerPassIndex = res.getColumnIndex(Owner_Password);
					int ownerPhoneIndex = res.getColumnIndex(Owner_Phone);
					int ownerFullPhoneIndex = res.getColumnIndex(Owner_Full_Phone);
					int ownerEmailIndex = res.getColumnIndex(Owner_Email);

					int owner_id =res.getInt(ownerIDIndex);
					String owner_name = res.getString(ownerNameIndex);
					String owner_pass = res.getString(ownerPassIndex);
					String owner_phone = res.getString(ownerPhoneIndex);
					String owner_full_phone = res.getString(ownerFullPhoneIndex);
					String owner_email = res.getString(ownerEmailIndex);

					TableOwner owner = new TableOwner(owner_id, owner_name, owner_pass, owner_phone, owner_full_phone, owner_email);
					res.close();
					return owner;
				}
				res.close();
			}
		} catch (Exception e) {

		}

		return null;
	}

	// Adding new owner
	void AddOwner(TableOwner owner) throws FileNotFoundException {
		// Owner_ID is passed as the null-column hack, but it is not needed here because the values
		// always hold all six columns; insert reports a failure such as a duplicate id by
		// returning -1 rather than throwing.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Owner_ID, owner.getID());
		values.put(Owner_Name, owner.getName());
		values.put(Owner_Password, owner.getPassword());
		values.put(Owner_Phone, owner.getPhone());
		values.put(Owner_Full_Phone, owner.getFullPhone());
		values.put(Owner_Email, owner.getEmail());

		// Inserting Row
		db.insert(Owner_Table_Name, Owner_ID, values);
		// closing database
		db.close();

	}

	// Updating single owner
	public int UpdateOwner(TableOwner owner, int previous) throws FileNotFoundException {

		// The row is found by the previous id, so the id itself can change: previous 0 with
		// owner.getID() 42 rewrites row 0 as row 42. The result is the number of rows changed,
		// which is 0 when no row has that id.
		SQLiteDatabase db = this.getWritableDatabase(); // Get Writable database.
		ContentValues values = new ContentValues();
		values.put(Owner_ID, owner.getID());
		values.put(Owner_Name, owner.getName());
		values.put(Owner_Password, owner.getPassword());
		values.put(Owner_Phone, owner.getPhone());
		values.put(Owner_Full_Phone, owner.getFullPhone());
		values.put(Owner_Email, owner.getEmail());

		// updating row
		return db.update(Owner_Table_Name, values, Owner_ID + "=?",
				new String[] { String.valueOf(previous) });
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
}
