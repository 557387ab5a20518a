package com.zalretec.eshurim;

import android.app.Activity;
import android.content.Context;

/**
 * Base of the app's screens: applies the app language to the screen's context.
 */
public class BaseActivity extends Activity {

	@Override
	protected void attachBaseContext(Context base) {
		// The context is wrapped before any resource is read, so layouts and strings come out in
		// the app language.
		super.attachBaseContext(LocaleManager.setLocale(base));
	}
}
