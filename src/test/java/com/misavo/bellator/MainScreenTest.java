/*
 * Robolectric tests of the main screen against a real Engine run through Phone, which creates the
 * engine, delivers its start intents and runs the main looper. Each test launches the screen, taps
 * preferences or dialog buttons, then checks summaries, dialogs, started activities and whether
 * port 33333 is taken. Checks that depend on the engine's work use Phone.waitFor, which pumps
 * until the condition holds or five seconds pass. tearDown destroys the engine, so each test
 * starts without one and with the port free.
 */
package com.misavo.bellator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.misavo.bellator.engine.Engine;
import com.misavo.bellator.usb_setup.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith( RobolectricTestRunner.class )
public class MainScreenTest {

	@After
	public void tearDown() {
		Phone.shutdown();
	}

	private static BellaTor launch() {
		// The engine exists before the activity, so the bindService made during setup finds its
		// registered binder.
		Phone.engine();
		final BellaTor activity = Robolectric.buildActivity( BellaTor.class ).setup().get();
		// Delivers intents the screen sent to the engine during setup and runs queued main-thread
		// work.
		Phone.pump();
		return activity;
	}

	private static String text( final int id ) {
		return Phone.app().getString( id );
	}

	private static Preference pref( final BellaTor activity, final String key ) {
		return activity.getPreferenceScreen().findPreference( key );
	}

	private static void tap( final BellaTor activity, final String key ) {
		// Runs the preference's click handling as a user tap would; the pump then lets the engine
		// act on it.
		pref( activity, key ).performClick( activity.getPreferenceScreen() );
		Phone.pump();
	}

	private static void press( final int which ) {
		ShadowAlertDialog.getLatestAlertDialog().getButton( which ).performClick();
		Phone.pump();
	}

	private static String dialogMessage() {
		return shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString();
	}

	@Test
	public void welcomeYesOpensTheWizardOnce() {
		BellaTor activity = launch();
		assertEquals( text( R.string.welcome ), dialogMessage() );
		press( DialogInterface.BUTTON_POSITIVE );
		assertEquals( Host.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );

		// Shown dialogs accumulate within the test, so a count of 1 proves the second launch did
		// not show the welcome dialog again.
		launch();
		assertEquals( 1, ShadowDialog.getShownDialogs().size() );
	}

	@Test
	public void welcomeNoOnlyClosesOnce() {
		final BellaTor activity = launch();
		press( DialogInterface.BUTTON_NEGATIVE );
		assertFalse( ShadowAlertDialog.getLatestAlertDialog().isShowing() );
		assertNull( shadowOf( activity ).getNextStartedActivity() );

		launch();
		assertEquals( 1, ShadowDialog.getShownDialogs().size() );
	}

	@Test
	public void showsWhatTheEngineReports() {
		final BellaTor activity = launch();
		// These values are what a fresh engine reports before anything is changed.
		assertEquals( text( R.string.bellator_expired ), activity.getTitle().toString() );
		assertEquals( text( R.string.activation_trial_expired ), pref( activity, "activate" ).getSummary().toString() );
		assertEquals( text( R.string.disabled ), pref( activity, "enable_usb" ).getSummary().toString() );
		assertEquals( "Google Public DNS", pref( activity, "set_resolver" ).getSummary().toString() );
		assertTrue( pref( activity, "set_resolver" ).isEnabled() );
		final CheckBoxPreference udp = (CheckBoxPreference)pref( activity, "enable_udp" );
		assertEquals( text( R.string.udp_passthrough_off ), udp.getSummary().toString() );
		assertFalse( udp.isChecked() );
	}

