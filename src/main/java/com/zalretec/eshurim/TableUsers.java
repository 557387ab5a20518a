/*
 * Holds one contact's name, phone and picture path, an index that starts at -1 until SetIndex is
 * called, and two selection flags that start false.
 */
package com.zalretec.eshurim;

public class TableUsers {
	int _user_index;
	int _user_eshurim_id;
	String _user_name;
	String _user_phone;
	String _user_picture_path;
	/**
	 * These two flags are public and are read and written directly, not through accessors.
	 */
	public boolean selected;
	public boolean bSelectedChanged;

	public TableUsers(String name, String phone, String path) {
		super();
		this._user_name = name;
		this._user_phone = phone;
		this._user_picture_path = path;
		this._user_index = -1;
		this.selected = false;
		this.bSelectedChanged = false;
	}

	public String getPicturePath() {
		return this._user_picture_path;
	}

	public void setPicturePath(String path) {
		this._user_picture_path = path;
	}

	public int getIndex() {
		return this._user_index;
	}

	public void SetIndex(int index) {
		this._user_index = index;
	}

	public String getName() {
		return this._user_name;
	}

	public void setName(String name) {
		this._user_name = name;
	}

	public String getPhone() {
		return this._user_phone;
	}

	public void setPhone(String phone) {
		this._user_phone = phone;
	}
}
