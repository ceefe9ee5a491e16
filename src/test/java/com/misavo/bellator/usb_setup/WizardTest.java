/*
 * Walks the USB setup wizard under Robolectric. Pages pass the chosen host kind along in the
 * USBSetup.HOST extra. The tests tap a button, check the intent the tap started, and open that
 * intent as the next page, so a path is followed without a real back stack. They cover the Windows
 * path through the smartphone download, the macOS and Linux connect pages, Back on every page, the
 * host surviving recreation, the supplementary driver notice and enabling debugging.
 */
package com.misavo.bellator.usb_setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.misavo.bellator.BellaTor;
import com.misavo.bellator.Phone;
import com.misavo.bellator.R;
import com.misavo.bellator.engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	@After
	public void tearDown() {
		Phone.shutdown();
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		// The page class comes from the intent's component, so the activity starts with that exact
		// intent, extras included.
		Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(page, intent).setup().get();
	}

	private static Intent withHost(Class<?> page, int host) {
		return new Intent(Phone.app(), page).putExtra(USBSetup.HOST, host);
	}

	/** Taps the view and returns what it opened, checking it is the expected page. */
	private static Intent tap(Activity page, int id, Class<?> expected) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each tap checks only
		// what its own click started. No started activity makes the next line fail.
		page.findViewById(id).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void windowsPathThroughSmartphoneDownload() throws Exception {
		// With debugging on, EnableADB's Next is enabled, so the walk can pass that page.
		Phone.setAdb(true);
		Activity host = Robolectric.buildActivity(Host.class).setup().get();
		Intent next = tap(host, R.id.host_windows, Download.class);
		next = tap(open(next), R.id.download_to_smartphone, ToSmartphone.class);

		Activity toSmartphone = open(next);
		toSmartphone.findViewById(R.id.to_smartphone_drivers).performClick();
		// The drivers button opens a web address rather than a wizard page.
		assertEquals("http://www.vendor.example/drivers.html", shadowOf(toSmartphone).getNextStartedActivity().getDataString());
		next = tap(toSmartphone, R.id.usb_setup_next, Copy.class);

		Activity copy = open(next);
		assertEquals(Phone.app().getString(R.string.copy_howto_froyo), ((TextView)copy.findViewById(R.id.copy_howto)).getText().toString());
		next = tap(copy, R.id.usb_setup_next, Unplug.class);
		next = tap(open(next), R.id.usb_setup_next, Install.class);
		next = tap(open(next), R.id.usb_setup_next, EnableADB.class);
		next = tap(open(next), R.id.usb_setup_next, Attach.class);
		// The Windows choice from the first page is still in the extra several pages later.
		assertEquals(USBSetup.HOST_WINDOWS, next.getIntExtra(USBSetup.HOST, 0));
		next = tap(open(next), R.id.usb_setup_next, ConnectWindows.class);

		next = tap(open(next), R.id.usb_setup_next, BellaTor.class);
		// The last page returns to BellaTor with exactly FLAG_ACTIVITY_CLEAR_TOP and no other
		// flag.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
	}

	@Test
	public void eachHostReachesItsConnectPage() throws Exception {
		Activity host = Robolectric.buildActivity(Host.class).setup().get();
		// Choosing the computer download goes from ToComputer straight to Unplug and keeps the
		// macOS host.
		Intent next = tap(open(tap(host, R.id.host_macosx, Download.class)), R.id.download_to_computer, ToComputer.class);
		next = tap(open(next), R.id.usb_setup_next, Unplug.class);
		assertEquals(USBSetup.HOST_MACOSX, next.getIntExtra(USBSetup.HOST, 0));

		Activity mac = open(tap(open(withHost(Attach.class, USBSetup.HOST_MACOSX)), R.id.usb_setup_next, ConnectMacOSX.class));
		((Spinner)mac.findViewById(R.id.connect_macosx_version)).setSelection(1);
		// Idling the main looper delivers the spinner's selection callback before the instruction
		// text is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Phone.app().getResources().getTextArray(R.array.macosx_version_instructions)[1].toString(),
			((TextView)mac.findViewById(R.id.connect_macosx_instruction)).getText().toString());
		tap(mac, R.id.usb_setup_next, BellaTor.class);

		Activity linux = open(tap(open(withHost(Attach.class, USBSetup.HOST_LINUX)), R.id.usb_setup_next, ConnectLinux.class));
		linux.findViewById(R.id.connect_linux_help).performClick();
		assertEquals(BellaTor.HELP_URI, shadowOf(linux).getNextStartedActivity().getData());
		tap(linux, R.id.usb_setup_next, BellaTor.class);

		// No host given: Next has no target.
		Activity attach = open(new Intent(Phone.app(), Attach.class));
		assertFalse(attach.findViewById(R.id.usb_setup_next).hasOnClickListeners());
	}

	@Test
	public void backFinishesEveryPage() throws Exception {
		// Every page opens with a Linux host, so pages that need one, as Attach does, open as they
		// would in the flow.
		Class<?>[] pages = {Download.class, ToSmartphone.class, ToComputer.class, Copy.class, Unplug.class, Install.class,
			EnableADB.class, Attach.class, ConnectWindows.class, ConnectMacOSX.class, ConnectLinux.class};
		for (Class<?> page : pages) {
			Activity activity = open(withHost(page, USBSetup.HOST_LINUX));
			activity.findViewById(R.id.usb_setup_back).performClick();
			// The page's name labels a failing assertion.
			assertTrue(page.getSimpleName(), activity.isFinishing());
		}
	}

	@Test
	public void hostSurvivesRecreation() {
		ActivityController<Download> download = Robolectric.buildActivity(Download.class, withHost(Download.class, USBSetup.HOST_LINUX)).setup();
		// After recreate, the rebuilt Download page must still pass the Linux host on.
		download.recreate();
		Intent next = tap(download.get(), R.id.download_to_computer, ToComputer.class);
		assertEquals(USBSetup.HOST_LINUX, next.getIntExtra(USBSetup.HOST, 0));
	}

	@Test
	public void supplementaryDriverNoticeOnlyForWindowsOnSamsungOrLg() throws Exception {
		// Build fields are static and set by reflection. The notice shows for Windows when BRAND
		// is samsung or USER is lge, and stays hidden for Linux or for other values.
		ReflectionHelpers.setStaticField(Build.class, "BRAND", "samsung");
		Activity install = open(withHost(Install.class, USBSetup.HOST_WINDOWS));
		assertEquals(View.VISIBLE, install.findViewById(R.id.install_supplementary).getVisibility());
		install.findViewById(R.id.install_help).performClick();
		assertEquals(BellaTor.HELP_URI, shadowOf(install).getNextStartedActivity().getData());
		assertEquals(View.GONE, open(withHost(Install.class, USBSetup.HOST_LINUX)).findViewById(R.id.install_supplementary).getVisibility());

		ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
		ReflectionHelpers.setStaticField(Build.class, "USER", "lge");
		assertEquals(View.VISIBLE, open(withHost(Install.class, USBSetup.HOST_WINDOWS)).findViewById(R.id.install_supplementary).getVisibility());
		ReflectionHelpers.setStaticField(Build.class, "USER", "builder");
		assertEquals(View.GONE, open(withHost(Install.class, USBSetup.HOST_WINDOWS)).findViewById(R.id.install_supplementary).getVisibility());
	}

	@Test
	public void enableAdbWaitsForDebuggingThenStartsTethering() {
		// With debugging off, only the off panel shows and Next is disabled. The settings button
		// opens developer settings, and no service has been started.
		Phone.setAdb(false);
		ActivityController<EnableADB> controller = Robolectric.buildActivity(EnableADB.class, withHost(EnableADB.class, USBSetup.HOST_WINDOWS)).setup();
		EnableADB page = controller.get();
		assertEquals(View.VISIBLE, page.findViewById(R.id.enable_adb_off).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.enable_adb_on).getVisibility());
		assertFalse(page.findViewById(R.id.usb_setup_next).isEnabled());
		page.findViewById(R.id.enable_adb_settings).performClick();
		assertEquals("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(page).getNextStartedActivity().getAction());
		assertEquals(null, shadowOf(Phone.app()).peekNextStartedService());

		Phone.setAdb(true);
		// Pausing and resuming makes the page check debugging again. It then shows the on panel,
		// enables Next and starts the engine service with ENABLE set to 1, after which the port
		// begins listening.
		controller.pause().resume();
		assertEquals(View.VISIBLE, page.findViewById(R.id.enable_adb_on).getVisibility());
		assertTrue(page.findViewById(R.id.usb_setup_next).isEnabled());
		assertEquals(1, shadowOf(Phone.app()).peekNextStartedService().getIntExtra(Engine.ENABLE, 0));
		assertTrue(Phone.waitFor(Phone::listening));
	}
}
