package com.misavo.bellator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the app as a phone with USB debugging on, launching the
 * launcher activity and printing its screen. Settings: bellator.tap (comma-separated entry keys to
 * tap, key=value to choose in a list), bellator.seconds (how long to keep running, 120).
 */
@RunWith( RobolectricTestRunner.class )
public final class Start {

	@Test
	public void run() throws Exception {
		Phone.setAdb( true );
		// Created before launch so the activity's bindService finds the engine.
		Phone.engine();
		// The class comes from the manifest's launcher entry, so the runner follows whatever
		// activity the package marks as launcher.
		final Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage( Phone.app().getPackageName() );
		final Activity activity = Robolectric.buildActivity(
			Class.forName( launch.getComponent().getClassName() ).asSubclass( Activity.class ), launch ).setup().get();
		String shown = show( activity, null );

		// An unset property splits into one empty string, which the empty check skips.
		for( final String tap : System.getProperty( "bellator.tap", "" ).split( "," ) ) {
			if( tap.isEmpty() ) {
				continue;
			}
			// A limit of 2 keeps any further = inside the value.
			final String[] kv = tap.split( "=", 2 );
			final PreferenceScreen screen = ((PreferenceActivity)activity).getPreferenceScreen();
			final Preference pref = screen.findPreference( kv[0] );
			System.out.println( "> tap " + tap );
			pref.performClick( screen );
			Phone.pump();
			// The click opened the list's dialog, so the item is chosen there; a value given for a
			// non-list entry is ignored.
			if( kv.length > 1 && pref instanceof ListPreference ) {
				final ListPreference list = (ListPreference)pref;
				final AlertDialog dialog = (AlertDialog)list.getDialog();
				shadowOf( dialog.getListView() ).performItemClick( list.findIndexOfValue( kv[1] ) );
			}
			// About a second of pumping lets the engine answer before the screen is printed.
			for( int i = 0; i < 20; i++ ) {
				Phone.pump();
				Thread.sleep( 50 );
			}
			shown = show( activity, shown );
		}

		// Defaults to 120 seconds; pumping every 100 ms keeps the engine's updates reaching the
		// screen.
		final long end = System.currentTimeMillis() + 1000L * Long.getLong( "bellator.seconds", 120 );
		System.out.println( "> running; a computer may connect to 127.0.0.1:33333" );
		while( System.currentTimeMillis() < end ) {
			Phone.pump();
			shown = show( activity, shown );
			Thread.sleep( 100 );
		}
		Phone.shutdown();
	}

	/** Prints the screen when it differs from what was last shown. */
	private static String show( final Activity activity, final String last ) {
		// Snapshot order: title, each top-level preference with check box, summary and disabled
		// mark, then the latest alert dialog if it is showing, then started activities.
		final StringBuilder out = new StringBuilder();
		out.append( "[" ).append( activity.getTitle() ).append( "]\n" );
		if( activity instanceof PreferenceActivity ) {
			final PreferenceScreen screen = ((PreferenceActivity)activity).getPreferenceScreen();
			for( int i = 0; i < screen.getPreferenceCount(); i++ ) {
				final Preference pref = screen.getPreference( i );
				out.append( "  " );
				if( pref instanceof CheckBoxPreference ) {
					out.append( ((CheckBoxPreference)pref).isChecked() ? "[x] " : "[ ] " );
				}
				out.append( pref.getTitle() );
				if( pref.getSummary() != null ) {
					out.append( " - " ).append( pref.getSummary() );
				}
				out.append( pref.isEnabled() ? "" : " (disabled)" ).append( "\n" );
			}
		}
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if( dialog instanceof AlertDialog && dialog.isShowing() ) {
			out.append( "  dialog: " ).append( shadowOf( (AlertDialog)dialog ).getMessage() );
			for( final int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE } ) {
				final Button button = ((AlertDialog)dialog).getButton( which );
				if( button != null && button.getVisibility() == Button.VISIBLE ) {
					out.append( " [" ).append( button.getText() ).append( "]" );
				}
			}
			out.append( "\n" );
		}
		// getNextStartedActivity removes each intent it returns, so each opened page is printed
		// once; an explicit intent shows its short class name, an implicit one its data.
		for( Intent opened; (opened = shadowOf( activity ).getNextStartedActivity()) != null; ) {
			out.append( "  opens: " ).append( opened.getComponent() != null ? opened.getComponent().getShortClassName() : opened.getData() ).append( "\n" );
		}
		final String screenText = out.toString();
		// Compared with the last snapshot so an unchanged screen prints nothing.
		if( !screenText.equals( last ) ) {
			System.out.print( screenText );
		}
		return screenText;
	}
}
