/*
 * Keeps at most one wake lock in a static field: acquire releases any lock already held before
 * creating and taking a new one, and release frees the lock and clears the field.
 */
package com.zalretec.eshurim;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;
	
	public static void acquire(Context ctx) {
		if (wakeLock != null) wakeLock.release();

		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		@SuppressWarnings("deprecation")
		int uiFlags = PowerManager.FULL_WAKE_LOCK;
		// The flags turn the screen on when the lock is taken and keep it on briefly after
		// release.
		wakeLock = pm.newWakeLock(
					uiFlags | PowerManager.ACQUIRE_CAUSES_WAKEUP |
							PowerManager.ON_AFTER_RELEASE, "eshurim:WakeLock");

		wakeLock.acquire();
	}

	public static void release() {
    	if (wakeLock != null) wakeLock.release();
    	wakeLock = null;
  	}
}
