package com.zalretec.eshurim;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Asks the location manager for one fix and hands it on.
 */
public class SingleShotLocationProvider {

	public interface LocationCallback {
		void onNewLocationAvailable(GPSCoordinates location);
	}

	/**
	 * Uses the network provider when it is enabled, else GPS. Without the location permission it
	 * asks for nothing.
	 */
	public static void requestSingleUpdate(final Context context, final LocationCallback callback) {
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return;
		// GPS is picked whenever the network provider is off, even when GPS is off too; then no
		// fix may ever arrive.
		String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		try {
			// A null looper delivers the fix on the calling thread's looper, so the caller needs
			// one, as the main thread has.
			locationManager.requestSingleUpdate(provider, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// Called at most once, since only a single update is requested.
					callback.onNewLocationAvailable(new GPSCoordinates(location));
				}
			}, null);
		} catch (SecurityException e) {
		}
	}
}
