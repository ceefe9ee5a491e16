/*
 * Reads whether USB debugging is on from the system's secure settings. Opens the developer
 * settings screen so the user can switch it on, or the general application settings screen when
 * that one cannot be started.
 */
package com.misavo.bellator;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public final class ADB
{
	@SuppressWarnings("deprecation")
	public static boolean isEnabled( final Context context )
	{
		// A missing setting reads as the default 0 and so counts as off.
		return Settings.Secure.getInt( context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0 ) != 0
			   ||
			   // This model is always treated as having ADB enabled.
			   MOTOROLA_I1.equals( Build.MODEL );
	}

	public static void openSettings( final Context context )
	{
		try
		{
			// The new-task flag is needed because the context passed in need not be an activity.
			context.startActivity( new Intent( ACTION_APPLICATION_DEVELOPMENT_SETTINGS ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
		}
		catch( final ActivityNotFoundException exception_developer_options_not_found )
		{
			// Fall back on the generic settings option.
			context.startActivity( new Intent( Settings.ACTION_APPLICATION_SETTINGS ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
		}
	}

	private static final String ACTION_APPLICATION_DEVELOPMENT_SETTINGS = "com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS";

	private static final String MOTOROLA_I1 = "Motorola_i1";
}
