package com.zalretec.eshurim;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleManager {

	/**
	 * Returns a context whose configuration locale is the app language; "he" is Java's "iw".
	 */
	public static Context setLocale(Context context) {
		String language = EshurimApp.getLanguage();
		if (language.compareToIgnoreCase("he") == 0)
			language = "iw";
		Locale locale = new Locale(language);
		// This also sets the JVM default locale, so formatting that falls back on the default
		// follows the app language too.
		Locale.setDefault(locale);
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(locale);
		return context.createConfigurationContext(configuration);
	}
}
