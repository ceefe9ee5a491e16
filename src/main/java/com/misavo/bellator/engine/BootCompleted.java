/*
 * On the boot broadcast, starts the Engine service if Bluetooth is enabled in preferences, or USB
 * is enabled there and ADB.isEnabled also agrees.
 */
package com.misavo.bellator.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.misavo.bellator.ADB;

public class BootCompleted extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
        	SharedPreferences prefs = Preferences.get(context);
        	boolean usb = prefs.getBoolean("usb", false) && ADB.isEnabled(context);
        	boolean bt = prefs.getBoolean("bt", false);
            if (usb || bt) {
                context.startService(new Intent(context, Engine.class));
            }
        }
    }
}
