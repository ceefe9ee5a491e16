/*
 * Holds the activities of the setup wizard, which leads from choosing a host system to a final
 * connect screen whose Next button uses BellaTor.makeSelfIntent. ChooseUsb and ChooseSpp set a
 * mode, 0 to 3 for USB and -1 to -3 for SPP, and every WizardStep forwards it through intentFor so
 * each step branches on it. For example, mode 2 runs CheckCable, InstallPackage, DetachPhone,
 * EnableAdb, AttachPhone and then ConnectUsbAndroid. Mode -2 goes straight from InstallPackage to
 * ConnectSppAndroid. The mode survives activity recreation through the saved instance state.
 */
package bellator.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.misavo.bellator_beta.R;

final class Setup {
    /**
     * FLAG_ACTIVITY_NEW_TASK starts the help viewer in its own task.
     */
    private static Intent helpIntent() {
        return new Intent("android.intent.action.VIEW", BuyLinks.HELP_URL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Compares Build.BRAND, and for one vendor Build.USER too, against fixed vendor strings
     * ignoring case; InstallPackage uses the result to show a driver note in mode 0.
     */
    private static boolean isVendorBuild() {
        return "samsung".equalsIgnoreCase(Build.BRAND) ||
               "lge".equalsIgnoreCase(Build.BRAND) ||
               "lge".equalsIgnoreCase(Build.USER);
    }

    public static final class ConnectSppUnix extends Activity {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.connect_spp_unix);
            AndroidHelper.bindButton(this, R.id.help, helpIntent());
            AndroidHelper.bindButton(this, R.id.next, BellaTor.makeSelfIntent(this));
        }
    }