	@Test
	public void usbSwitchNeedsDebugging() {
		// With ADB_ENABLED at 0 the switch opens a dialog leading to developer settings, and the
		// listener is never opened.
		Phone.setAdb( false );
		final BellaTor activity = launch();
		tap( activity, "enable_usb" );
		assertEquals( text( R.string.adb_disabled ), dialogMessage() );
		press( DialogInterface.BUTTON_POSITIVE );
		assertEquals( "com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf( activity ).getNextStartedActivity().getAction() );
		assertFalse( Phone.listening() );
	}

	@Test
	public void usbSwitchStartsAndStopsTethering() throws IOException {
		Phone.setAdb( true );
		final BellaTor activity = launch();
		final Preference usb = pref( activity, "enable_usb" );
		tap( activity, "enable_usb" );
		// The summary changes only once the engine reports, hence waitFor rather than a direct
		// check.
		assertTrue( Phone.waitFor( () -> text( R.string.enabled ).equals( String.valueOf( usb.getSummary() ) ) ) );
		assertTrue( ((CheckBoxPreference)usb).isChecked() );
		assertTrue( Phone.listening() );

		// While a computer is attached: connected (legacy), and the resolver is locked.
		final Preference resolver = pref( activity, "set_resolver" );
		// Connecting to 33333 plays a computer on the tether; closing the socket must bring the
		// summary and the resolver back.
		try( Socket computer = new Socket( "127.0.0.1", 33333 ) ) {
			assertTrue( Phone.waitFor( () -> text( R.string.connected_legacy ).equals( String.valueOf( usb.getSummary() ) ) ) );
			assertFalse( resolver.isEnabled() );
		}
		assertTrue( Phone.waitFor( () -> text( R.string.enabled ).equals( String.valueOf( usb.getSummary() ) ) ) );
		assertTrue( resolver.isEnabled() );

		tap( activity, "enable_usb" );
		assertTrue( Phone.waitFor( () -> text( R.string.disabled ).equals( String.valueOf( usb.getSummary() ) ) ) );
		assertFalse( Phone.listening() );
		// A default of true makes this fail unless the switch wrote false.
		assertFalse( PreferenceManager.getDefaultSharedPreferences( Phone.app() ).getBoolean( "usb", true ) );
	}

	@Test
	public void busyPortIsReported() throws IOException {
		Phone.setAdb( true );
		// Holding 33333 first keeps the engine's listener from opening, which must show port_busy
		// and leave USB off.
		try( ServerSocket taken = new ServerSocket( 33333 ) ) {
			final BellaTor activity = launch();
			tap( activity, "enable_usb" );
			assertTrue( Phone.waitFor( () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text( R.string.port_busy ).equals( dialogMessage() ) ) );
			assertEquals( text( R.string.disabled ), pref( activity, "enable_usb" ).getSummary().toString() );
		}
	}

	@Test
	public void resolverChoiceReachesTheEngine() {
		final BellaTor activity = launch();
		final ListPreference resolver = (ListPreference)pref( activity, "set_resolver" );
		tap( activity, "set_resolver" );
		// Chooses OpenDNS by its stored value rather than by list position.
		shadowOf( ((AlertDialog)resolver.getDialog()).getListView() ).performItemClick( resolver.findIndexOfValue( Engine.RESOLVER_OPENDNS ) );
		assertTrue( Phone.waitFor( () -> "OpenDNS".equals( String.valueOf( resolver.getSummary() ) ) ) );
		// The choice is kept in the default shared preferences under the resolver key.
		assertEquals( "opendns", PreferenceManager.getDefaultSharedPreferences( Phone.app() ).getString( "resolver", null ) );
	}

	@Test
	public void udpEntryExplainsAndLinksOpenTheirPages() {
		final BellaTor activity = launch();
		tap( activity, "enable_udp" );
		assertEquals( text( R.string.udp_passthrough_enable ), dialogMessage() );
		// Tapping the UDP entry only explains; the box stays unchecked.
		assertFalse( ((CheckBoxPreference)pref( activity, "enable_udp" )).isChecked() );

		tap( activity, "configure_usb" );
		assertEquals( Host.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );

		final Intent help = pref( activity, "help" ).getIntent();
		assertEquals( Intent.ACTION_VIEW, help.getAction() );
		assertEquals( BellaTor.HELP_URI, help.getData() );
		assertEquals( "http://www.vendor.example/app/android.html", pref( activity, "about" ).getIntent().getData().toString() );
		assertEquals( "1.0", pref( activity, "about" ).getTitle().toString() );
	}
}
