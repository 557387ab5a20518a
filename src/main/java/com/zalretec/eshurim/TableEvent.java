/*
 * Plain data holder for one event, holding its descriptive fields, its location coordinates, the
 * partner names, an owner flag and a list of invited entries. The default constructor and Clear
 * put fields back to unset values, -1 for the index and empty strings for text. The full
 * constructor copies the given list into a new one. The invited list is searched and trimmed with
 * case-insensitive string comparisons.
 */
package com.zalretec.eshurim;

import java.util.ArrayList;

public class TableEvent {
	int _event_index;
	int _event_type;
	String _event_guid;
	String _event_name;
	String _event_orginazer;
	long _event_date;
	String _event_card;
	String _event_picture;
	String _event_password;
	double _event_latitude = 0.0;
	double _event_longitude = 0.0;
	String _event_youtube_link;
	String _event_place_name;
	String _event_location_link;
	int _event_language;
	int _event_bus;
	String _event_partner = "";
	String _event_partner2 = "";
	boolean _event_is_owner = true;
	/**
	 * Raw list whose entries are cast to String when searched or deleted, so a non-String entry
	 * there throws ClassCastException and a null entry throws NullPointerException.
	 */
	public ArrayList _users_PhoneArray = null;

	/**
	 * Index and type start at -1 as their unset values, coordinates at 0.0 and the owner flag at
	 * true.
	 */
	public TableEvent() {
 		this._event_index = -1;
		this._event_type = -1;
		this._event_guid = "";
		this._event_name = "";
		this._event_orginazer = "";
		this._event_date = 0;
		this._event_card = "";
		this._event_picture = "";
		this._event_password = "";
		this._event_latitude = 0.0;
		this._event_longitude = 0.0;
		this._event_youtube_link = "";
		this._event_place_name = "";
		this._event_location_link = "";
		this._event_language=0;
		this._event_bus=0;
		this._event_partner="";
		this._event_partner2="";
		this._event_is_owner=true;

		this._users_PhoneArray = new ArrayList();
	}

	/**
	 * The phones are copied one by one into a new list, so later changes to the caller's list do
	 * not reach this event; a null list gives an empty one. _event_is_owner keeps its initial
	 * true.
	 */
	public TableEvent(int id, int type, String name, long date, String cards, String guid, ArrayList phones, String password,
					  double latitude, double longitude, String youtube_link, String place_name, String orginazer, String location_link,
					  int language, int bus, String partner, String partner2
	) {
		this._event_index = id;
		this._event_type = type;
		this._event_name = name;
		this._event_date = date;
		this._event_card = cards;
		this._event_picture = guid;
		this._event_password = password;
		this._event_latitude = latitude;
		this._event_longitude = longitude;
		this._event_youtube_link = youtube_link;
		this._event_place_name = place_name;
		this._event_orginazer = orginazer;
		this._event_location_link = location_link;
		this._event_language = language;
		this._event_bus = bus;
		this._event_partner = partner;
		this._event_partner2 = partner2;

		this._users_PhoneArray = new ArrayList();

		if(phones != null) {
			for (int i = 0; i < phones.size(); i++) {
				this._users_PhoneArray.add(phones.get(i));
			}
		}
	}

	/**
	 * Resets most fields but keeps type, organizer, coordinates, both partners and the owner flag.
	 * The invited list is replaced by a new empty list, so a list taken earlier from
	 * getInvitedList keeps its entries.
	 */
	public void Clear() {
		this._event_index = -1;
		this._event_guid = "";
		this._event_name = "";
		this._event_date = 0;
		this._event_card = "";
		this._event_picture = "";
		this._event_password = "";
		this._event_youtube_link = "";
		this._event_place_name = "";
		this._event_location_link = "";
		this._event_language=0;
		this._event_bus=0;
		this._users_PhoneArray = new ArrayList();
		if(this._users_PhoneArray != null)
			this._users_PhoneArray.clear();
	}

	public int getId() {
		return this._event_index;
	}

