/*
 * Drives the activation screen under Robolectric. Each test fakes the telephony device id, starts
 * the engine and the activity, then checks how the code field, its label, the result text and the
 * Next button respond. tearDown shuts the shared Phone state down so the next test starts fresh.
 */
package com.misavo.bellator.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.misavo.bellator.Phone;
import com.misavo.bellator.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivateTest {

	@After
	public void tearDown() {
		Phone.shutdown();
	}

	/**
	 * The device id is set on the shadow before the engine and the activity start, so it is in
	 * place when the screen first shows it. Phone.pump() runs queued work so the texts are settled
	 * before they are read.
	 */
	private static Activate open(String deviceId) {
		shadowOf((TelephonyManager)Phone.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		Phone.engine();
		Activate activity = Robolectric.buildActivity(Activate.class).setup().get();
		Phone.pump();
		return activity;
	}

	private static String text(Activate activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	@Test
	public void checksTheTypedCode() {
		// The id is shown upper-cased: the trailing 'a' comes back as 'A'.
		Activate activity = open("35145120840121a");
		assertEquals("35145120840121A", text(activity, R.id.enter_code_id));
		TextView code = activity.findViewById(R.id.enter_code_code);

		// Two digits count as incomplete and five as invalid. Next stays disabled in both states.
		code.setText("12");
		assertEquals(Phone.app().getString(R.string.enter_code_label_3), text(activity, R.id.enter_code_label));
		assertEquals(Phone.app().getString(R.string.enter_code_incomplete), text(activity, R.id.enter_code_result));
		assertFalse(activity.findViewById(R.id.activation_next).isEnabled());

		code.setText("12345");
		assertEquals(Phone.app().getString(R.string.enter_code_label_invalid), text(activity, R.id.enter_code_label));
		assertEquals(Phone.app().getString(R.string.enter_code_invalid), text(activity, R.id.enter_code_result));
		assertFalse(activity.findViewById(R.id.activation_next).isEnabled());
	}

	@Test
	public void withoutDeviceIdShowsTheFailure() {
		// A null id shows the failure text in place of the id and disables code entry.
		Activate activity = open(null);
		assertEquals(Phone.app().getString(R.string.activate_id_fail), text(activity, R.id.enter_code_id));
		assertFalse(activity.findViewById(R.id.enter_code_code).isEnabled());
	}
}
