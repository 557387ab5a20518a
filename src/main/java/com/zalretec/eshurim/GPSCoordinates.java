/*
 * Holds one Android Location in a public field, set at construction.
 */
package com.zalretec.eshurim;

import android.location.Location;

public class GPSCoordinates {

	public GPSCoordinates(Location GPSLocation){
		m_location = GPSLocation;
	}
	
	public Location m_location = null;
}
