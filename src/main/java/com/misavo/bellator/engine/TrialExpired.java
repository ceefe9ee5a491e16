/*
 * Reacts to a broadcast by starting Engine with the current time as its expiration extra.
 */
package com.misavo.bellator.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class TrialExpired
		extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing activation entry defaults to -1, so any negative value counts as not
		// activated.
		if (Preferences.get(context).getInt(Preferences.ACTIVATION, -1) < 0) {
			context.startService(new Intent(context, Engine.class).putExtra(
					Preferences.EXPIRATION, Calendar.getInstance().getTimeInMillis()));
		}
	}
	
}
