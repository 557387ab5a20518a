package com.zalretec.eshurim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that EshurimApp.ActivateAlarm sets (extra "id"); nothing in the app sets
 * one yet, so it does nothing with them.
 */
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Does nothing with the intent, so a fired alarm and its "id" extra have no effect.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