    public static final class ConnectSppAndroid extends Activity {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.connect_spp_android);
            AndroidHelper.bindButton(this, R.id.next, BellaTor.makeSelfIntent(this));
            // Unlike the other connect screens, this one requests the SPP service as soon as it is
            // created.
            BellaTor.updateServices(this, false, Engine.SVC_SPP);
        }
    }

    public static final class ConnectSppWindows extends Activity {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.connect_spp_windows);
            AndroidHelper.bindButton(this, R.id.help, helpIntent());
            AndroidHelper.bindButton(this, R.id.next, BellaTor.makeSelfIntent(this));
        }
    }

    public static final class ConnectUsbUnix extends Activity {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.connect_usb_unix);
            // The help button here opens a linkIntent page rather than the general help URL.
            AndroidHelper.bindButton(this, R.id.help, AndroidHelper.linkIntent("linuxsetup"));
            AndroidHelper.bindButton(this, R.id.next, BellaTor.makeSelfIntent(this));
        }
    }

    public static final class ConnectUsbAndroid extends Activity {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.connect_usb_android);
            AndroidHelper.bindButton(this, R.id.help, helpIntent());
            AndroidHelper.bindButton(this, R.id.next, BellaTor.makeSelfIntent(this));
        }
    }

    public static final class ConnectUsbMacos extends Activity {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.connect_usb_macos);
            final TextView label = (TextView) findViewById(R.id.connect_usb_macosx);
            // The spinner values and these labels are two arrays read by position, so labels needs
            // an entry for every value; selecting position i shows labels[i].
            final CharSequence[] labels = getResources().getTextArray(R.array.macosx_version_labels);
            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.macosx_version_values, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner spinner = (Spinner) findViewById(R.id.connect_usb_macosx_version);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    label.setText(labels[position]);
                }
                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });
            AndroidHelper.bindButton(this, R.id.help, helpIntent());
            AndroidHelper.bindButton(this, R.id.next, BellaTor.makeSelfIntent(this));
        }
    }

    public static final class ConnectUsbWindows extends Activity {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.connect_usb_windows);
            AndroidHelper.bindButton(this, R.id.help, AndroidHelper.linkIntent("notrayicon"));
            AndroidHelper.bindButton(this, R.id.next, BellaTor.makeSelfIntent(this));
        }
    }

    public static final class DetachPhone extends WizardStep {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setLayout(R.layout.detach_phone);
            // Mode 2 arrives here from InstallPackage and goes on to EnableAdb. Other USB modes
            // arrive from the download steps and go on to InstallPackage; for example, mode 0 runs
            // DownloadPackage, DetachPhone, InstallPackage.
            AndroidHelper.bindButton(this, R.id.next, intentFor((mode == 2) ? EnableAdb.class : InstallPackage.class));
        }
    }

    public static final class AttachPhone extends WizardStep {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setLayout(R.layout.attach_phone);
            final Class<?> activity;
            // Picks the final USB connect screen by mode. SPP modes never reach this step, because
            // EnableAdb is entered only from USB paths.
            switch (mode) {
                case 0:
                activity = ConnectUsbWindows.class;
                break;

                case 1:
                activity = ConnectUsbMacos.class;
                break;

                case 2:
                activity = ConnectUsbAndroid.class;
                break;

                case 3:
                activity = ConnectUsbUnix.class;
                break;

                default:
                activity = null;
                break;
            }
            AndroidHelper.bindButton(this, R.id.next, intentFor(activity));
        }

    }

    public static final class EnableAdb extends WizardStep {
        private View adbOnView;
        private View adbOffView;
        private View nextButton;

        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setLayout(R.layout.enable_adb);
            final int sdkInt = AndroidHelper.sdkInt();
            // Below API 14 both the instructions and the button text switch to older wording; from
            // 14 to 25 only the instructions change; 26 and up keep the layout's text.
            if (sdkInt < 14) {
                ((TextView) findViewById(R.id.enable_adb)).setText(R.string.enable_adb_3);
                ((TextView) findViewById(R.id.enable_adb_open)).setText(R.string.open_development_3);
            } else if (sdkInt < 26) {
                ((TextView) findViewById(R.id.enable_adb)).setText(R.string.enable_adb_14);
            }
            this.adbOnView = findViewById(R.id.enable_adb_on);
            this.adbOffView = findViewById(R.id.enable_adb_off);
            findViewById(R.id.enable_adb_open).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    BellaTor.openDevelopmentSettings(EnableAdb.this);
                }
            });
            this.nextButton = findViewById(R.id.next);
            AndroidHelper.bindButton(this, R.id.next, intentFor(AttachPhone.class));
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Rechecked on every resume, so returning from the development settings refreshes the
            // view. Next stays disabled until ADB is on, and once it is, the USB service is
            // requested.
            final boolean enabled = AndroidHelper.isAdbEnabled(this);
            this.adbOnView.setVisibility(enabled ? View.VISIBLE : View.GONE);
            this.adbOffView.setVisibility(enabled ? View.GONE : View.VISIBLE);
            this.nextButton.setEnabled(enabled);
            if (enabled)
                BellaTor.updateServices(this, false, Engine.SVC_USB);
        }
    }

    public static final class CheckCable extends WizardStep {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setLayout(R.layout.check_cable);
            AndroidHelper.bindButton(this, R.id.next, intentFor(InstallPackage.class));
        }
    }

    public static final class InstallPackage extends WizardStep {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setLayout(R.layout.install_package);
            final TextView label = (TextView) findViewById(R.id.install_package);
            // Modes 0, 1 and -1 keep the layout's default text.
            switch (mode) {
                case -3:
                case 3:
                label.setText(R.string.install_package_unix);
                break;

                case -2:
                case 2:
                label.setText(R.string.install_package_android);
                break;
            }
            final Class<?> activity;
            switch (mode) {
                case 0:
                // Only mode 0 can show the vendor driver note; it then falls through to EnableAdb
                // like modes 1 and 3.
                if (isVendorBuild())
                    findViewById(R.id.install_package_vendor).setVisibility(View.VISIBLE);
                    // falls through
                case 1:
                case 3:
                activity = EnableAdb.class;
                break;

                // Mode 2 installs the package before DetachPhone; the other USB modes install it
                // after.
                case 2:
                activity = DetachPhone.class;
                break;

                case -1:
                activity = ConnectSppWindows.class;
                break;

                case -2:
                activity = ConnectSppAndroid.class;
                break;

                case -3:
                activity = ConnectSppUnix.class;
                break;

                default:
                activity = null;
                break;
            }
            AndroidHelper.bindButton(this, R.id.next, intentFor(activity));
            AndroidHelper.bindButton(this, R.id.help, helpIntent());
        }
    }

    public static final class CopyPackage extends WizardStep {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setLayout(R.layout.copy_package);
            AndroidHelper.bindButton(this, R.id.copy_package_open, new Intent("android.intent.action.VIEW", BuyLinks.PACKAGE_URL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // A negative mode means SPP, which skips DetachPhone.
            AndroidHelper.bindButton(this, R.id.next, intentFor((mode < 0) ? InstallPackage.class : DetachPhone.class));
        }
    }

    public static final class DownloadPackage extends WizardStep {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setLayout(R.layout.download_package);
            // The copy button goes to CopyPackage, whose Next leads to the same step as this
            // one's.
            AndroidHelper.bindButton(this, R.id.download_package_copy, intentFor(CopyPackage.class));
            AndroidHelper.bindButton(this, R.id.next, intentFor((mode < 0) ? InstallPackage.class : DetachPhone.class));
        }
    }

    public static final class ChooseSpp extends Activity {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.choose_spp);
            // Modes -1 and -3 download the package first, while -2 installs it straight away.
            AndroidHelper.bindButton(this, R.id.windows, new Intent(this, DownloadPackage.class).putExtra("mode", -1));
            AndroidHelper.bindButton(this, R.id.unix, new Intent(this, DownloadPackage.class).putExtra("mode", -3));
            AndroidHelper.bindButton(this, R.id.android, new Intent(this, InstallPackage.class).putExtra("mode", -2));
        }
    }

    public static final class ChooseUsb extends Activity {
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.choose_usb);
            AndroidHelper.bindButton(this, R.id.windows, new Intent(this, DownloadPackage.class).putExtra("mode", 0));
            AndroidHelper.bindButton(this, R.id.macos, new Intent(this, DownloadPackage.class).putExtra("mode", 1));
            // Mode 2 starts with CheckCable instead of a download.
            AndroidHelper.bindButton(this, R.id.android, new Intent(this, CheckCable.class).putExtra("mode", 2));
            AndroidHelper.bindButton(this, R.id.unix, new Intent(this, DownloadPackage.class).putExtra("mode", 3));
        }
    }

    // Base of the setup wizard steps; mode is negative for SPP setups.
    private static abstract class WizardStep extends Activity {
        /**
         * Set in onCreate, so subclasses use it only after super.onCreate; the Connect screens are
         * plain activities and do not carry it on.
         */
        protected int mode;

        protected Intent intentFor(final Class<?> activity) {
            return new Intent(this, activity).putExtra("mode", this.mode);
        }

        protected void setLayout(final int resId)
        {
            setContentView(resId);
            // Negative modes get the spp_setup title, all others usb_setup.
            setTitle((this.mode < 0) ? R.string.spp_setup : R.string.usb_setup);
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
             // Saved state takes priority over the intent, so the value survives recreation; an
             // intent without the extra gives mode 0.
             this.mode = (savedInstanceState != null) ?
                 savedInstanceState.getInt("mode") :
                 getIntent().getIntExtra("mode", 0);
        }

        @Override
        protected void onSaveInstanceState(final Bundle outState)
        {
            super.onSaveInstanceState(outState);
            // Saved under the same key that the intents use.
            outState.putInt("mode", this.mode);
        }
    }
}
