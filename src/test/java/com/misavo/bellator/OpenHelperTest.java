/*
 * Robolectric tests that OpenHelper stays open with the supplementary driver warning for view
 * intents naming the listed driver downloads, and finishes at once for other names or other
 * actions.
 */
package com.misavo.bellator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class OpenHelperTest {

	private static OpenHelper open( final Intent intent ) {
		return Robolectric.buildActivity( OpenHelper.class, intent ).setup().get();
	}

	private static Intent view( final String name ) {
		// Every case uses a file URI in the download folder, so only the name and the action vary.
		return new Intent( Intent.ACTION_VIEW, Uri.parse( "file:///sdcard/download/" + name ) );
	}

	@Test
	public void driverDownloadsShowTheSupplementaryWarning() {
		for( final String name : new String[] { "SAMSUNG_USB_Driver_for_Mobile_Phones-2.exe", "LGAndroidDriver_WHQL_ML_Ver_1.0_All_Win7.zip" } ) {
			final OpenHelper page = open( view( name ) );
			// The file name is the assertion message, telling which case failed.
			assertFalse( name, page.isFinishing() );
			assertEquals( Phone.app().getString( R.string.drivers_warning_supplementary ), ((TextView)page.findViewById( R.id.drivers_text )).getText().toString() );
		}
	}

	@Test
	public void otherFilesCloseAtOnce() {
		// A driver name with an extra extension, an unrelated zip and a driver-like name sent with
		// ACTION_EDIT all close.
		assertTrue( open( view( "SAMSUNG_USB_Driver_for_Mobile_Phones.exe.txt" ) ).isFinishing() );
		assertTrue( open( view( "notes.zip" ) ).isFinishing() );
		assertTrue( open( new Intent( Intent.ACTION_EDIT, Uri.parse( "file:///sdcard/download/SAMSUNG_USB_Driver_for_Mobile_Phones.zip" ) ) ).isFinishing() );
	}
}
