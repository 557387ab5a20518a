/*
 * Holds the owner record that MyDatabaseHelper reads and writes, with one field per column of the
 * owner table and a plain getter and setter for each.
 */
package com.zalretec.eshurim;

public class TableOwner {
	int _owner_id;
	String _owner_name;
	String _owner_phone;
	String _owner_full_phone;
	String _owner_email;
	String _owner_password;

	/**
	 * Arguments run id, name, password, phone, full phone, email, matching the call in getOwner
	 * rather than the field order, so callers must pass the password third.
	 */
	public TableOwner(int owner_id, String name, String password, String phone, String full_phone, String email) {
		this._owner_id = owner_id;
		this._owner_name = name;
		this._owner_phone = phone;
		this._owner_full_phone = full_phone;
		this._owner_email = email;
		this._owner_password = password;
	}

	public int getID() {
		return this._owner_id;
	}

	public void SetID(int owner_id) {
		this._owner_id = owner_id;
	}

	public String getName() {
		return this._owner_name;
	}

	public void setName(String name) { this._owner_name = name; }
	public String getPassword() {
		return this._owner_password;
	}

	public void setPassword(String password) {
		this._owner_password = password;
	}
	public String getPhone() {
		return this._owner_phone;
	}

	public void setPhone(String phone) { this._owner_phone = phone; }

	public String getFullPhone() {
		return this._owner_full_phone;
	}
	public void setFullPhone(String fullphone) {
		this._owner_full_phone = fullphone;
	}

	public String getEmail() {
		return this._owner_email;
	}

	public void setEmail(String email) {
		this._owner_email = email;
	}

}