	public void SetId(int id) {
		this._event_index = id;
	}

	public int getLanguage() {
		return this._event_language;
	}

	public int getUseBus() {
		return this._event_bus;
	}

	public void setLanguage(int language) {
		this._event_language = language;
	}

	public void setUseBus(int bus) {
		this._event_bus = bus;
	}

	public int getType() {
		return this._event_type;
	}

	public void SetType(int type) {
		this._event_type = type;
	}

	public String getName() {
		return this._event_name;
	}

	public void setOrginazer(String orginazer) {
		this._event_orginazer = orginazer;
	}

	public String getOrginazer() {
		return this._event_orginazer;
	}

	public void setName(String name) {
		this._event_name = name;
	}

	public long getDate() {
		return this._event_date;
	}

	public void SetDate(long date) {
		this._event_date = date;
	}

	public String getCard() {
		return this._event_card;
	}

	public void setCard(String cards) {
		this._event_card = cards;
	}

	public String getPicture() {
		return this._event_picture;
	}

	public void setPicture(String guid) {
		this._event_picture = guid;
	}

	public String getPassword() {
		return this._event_password;
	}

	public void setPassword(String password) {
		this._event_password = password;
	}

	public String getPlaceName() {
		return this._event_place_name;
	}

	public void setPlaceName(String place_name) {
		this._event_place_name = place_name;
	}

	public double getLatitude() {
		return this._event_latitude;
	}

	public void setLatitude(double latitude) {
		this._event_latitude = latitude;
	}

	public double getLongitude() {
		return this._event_longitude;
	}

	public void setLongitude(double longitude) {
		this._event_longitude = longitude;
	}

	public String getYoutubeLink() {
		return this._event_youtube_link;
	}

	public void setYoutubeLink(String youtube_link) {
		this._event_youtube_link = youtube_link;
	}

	public String getLocationLink() {
		return this._event_location_link;
	}

	public void setLocationLink(String location_link) {
		this._event_location_link = location_link;
	}

	public String getGUID() {
		return this._event_guid;
	}

	public void setGUID(String guid) {
		this._event_guid = guid;
	}

	/**
	 * Returns the event's own list, not a copy, so changes made through it change this event.
	 */
	public ArrayList getInvitedList() {
		return this._users_PhoneArray;
	}

	public void addInvitedToList(String name) {
		this._users_PhoneArray.add(name);
	}

	public String getPartner() {
		return this._event_partner;
	}

	public void setPartner(String partner) {
		this._event_partner = partner;
	}

	public String getPartner2() {
		return this._event_partner2;
	}

	public void setPartner2(String partner2) {
		this._event_partner2 = partner2;
	}

	public boolean getIsOwner() {
		return this._event_is_owner;
	}

	public void setIsOwner(boolean is_owner) {
		this._event_is_owner = is_owner;
	}

	/**
	 * Removes only the first case-insensitive match: from ["Ann", "ann"], deleting "ANN" removes
	 * index 0 and keeps "ann". The break also stops the loop before the index shift left by remove
	 * can skip an entry.
	 */
	public void deleteInvitedFromList(String name) {
		for(int i=0; i< this._users_PhoneArray.size(); i++) {
			 String tmp = (String)(this._users_PhoneArray.get(i));
			 if(tmp.compareToIgnoreCase(name)==0) {
			 	 this._users_PhoneArray.remove(i);
			 	 break;
			 }
		}
	}

	/**
	 * Case-insensitive, so "abc" matches an entry "ABC"; an empty list gives false.
	 */
	public boolean isContactInList(String name) {
		for(int i=0; i< this._users_PhoneArray.size(); i++) {
			String tmp = (String)(this._users_PhoneArray.get(i));
			if(tmp.compareToIgnoreCase(name)==0)
				return true;
		}
		return false;
	}

	/**
	 * Empties the same list in place, unlike Clear, which swaps in a new one.
	 */
	public void ClearInvited() {
		this._users_PhoneArray.clear();
	}


}
