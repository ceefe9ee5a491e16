package com.misavo.bellator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.misavo.bellator.engine.Engine;
import com.misavo.bellator.engine.IEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test side of the phone: plays the part of Android's service manager for the engine, which
 * Robolectric leaves to the test. startService intents are handed to one running Engine, and
 * bindService gets that engine's binder, as on a device where the engine keeps running while
 * started.
 */
public final class Phone {

	/**
	 * Shared by all tests in the JVM; shutdown clears it.
	 */
	private static ServiceController<Engine> engine;
	private static int startId;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings( "deprecation" )
	public static void setAdb( final boolean enabled ) {
		Settings.Secure.putInt( app().getContentResolver(), Settings.Secure.ADB_ENABLED, enabled ? 1 : 0 );
	}

	/** The running engine, created as bindService would create it. */
	public static Engine engine() {
		if( engine == null ) {
			// engine is assigned before binder() runs, because binder() calls engine() again and
			// would otherwise recurse.
			engine = Robolectric.buildService( Engine.class ).create();
			// Makes Robolectric's bindService for Engine hand out this binder.
			shadowOf( app() ).setComponentNameAndServiceForBindService( new ComponentName( app(), Engine.class ), binder() );
		}
		return engine.get();
	}

	/** The engine's binder, as bindService hands it to the app. */
	public static IBinder binder() {
		return engine().onBind( new Intent( app(), Engine.class ).setAction( IEngine.class.getName() ) );
	}

	public static boolean engineRunning() {
		return engine != null;
	}

	/** Delivers the started services' intents and runs what the main looper has due. */
	public static void pump() {
		// Intents for other components are taken from the queue and dropped.
		for( Intent intent; (intent = shadowOf( app() ).getNextStartedService()) != null; ) {
			if( intent.getComponent() != null && Engine.class.getName().equals( intent.getComponent().getClassName() ) ) {
				engine();
				// Only intents without an action count as start commands.
				if( intent.getAction() == null ) {
					// Each delivery gets a new start id, as the system would give.
					engine.withIntent( intent ).startCommand( 0, ++startId );
				}
			}
		}
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Pumps until the condition holds, for at most five seconds. */
	public static boolean waitFor( final java.util.function.BooleanSupplier condition ) {
		final long end = System.currentTimeMillis() + 5000;
		for( ;; ) {
			pump();
			// The condition is checked after each pump, so one that already holds returns without
			// sleeping.
			if( condition.getAsBoolean() ) {
				return true;
			}
			if( System.currentTimeMillis() > end ) {
				return false;
			}
			try {
				Thread.sleep( 10 );
			}
			catch( final InterruptedException e ) {
				return false;
			}
		}
	}

	/** Switches USB tethering on as the main screen does, with USB debugging on. */
	public static boolean startUsb() {
		setAdb( true );
		app().startService( new Intent( app(), Engine.class ).putExtra( Engine.ENABLE, 1 ) );
		return waitFor( Phone::listening );
	}

	/** Whether something listens on port 33333, found without connecting to it. */
	public static boolean listening() {
		// Binding succeeds only if the port is free; the probe socket closes at once.
		try( java.net.ServerSocket probe = new java.net.ServerSocket( 33333 ) ) {
			return false;
		}
		catch( final java.io.IOException e ) {
			return true;
		}
	}

	/** Destroys the engine, closing its port, as the system does when the app is stopped. */
	public static void shutdown() {
		if( engine != null ) {
			engine.destroy();
			engine = null;
		}
	}
}
