/*
 * Defines the key names stored in the app's default shared preferences and returns that one store,
 * so every caller reads and writes the same settings.
 */
package com.misavo.bellator.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class Preferences {

	static final String ACTIVATION = "activation";
	static final String EXPIRATION = "expiration";
	static final String REGCODE = "regcode";
	static final String RESOLVER = "resolver";
	static final String USB = "usb";
	static final String BLUETOOTH = "bt";
	
	static SharedPreferences get(Context context) {
		return
		PreferenceManager.getDefaultSharedPreferences(context);
	}
	
}
