package com.zalretec.eshurim;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

	/** Action of the broadcast that EshurimApp shows as a message. */
	public static final String DISPLAY_MESSAGE_ACTION = "com.zalretec.eshurim.DISPLAY_MESSAGE";

	/**
	 * Broadcasts a message for the app to show; "all" shows it outside supper mode too.
	 */
	public static void displayMessage(Context context, String message, boolean all) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra("message", message);
		intent.putExtra("all", all);
		// The intent names no package, so any receiver registered for this action gets the
		// message.
		context.sendBroadcast(intent);
	}
}
