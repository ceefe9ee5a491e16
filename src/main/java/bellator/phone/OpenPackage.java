/*
 * Shows a short notice when a file named like one of the desktop install packages, or like one of
 * two vendor driver installers, is opened through a VIEW intent; for any other intent the activity
 * finishes at once. packageLabelResource picks the string resource, with 0 meaning no match, and
 * onCreate either finishes or builds the dialog with that text.
 */
package bellator.phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.misavo.bellator_beta.R;

public final class OpenPackage extends android.app.Activity {
    /**
     * Only VIEW intents with a file-scheme URI are checked, using the last path segment.
     * String.matches needs the whole name to match, so a name with extra characters fails.
     */
    private int packageLabelResource()
    {
        int resId = 0;
        final Intent intent = getIntent();
        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            final Uri data = intent.getData();
            if ((data != null) && "file".equals(data.getScheme())) {
                final String name = data.getLastPathSegment();
                if (name != null) {
                    // Accepts names such as bellator.exe, bellator-lion-x.pkg,
                    // bellator_1.2.3_amd64.deb, bellator-1.2.3-1.x86_64.rpm,
                    // bellator-1.2.3.tgz and bellator-legacy.dmg.
                    if (name.matches("easytether(\\.(exe|zip)|-(lion|yosemite)-\\w+\\.pkg|_\\d+\\.\\d+\\.\\d+_\\p{Alnum}+\\.deb|-\\d+\\.\\d+\\.\\d+-\\d+([\\w\\.]*)?\\.\\w+\\.rpm|-\\d+\\.\\d+\\.\\d+\\.t[bgx]z|(-legacy)?\\.dmg)"))
                        resId = R.string.open_package;
                    else if (name.matches("(SAMSUNG_USB_Driver_for_Mobile_Phones|LGMobileDriver_WHQL_Ver_\\d+\\.\\d+\\.\\d+)\\.(exe|zip)"))
                        resId = R.string.open_package_vendor;
                }
            }
        }
        return resId;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final int resId = packageLabelResource();
        if (resId == 0) {
            finish();
        } else {
            // requestWindowFeature must come before setContentView, and the left icon can be set
            // only once the layout exists.
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            setContentView(R.layout.open_package);
            ((TextView) findViewById(R.id.open_package)).setText(resId);
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
        }
    }
}
