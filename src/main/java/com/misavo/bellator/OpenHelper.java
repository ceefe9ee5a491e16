/*
 * Handles view intents for downloaded files by matching the last path segment of the URI against
 * known installer and driver file-name patterns. A match shows a warning text chosen for that kind
 * of package, with an info icon in the title bar. A wrong action, absent data, absent segment or
 * unmatched name makes the activity finish at once without showing anything.
 */
package com.misavo.bellator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public final class OpenHelper
    extends Activity
{
    @Override
    protected void onCreate( final Bundle state )
    {
        super.onCreate( state );

        final Intent intent = getIntent();
        if( Intent.ACTION_VIEW.equals( intent.getAction() ) )
        {
            final Uri data = intent.getData();
            if( data != null )
            {
                // Null when the URI has no path segments.
                final String path = data.getLastPathSegment();
                if( path != null )
                {
                    int message;

                    // matches() must cover the whole segment. For example, "bellator_x64-2.msi"
                    // matches, but "bellator_x64.msi.txt" does not.
                    if( path.matches( BELLATOR_MSI ) )
                        message = R.string.drivers_warning_windows;
                    else if( path.matches( BELLATOR_DMG ) )
                        message = R.string.drivers_warning_macosx;
                    else if( path.matches( BELLATOR_DEB ) || path.matches( BELLATOR_RPM ) )
                        message = R.string.drivers_warning_linux;
                    else if( path.matches( SAMSUNG_DRIVER ) || path.matches( LG_DRIVER ) )
                        message = R.string.drivers_warning_supplementary;
                    else
                    {
                        finish();
                        return;
                    }

                    // Window features must be requested before setContentView, or the platform
                    // throws.
                    requestWindowFeature( Window.FEATURE_LEFT_ICON );

                    setContentView( R.layout.drivers );
                    ((TextView)findViewById( R.id.drivers_text )).setText( message );
                    // The icon can only be set once the left-icon feature has been requested and
                    // the content view set.
                    getWindow().setFeatureDrawableResource(
                        Window.FEATURE_LEFT_ICON,
                        android.R.drawable.ic_dialog_info
                    );

                    return;
                }
            }
        }

        // Reached when the intent is not a view action or carries no usable path.
        finish();
    }

    // File name patterns of the installer and driver downloads.
    private static final String BELLATOR_DEB = "easytether_\\d+(-\\d+)?\\.\\d+\\.\\d+-\\d+_(i386|amd64)\\.deb";
    /**
     * Version parts are runs of digits; an optional dash and number may follow the first one, and
     * the architecture must be one of the two listed.
     */
    private static final String BELLATOR_RPM = "easytether-\\d+(-\\d+)?\\.\\d+\\.\\d+-\\d+\\.(i686|x86_64)(-\\d+)?\\.rpm";
    private static final String BELLATOR_MSI = "easytether_(x86|x64)(-\\d+)?\\.msi";
    private static final String BELLATOR_DMG = "easytether(-\\d+)?\\.dmg";
    private static final String SAMSUNG_DRIVER = "SAMSUNG_USB_Driver_for_Mobile_Phones(-\\d+)?\\.(exe|zip)";
    private static final String LG_DRIVER = "LGAndroidDriver_WHQL_ML_Ver_1.0_All_Win7\\.(exe|zip)";
}
