/*
 * Runs the app's settings screen as a client of the Engine service. It starts the service in
 * onCreate, binds to it on every resume and unbinds on every pause, and registers a listener whose
 * callbacks are posted through a Handler onto the UI thread before they touch any preference. The
 * change listeners always return false, so a control only changes when an engine callback reports
 * the new state. A bitmask of active connections decides whether the resolver list may be changed,
 * and a flag in private preferences decides whether a welcome dialog offers the USB setup wizard.
 */
package com.misavo.bellator;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.misavo.bellator.activation.Activate;
import com.misavo.bellator.engine.Engine;
import com.misavo.bellator.engine.IEngine;
import com.misavo.bellator.engine.IEngineListener;
import com.misavo.bellator.usb_setup.Host;

public final class BellaTor
	extends PreferenceActivity
	implements ServiceConnection
{
	@Override
	protected void onCreate( final Bundle state )
	{
		super.onCreate( state );

		// The screen must be inflated before the findPreference lookups below, which would
		// otherwise return null.
		addPreferencesFromResource( R.xml.settings );

		// Separate private preferences file; here it holds only the welcome flag.
		prefs = getSharedPreferences( getPackageName() + "_ui_preferences", MODE_PRIVATE );

		// Starting the service, not only binding it, keeps it running after onPause unbinds.
		startService( new Intent( this, Engine.class ) );

		(usb = (CheckBoxPreference)findPreference( ENABLE_USB )).setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( final Preference pref, final Object value )
				{
					final boolean enable = (Boolean)value;
					// True means the request was sent; the control is then locked until a USB
					// callback re-enables it.
					if( enableUSB( enable ) )
					{
						// Stay disabled until the engine reports the new state.
						pref.setSummary( null );
						pref.setEnabled( false );
					}

					// We intentionally always return false to ensure no modification of the UI's local state except via our callback mechanism.
					return( false );
				}
			}
		);
		findPreference( CONFIGURE_USB ).setOnPreferenceClickListener(
			new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick( final Preference pref )
				{
					// Writing -1 suppresses the welcome dialog on later launches, since onCreate
					// shows it only for values of 0 or more.
					prefs.edit().putInt( WIZARD, -1 ).commit();

					startActivity( new Intent( BellaTor.this, Host.class ) );
					return( true );
				}
			}
		);
		(resolver = (ListPreference)findPreference( SET_RESOLVER )).setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( final Preference pref, final Object value )
				{
					// False when no engine is bound or the remote call fails, so the control stays
					// usable for another try.
					if( setResolver( (String)value ) )
					{
						pref.setSummary( null );
						pref.setEnabled( false );
					}

					// We intentionally always return false to ensure no modification of the UI's local state except via our callback mechanism.
					return( false );
				}
			}
		);
		(udp = (CheckBoxPreference)findPreference( ENABLE_UDP )).setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( final Preference pref, final Object value )
				{
					final boolean enable = (Boolean)value;

					// Only explain the effect; the setting itself follows the activation state.
					new AlertDialog.Builder( BellaTor.this ).setMessage( enable ? R.string.udp_passthrough_enable : activation == null ? R.string.udp_passthrough_disable_paid : R.string.udp_passthrough_disable ).show();

					// We intentionally always return false to ensure no modification of the UI's local state except via our callback mechanism.
					return( false );
				}
			}
		);
		findPreference( HELP ).setIntent( new Intent( Intent.ACTION_VIEW, HELP_URI ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
		try
		{
			// If the package lookup fails, the About title keeps whatever the settings resource
			// gives it.
			final PackageInfo info = getPackageManager().getPackageInfo( getPackageName(), 0 );
			findPreference( ABOUT ).setTitle( info.versionName );
		}
		catch( final PackageManager.NameNotFoundException ignore ) { }
		findPreference( ABOUT ).setIntent( new Intent( Intent.ACTION_VIEW, ABOUT_URI ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );

		// A missing key reads as FIRST_RUN (0), so a fresh install shows the dialog; only -1 hides
		// it.
		if( prefs.getInt( WIZARD, FIRST_RUN ) >= 0 )
		{
			new AlertDialog.Builder( this )
				.setMessage( R.string.welcome )
				.setPositiveButton( R.string.welcome_yes, welcome_listener )
				.setNegativeButton( R.string.welcome_no, welcome_listener )
				.show();
		}
	}

	/**
	 * Returns every control to a disabled "obtaining status" state and clears all lock bits, so
	 * nothing can be edited until the engine reports again; used before binding and after the
	 * service drops.
	 */
	private void resetControls()
	{
		lock = 0;

		setTitle( R.string.bellator );

		if( activation != null )
		{
			activation.setTitle( R.string.obtaining_status );
			activation.setSummary( null );
			activation.setEnabled( false );
		}

		usb.setSummary( R.string.obtaining_status );
		usb.setChecked( false );
		usb.setEnabled( false );

		resolver.setSummary( R.string.obtaining_status );
		resolver.setEnabled( false );

		udp.setSummary( R.string.obtaining_status );
		udp.setChecked( false );
		udp.setEnabled( false );
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		resetControls();

		// The Intent carries the interface's class name as its action; the listener is registered
		// in onServiceConnected once the binder arrives.
		final Intent service = new Intent( this, Engine.class ).setAction( IEngine.class.getName() );
		bindService( service, this, BIND_AUTO_CREATE );
	}

	@Override
    protected void onPause()
	{
		// The engine is null if the connection never completed; unregistering first stops
		// callbacks to this activity once it is paused.
		if( engine != null )
		{
			try
			{
				engine.unregister( listener );
			}
			catch( final RemoteException ignore ) { }
			engine = null;
		}
		// Called in every case because onResume always binds.
		unbindService( this );

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Enabling goes through startService with the ENABLE extra and reports success at once;
	 * disabling asks the bound engine and returns its answer, or false when the remote call
	 * throws.
	 */
	private boolean enableUSB( final boolean enable )
	{
		if( enable )
		{
			startService( new Intent( this, Engine.class ).putExtra( Engine.ENABLE, Engine.SERVICE_USB ) );
			return( true );
		}
		else
		{
			try
			{
				return( engine.disable( Engine.SERVICE_USB ) );
			}
			catch( final RemoteException ignore ) { }

			return( false );
		}
	}

	private boolean setResolver( final String resolver )
	{
		if( engine != null ) try
		{
			return( engine.setResolver( resolver ) );
		}
		catch( final RemoteException ignore ) { }

		return( false );
	}

	/**
	 * Busy, ADB-disabled and disabled states clear the USB bit and show the box unchecked, ready
	 * clears it and shows it checked, connected states set it. For example, lock 0 then
	 * USB_CONNECTED gives 1 and disables the resolver; USB_READY returns it to 0 and re-enables it
	 * unless BT_LOCK is set. Unknown states return early and leave the resolver untouched.
	 */
	private void onUSBEvent( final int state )
	{
		switch( state )
		{
			case Engine.USB_PORT_BUSY:
			case Engine.USB_ADB_DISABLED:
			case Engine.USB_DISABLED:
				// Clearing only bit 0 keeps any Bluetooth bit in place.
				lock &= ~(USB_LOCK);
				usb.setSummary( R.string.disabled );
				usb.setChecked( false );
				usb.setEnabled( true );

				if( state == Engine.USB_PORT_BUSY )
					new AlertDialog.Builder( this ).setMessage( R.string.port_busy ).show();
				else if( state == Engine.USB_ADB_DISABLED )
					new AlertDialog.Builder( this ).setMessage( R.string.adb_disabled ).setPositiveButton( R.string.enable_adb_settings, adb_disabled_listener ).show();
				break;

			case Engine.USB_READY:
				lock &= ~(USB_LOCK);
				usb.setSummary( R.string.enabled );
				usb.setChecked( true );
				usb.setEnabled( true );
				break;

			case Engine.USB_CONNECTED:
			case Engine.USB_CONNECTED_LEGACY:
				lock |= (USB_LOCK);
				usb.setSummary( state == Engine.USB_CONNECTED ? R.string.connected : R.string.connected_legacy );
				usb.setChecked( true );
				usb.setEnabled( true );
				break;

			default:
				return;
		}

		resolver.setEnabled( lock == NO_LOCK );
	}

	/**
	 * Only BT_DISABLED clears BT_LOCK. Every other state leaves the bits as they are, but still
	 * refreshes the resolver control.
	 */
	private void onBluetoothEvent( final int state )
	{
		switch( state )
		{
		case Engine.BT_DISABLED:
			lock &= ~(BT_LOCK);
			break;

		default:
			break;
		}

		resolver.setEnabled( lock == NO_LOCK );
	}

	/**
	 * Only "google" and "opendns" update the summary and re-enable the list, and only when no
	 * connection bit is set.
	 */
	private void onResolverChange( final String resolver )
	{
		// Must come before getEntry, which returns the label of the current value.
		this.resolver.setValue( resolver );

		if( "google".equals( resolver ) )
		{
			this.resolver.setSummary( this.resolver.getEntry() );
			this.resolver.setEnabled( lock == NO_LOCK );
		}
    	else if( "opendns".equals( resolver ) )
    	{
			this.resolver.setSummary( this.resolver.getEntry() );
			this.resolver.setEnabled( lock == NO_LOCK );
    	}

		// Other values leave the control as it is.
	}

	/**
	 * States 1 and 2 show the activation entry with the matching summary and leave UDP usable,
	 * checked for 1 and unchecked with the off summary for 2. State 3 removes the activation entry
	 * and shows UDP on and checked. Any other value changes nothing.
	 */
	private void onActivationChange( final int state )
	{
		/* The activation observer is also responsible for disabling UDP Passthrough
		 * if the trial has expired.
		 * States: 1 = trial, 2 = trial expired, 3 = paid.
		 */

		int title;
		int summary;

		switch( state )
		{
			case 2:
				title = R.string.bellator_expired;
				summary = R.string.activation_trial_expired;
				break;

			case 3:
				setTitle( R.string.bellator_paid );
				hideActivation();
				udp.setSummary( R.string.udp_passthrough_on );
				udp.setChecked( true );
				udp.setEnabled( true );
				return;

			case 1:
				title = R.string.bellator;
				summary = R.string.activation_trial;
				break;

			default:
				return;
		}

		setTitle( title );
		showActivation();
		activation.setTitle( R.string.activation_activate );
		activation.setSummary( summary );
		activation.setEnabled( true );
		udp.setSummary( state == 2 ? R.string.udp_passthrough_off : R.string.udp_passthrough_on );
		udp.setChecked( state != 2 );
		udp.setEnabled( true );
	}

	/**
	 * Created at most once; order 0 places it first on the screen, it stores no value, and tapping
	 * it opens the Activate activity.
	 */
	private void showActivation()
	{
		if( activation == null )
		{
			activation = new Preference( this );
			activation.setKey( ACTIVATE );
			activation.setIntent( new Intent( this, Activate.class ) );
			activation.setPersistent( false );
			activation.setOrder( 0 );

			getPreferenceScreen().addPreference( activation );
		}
	}

	/**
	 * Setting the field back to null is what resetControls and the UDP dialog test to tell the
	 * paid state apart.
	 */
	private void hideActivation()
	{
		if( activation != null )
		{
			getPreferenceScreen().removePreference( activation );
			activation = null;
		}
	}

	/* ServiceConnection */

	@Override
	public void onServiceConnected( final ComponentName component, final IBinder binder )
	{
		// Registering before sense() ensures the listener is in place before the engine is asked
		// to sense.
		engine = IEngine.Stub.asInterface( binder );

		try
		{
			engine.register( listener );
			engine.sense();
		}
		catch( final RemoteException ignore ) { }
	}

	@Override
	public void onServiceDisconnected( final ComponentName component )
	{
		engine = null;
		// Locks the controls again until a new connection reports state.
		resetControls();
	}

	/**
	 * Null whenever the activity is not bound.
	 */
	private IEngine engine;
	private SharedPreferences prefs;
    /**
     * Combination of USB_LOCK and BT_LOCK; the resolver is editable only while it equals NO_LOCK.
     */
    private int lock;
	private Preference activation;
	private ListPreference resolver;
	private CheckBoxPreference usb;
	private CheckBoxPreference udp;

	/* Engine callbacks. */

	private static final int ON_ACTIVATION_CHANGE = 1, ON_USB_EVENT = 2, ON_BLUETOOTH_EVENT = 3, ON_RESOLVER_CHANGE = 4;

    /**
     * Created with the activity on the UI thread, so each message runs the matching handler method
     * there.
     */
    private final Handler handler = new Handler(
		new Handler.Callback()
		{
			@Override
			public boolean handleMessage( final Message message )
			{
				switch( message.what )
				{
					case ON_ACTIVATION_CHANGE:
						onActivationChange( message.arg1 );
						break;

					case ON_USB_EVENT:
						onUSBEvent( message.arg1 );
						break;

					case ON_BLUETOOTH_EVENT:
						onBluetoothEvent( message.arg1 );
						break;

					case ON_RESOLVER_CHANGE:
						onResolverChange( (String)message.obj );
						break;

					default:
						return( false );
				}

				return( true );
			}
		}
	);

    private final IEngineListener listener = new IEngineListener.Stub()
	{
		@Override
		public void onActivationChange( final int state )
		{
			// The state rides in arg1, which handleMessage passes on.
			handler.sendMessage( Message.obtain( handler, ON_ACTIVATION_CHANGE, state, 0, null ) );
		}

		@Override
		public void onUSBEvent( final int state )
		{
			handler.sendMessage( Message.obtain( handler, ON_USB_EVENT, state, 0, null ) );
		}

		@Override
		public void onBluetoothEvent( final int state )
		{
			handler.sendMessage( Message.obtain( handler, ON_BLUETOOTH_EVENT, state, 0, null ) );
		}

		@Override
		public void onResolverChange( final String resolver )
		{
			// The resolver name rides in obj, which handleMessage casts back to String.
			handler.sendMessage( Message.obtain( handler, ON_RESOLVER_CHANGE, resolver ) );
		}
	};

    /* Bits set while a connection is active; the resolver can only be changed when none is set.
     */
    private static final int USB_LOCK = 1 << 0, BT_LOCK = 1 << 1, NO_LOCK = 0;

	/* Welcome Support */

	private static final int FIRST_RUN = 0;

    /**
     * Either button marks the welcome as seen, but only the positive one opens the wizard;
     * dismissing with Back calls neither, so the dialog returns on the next launch.
     */
    private final DialogInterface.OnClickListener welcome_listener =
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( final DialogInterface dialog, final int which )
			{
				prefs.edit().putInt( WIZARD, -1 ).commit();

				if( which == DialogInterface.BUTTON_POSITIVE )
					startActivity( new Intent( BellaTor.this, Host.class ) );
			}
		};

	/**
	 * Offered only by the ADB-disabled alert in onUSBEvent.
	 */
	private final DialogInterface.OnClickListener adb_disabled_listener =
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( final DialogInterface dialog, final int which )
			{
				if( which == DialogInterface.BUTTON_POSITIVE )
				{
					ADB.openSettings( BellaTor.this );
				}
			}
		};

	/* Preferences */

	private static final String WIZARD = "wizard";
	/**
	 * findPreference looks these keys up in the inflated screen, so each must match a key there.
	 */
	private static final String CONFIGURE_USB = "configure_usb";
	private static final String ACTIVATE = "activate";
    private static final String ENABLE_UDP = "enable_udp";
    private static final String ENABLE_USB = "enable_usb";
	private static final String SET_RESOLVER = "set_resolver";
	private static final String HELP = "help";
	private static final String ABOUT = "about";

	public static final Uri HELP_URI = Uri.parse( "http://www.vendor.example/app/android_faq.html" );
	private static final Uri ABOUT_URI = Uri.parse( "http://www.vendor.example/app/android.html" );

	private static final String TAG = "MAIN";
}
