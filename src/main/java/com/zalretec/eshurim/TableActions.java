/*
 * Holds one action entry with an id, an image value and text, plus a key that starts empty and can
 * be set later.
 */
package com.zalretec.eshurim;

public class TableActions {
	int _ID;
	int _Image;
	String _Text;
	String _Key;

	public TableActions(int id, int image, String text) {
		_ID=id;
		_Image=image;
		_Text=text;
		_Key="";
	}

	public int getID() {
		return _ID;
	}

	public int getImage() {
		return _Image;
	}

	public String getText() {
		return _Text;
	}

	public String getKey() {
		return _Key;
	}

	public void setKey(String key) {
		_Key=key;
	}

}
