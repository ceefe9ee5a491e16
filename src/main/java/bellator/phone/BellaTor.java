/*
 * Settings screen that turns a USB service and a Bluetooth SPP service on and off, and shows the
 * live status reported by the bound Engine service. On each resume it binds to Engine and greys
 * out every control with disableAll. Engine's callback may arrive off the main thread, so it posts
 * messages to handler, which passes them to onUsbStatus or onSppStatus to re-enable and relabel
 * the preferences. Services travel as a bitmask: 1 for USB, 2 for SPP, and 4 added when an
 * unregistered trial has expired. applyServices or updateServices builds the mask and startEngine
 * delivers it; static helpers open system settings screens with fallbacks.
 */
package bellator.phone;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.misavo.bellator_beta.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class BellaTor extends PreferenceActivity
        implements ServiceConnection {
    /**
     * Fixed trial cutoff: once it has passed, a trial that never stored an expiration counts as
     * expired at once.
     */
    private static final Calendar trialEnd = new GregorianCalendar(2019, 0, 7);

    private SharedPreferences prefs;
    private Preference trialPref;
    private ListPreference resolverPref;
    private CheckBoxPreference usbPref, usbLegacyPref, sppPref,
            sppDisguisePref;
    private Preference usbSetupPref, sppSetupPref;
    /**
     * True only when bindService succeeded, so onPause never unbinds a connection that was never
     * made.
     */
    private boolean bound;
    /**
     * Null while disconnected or paused; queryEngine then reports false instead of calling the
     * engine.
     */
    private EngineInterface engine;
    /**
     * Built during construction on the main thread, so messages are handled there, where
     * preferences may be changed safely.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = true;
            // what 1 carries a USB status code in arg1; what 2 carries an SPP status code in arg1
            // and an optional address string in obj.
            switch (msg.what) {
                case 1:
                    onUsbStatus(msg.arg1);
                    break;
                case 2:
                    onSppStatus(msg.arg1, (String) msg.obj);
                    break;
                default:
                    // Unknown codes return false so the handler's default handling still runs.
                    handled = false;
            }
            return handled;
        }
    });
    /**
     * Engine reports are only repackaged here; all UI work is left to the handler.
     */
    private final EngineCallback callback = new EngineCallback.Stub() {
        @Override
        public void onStatus(int what) {
            handler.sendMessage(Message.obtain(handler, 1, what, 0, null));
        }

        @Override
        public void onStatusText(int what, String addr) {
            handler.sendMessage(Message.obtain(handler, 2, what, 0, addr));
        }
    };

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        addPreferencesFromResource(R.xml.settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        resolverPref = (ListPreference) findPreference("resolver");
        // Shows the chosen entry as the summary. An unknown value gives index -1, the array access
        // throws, and returning false rejects the change.
        resolverPref.setOnPreferenceChangeListener(new Preference.
                OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object value) {
                ListPreference list = (ListPreference) pref;
                int index = list.findIndexOfValue((String) value);
                boolean good = true;
                try {
                    list.setSummary(list.getEntries()[index]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    good = false;
                }
                return good;
            }
        });
        usbPref = (CheckBoxPreference) findPreference("usb");
        usbPref.setOnPreferenceChangeListener(new Preference.
                OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object value) {
                // onUsbToggled always returns false, so the checkbox never flips on a tap; only a
                // later status report changes it.
                return onUsbToggled((Boolean) value);
            }
        });
        usbSetupPref = findPreference("usb_setup");
        usbSetupPref.setOnPreferenceClickListener(new Preference.
                OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                launchUsbSetup();
                return true;
            }
        });
        usbLegacyPref = (CheckBoxPreference) findPreference("usb_legacy");
        sppPref = (CheckBoxPreference) findPreference("spp");
        sppPref.setOnPreferenceChangeListener(new Preference.
                OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object value) {
                return onSppToggled((Boolean) value);
            }
        });
        sppSetupPref = findPreference("spp_setup");
        sppSetupPref.setOnPreferenceClickListener(new Preference.
                OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                launchSppSetup();
                return true;
            }
        });
        sppDisguisePref = (CheckBoxPreference) findPreference("spp_disguise");
        Preference pref = findPreference("about");
        // FLAG_ACTIVITY_NEW_TASK is needed because the browser activity runs outside this app's
        // task.
        pref.setIntent(new Intent(Intent.ACTION_VIEW,
                Links.ABOUT).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK));
        pref.setTitle("1.1.19");
        // Restarts whatever was checked last time; for example USB checked and SPP unchecked gives
        // mask 1, plus 4 if the trial has expired.
        applyServices((usbPref.isChecked() ? 1 : 0) |
                (sppPref.isChecked() ? 2 : 0));
        // Defaults to true, so the welcome dialog appears until onWizardAnswer or launchUsbSetup
        // clears the flag.
        if (prefs.getBoolean("wizard", true)) {
            DialogInterface.OnClickListener listener = new DialogInterface.
                    OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onWizardAnswer(which);
                }
            };
            new AlertDialog.Builder(this).setMessage(R.string.welcome).
                    setPositiveButton(R.string.welcome_yes, listener).
                    setNegativeButton(R.string.welcome_no, listener).show();
        }
    }

    @Override
    protected void onPause() {
        // onResume adds the trial entry each time, so it is removed here to avoid duplicates.
        if (trialPref != null) {
            getPreferenceScreen().removePreference(trialPref);
            trialPref = null;
        }
        // engine is cleared before unregistering so nothing uses it while it is being torn down. A
        // RemoteException is ignored because the service may already be gone.
        EngineInterface oldEngine = engine;
        engine = null;
        if (oldEngine != null) {
            try {
                oldEngine.unregisterCallback(callback);
            } catch (RemoteException e) {}
        }
        if (bound) {
            bound = false;
            unbindService(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered only after the binding connects, in onServiceConnected.
        bound = bindService(new Intent("bellator.phone.Engine.BIND")
                .setClass(this, Engine.class), this, BIND_AUTO_CREATE);
        // An activation below zero means unregistered. The trial entry goes to the top (order -1),
        // and building its summary may start the trial clock inside isTrialExpired.
        if (prefs.getInt("activation", -1) < 0) {
            trialPref = new Preference(this);
            trialPref.setKey("trial");
            trialPref.setIntent(new Intent(this, Trial.Choose.class));
            trialPref.setPersistent(false);
            trialPref.setOrder(-1);
            trialPref.setTitle(R.string.trial);
            trialPref.setSummary(isTrialExpired(prefs) ?
                    R.string.trial_expired : R.string.trial_unexpired);
            getPreferenceScreen().addPreference(trialPref);
            setTitle(R.string.bellator_unregistered);
        } else
            setTitle(R.string.bellator_registered);
        // Controls stay disabled until the engine sends its first status.
        disableAll();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        engine = EngineInterface.Stub.asInterface(service);
        try {
            // Status messages can reach handler only after this call succeeds; a failure leaves
            // the screen disabled.
            engine.registerCallback(callback);
        } catch (RemoteException e) {}
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The engine process died or was killed, so the shown state is no longer known.
        engine = null;
        disableAll();
    }

    /**
     * Neutral state: unknown summaries, unchecked boxes, nothing editable.
     */
    private void disableAll() {
        resolverPref.setSummary(null);
        resolverPref.setEnabled(false);
        usbPref.setSummary(R.string.option_unknown);
        usbPref.setChecked(false);
        usbPref.setEnabled(false);
        usbSetupPref.setEnabled(false);
        usbLegacyPref.setSummary(null);
        usbLegacyPref.setEnabled(false);
        sppPref.setSummary(R.string.option_unknown);
        sppPref.setChecked(false);
        sppPref.setEnabled(false);
        sppSetupPref.setEnabled(false);
        sppDisguisePref.setSummary(null);
        sppDisguisePref.setEnabled(false);
    }

    private void onWizardAnswer(int which) {
        // Either button dismisses the wizard for good; only the positive button opens USB setup.
        prefs.edit().putBoolean("wizard", false).commit();
        if (which == DialogInterface.BUTTON_POSITIVE)
            startActivity(new Intent(this, Setup.ChooseUsb.class));
    }

    /**
     * Three cases. A stored expiration is compared with now. With none stored, a date past
     * trialEnd is expired without saving anything. Otherwise a trial starts: now plus 3 days is
     * saved, so a first check on day 10 of the year stores day 13 and returns false.
     */
    private static boolean isTrialExpired(SharedPreferences prefs) {
        Calendar now = Calendar.getInstance(), then = (Calendar) now.clone();
        long stored = prefs.getLong("expiration", -1);
        boolean expired;
        if (stored >= 0) {
            then.setTimeInMillis(stored);
            expired = now.after(then);
        } else if (now.after(trialEnd))
            expired = true;
        else {
            then.add(Calendar.DAY_OF_YEAR, 3);
            prefs.edit().putLong("expiration", then.getTimeInMillis()).commit();
            expired = false;
        }
        return expired;
    }

    private static int trialFlags(SharedPreferences prefs) {
        // Short-circuit: registered users never reach isTrialExpired, so it never writes an
        // expiration for them.
        return (prefs.getInt("activation", -1) < 0 && isTrialExpired(prefs)) ?
                4 : 0;
    }

    private void onUsbStatus(int what) {
        // Positive codes mean running, and 2 or more means connected. While USB runs, the resolver
        // and legacy options show a locked summary.
        if (what > 0) {
            resolverPref.setSummary(R.string.option_locked_any);
            usbPref.setSummary((what >= 2) ? R.string.connected :
                    R.string.usb_enabled);
            usbPref.setChecked(true);
            usbPref.setEnabled(true);
            usbSetupPref.setEnabled(true);
            usbLegacyPref.setSummary(R.string.option_locked_usb);
        } else {
            // The resolver stays locked while SPP is still checked, because either running service
            // locks it.
            if (!sppPref.isChecked()) {
                resolverPref.setSummary(resolverPref.getEntry());
                resolverPref.setEnabled(true);
            }
            usbPref.setSummary(null);
            usbPref.setChecked(false);
            usbPref.setEnabled(true);
            usbSetupPref.setEnabled(true);
            usbLegacyPref.setSummary(R.string.usb_legacy_tip);
            usbLegacyPref.setEnabled(true);
            // The button label defaults to the API 14+ wording and changes only on the pre-14 path
            // below.
            int error = 0, button = R.string.open_development_14;
            // Only -2, -3 and -4 show an error dialog; 0 and any other code fall to default and
            // return silently.
            switch (what) {
                case -2:
                    error = R.string.port_busy;
                    break;
                case -3:
                    error = R.string.jni_failed;
                    break;
                case -4:
                    int sdk = AndroidHelper.sdkInt();
                    // The message depends on the API level: 26 and above, 14 to 25, and below 14,
                    // where the button label changes too.
                    if (sdk >= 26)
                        error = R.string.adb_disabled_26;
                    else if (sdk >= 14)
                        error = R.string.adb_disabled_14;
                    else {
                        error = R.string.adb_disabled_3;
                        button = R.string.open_development_3;
                    }
                    break;
                default:
                    return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // ADB being disabled gets a shortcut to the development settings
            if (what == -4)
                builder.setPositiveButton(button, new DialogInterface.
                        OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            openDevelopmentSettings(BellaTor.this);
                    }
                });
            builder.setMessage(error).show();
        }
    }

    private boolean onUsbToggled(boolean installed) {
        // Turning on starts the engine with only the USB bit (plus any trial flag). Turning off
        // asks engine.query(1); a false result or no connection leaves the screen untouched.
        if (installed)
            applyServices(1);
        else if (!queryEngine(1))
            return false;
        // Controls are locked until the engine reports the new USB state through onUsbStatus.
        resolverPref.setEnabled(false);
        usbPref.setSummary(null);
        usbPref.setEnabled(false);
        usbSetupPref.setEnabled(false);
        usbLegacyPref.setEnabled(false);
        // Always false, so the stored checkbox value only changes when a status report arrives.
        return false;
    }

    private void launchUsbSetup() {
        // Reaching setup from here also counts as answering the welcome wizard.
        prefs.edit().putBoolean("wizard", false).commit();
        startActivity(new Intent(this, Setup.ChooseUsb.class));
    }

    private void onSppStatus(int what, String addr) {
        if (what > 0) {
            resolverPref.setSummary(R.string.option_locked_any);
            // 2 or more means connected. Otherwise the summary shows the address when one was
            // sent, for example the spp_enabled format filled with addr.
            if (what >= 2)
                sppPref.setSummary(R.string.connected);
            else if (addr == null)
                sppPref.setSummary(R.string.spp_enabled_no_address);
            else
                sppPref.setSummary(String.format(getResources().
                        getString(R.string.spp_enabled), addr));
            sppPref.setChecked(true);
            sppPref.setEnabled(true);
            sppSetupPref.setEnabled(true);
            sppDisguisePref.setSummary(R.string.option_locked_spp);
        } else if (what == -6) {
            // The resolver is released only if USB is not also holding it.
            if (!usbPref.isChecked()) {
                resolverPref.setSummary(resolverPref.getEntry());
                resolverPref.setEnabled(true);
            }
            sppPref.setSummary(R.string.spp_unsupported);
            sppPref.setEnabled(false);
            sppSetupPref.setSummary(null);
            sppSetupPref.setEnabled(false);
            sppDisguisePref.setSummary(R.string.spp_unsupported);
            sppDisguisePref.setEnabled(false);
        } else {
            if (!usbPref.isChecked()) {
                resolverPref.setSummary(resolverPref.getEntry());
                resolverPref.setEnabled(true);
            }
            sppPref.setSummary(null);
            sppPref.setChecked(false);
            sppPref.setEnabled(true);
            sppSetupPref.setEnabled(true);
            sppDisguisePref.setSummary(R.string.spp_disguise_tip);
            sppDisguisePref.setEnabled(true);
            int error;
            // -2, -3, -4 and -5 show an error dialog; any other non-positive code just resets the
            // controls.
            switch (what) {
                case -3: error = R.string.rfcomm_failed; break;
                case -2: error = R.string.rfcomm_denied; break;
                case -5: error = R.string.no_bluetooth_hw; break;
                case -4: error = R.string.jni_failed; break;
                default: return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Only the RFCOMM failure offers a button that opens the Bluetooth settings.
            if (what == -3)
                builder.setPositiveButton(R.string.open_bluetooth,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            openBluetoothSettings(BellaTor.this);
                    }
                });
            builder.setMessage(error).show();
        }
    }

    private boolean onSppToggled(boolean enabled) {
        // Same flow as onUsbToggled with bit 2: start with applyServices, or stop through
        // queryEngine and stop early on false.
        if (enabled)
            applyServices(2);
        else if (!queryEngine(2))
            return false;
        resolverPref.setEnabled(false);
        sppPref.setSummary(null);
        sppPref.setEnabled(false);
        sppSetupPref.setEnabled(false);
        sppDisguisePref.setEnabled(false);
        // Returning false leaves the checkbox for onSppStatus to update.
        return false;
    }

    private void launchSppSetup() {
        startActivity(new Intent(this, Setup.ChooseSpp.class));
    }

    /**
     * Returns false when there is no connection or the remote call fails, and callers then skip
     * disabling their controls.
     */
    private boolean queryEngine(int services) {
        if (engine != null)
            try {
                return engine.query(services);
            } catch (RemoteException e) {}
        return false;
    }

    private void applyServices(int services) {
        // Options come from the live preference widgets, and the start is never a foreground one.
        startEngine(this, false,
                services | trialFlags(prefs), resolverPref.getValue(),
                sppDisguisePref.isChecked(), usbLegacyPref.isChecked());
    }

    static void saveActivation(Context context, int code) {
        // Dropping the expiration means a later loss of activation starts a fresh trial check.
        // CLEAR_TOP then brings this screen back to the front.
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                remove("expiration").putInt("activation", code).commit();
        context.startActivity(makeSelfIntent(context));
    }

    /**
     * Merges the requested bits with the saved ones. Each requested bit is saved as true, and each
     * saved bit not requested is added back; for example services 2 with "usb" saved becomes 3.
     */
    static void updateServices(Context context, boolean one, int services) {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(context);
        if ((services & 1) != 0)
            prefs.edit().putBoolean("usb", true).commit();
        else if (prefs.getBoolean("usb", false))
            services |= 1;
        if ((services & 2) != 0)
            prefs.edit().putBoolean("spp", true).commit();
        else if (prefs.getBoolean("spp", false))
            services |= 2;
        // With one set and an empty mask, nothing starts. Otherwise the engine starts, even with
        // mask 0, and one decides whether it is a foreground start.
        if (!one || services != 0)
            startEngine(context, one, trialFlags(prefs) | services,
                    prefs.getString("resolver", null),
                    prefs.getBoolean("spp_disguise", false),
                    prefs.getBoolean("usb_legacy", false));
    }

    private static void startEngine(Context context, boolean foreground,
            int services, String resolver, boolean spoof, boolean legacy) {
        // The extra keys match the preference keys, so Engine receives the same names the settings
        // use.
        Intent intent = new Intent(context, Engine.class).
                putExtra("services", services).
                putExtra("resolver", resolver).
                putExtra("spp_disguise", spoof).
                putExtra("usb_legacy", legacy);
        // A foreground start on API 26 and above goes through ForegroundStarter; every other case
        // uses a plain startService.
        if (AndroidHelper.sdkInt() >= 26 && foreground)
            ForegroundStarter.start(context, intent);
        else
            context.startService(intent);
    }

    static Intent makeSelfIntent(Context context) {
        // CLEAR_TOP reuses a running instance and finishes the activities above it.
        return new Intent(context, BellaTor.class).
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static void openBluetoothSettings(Context context) {
        try {
            // If no Bluetooth settings screen exists, nothing happens.
            context.startActivity(new Intent(
                    Settings.ACTION_BLUETOOTH_SETTINGS).
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {}
    }

    static void openAppSettings(Context context) {
        // Builds an opaque "package:" URI whose only part is this app's package name, the form the
        // app-details screen expects.
        Uri uri = new Uri.Builder().scheme("package").opaquePart(
                context.getPackageName()).build();
        try {
            context.startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri).
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        } catch (ActivityNotFoundException e) {}
    }

    static void openDevelopmentSettings(final Context context) {
        int sdk = AndroidHelper.sdkInt();
        // Below API 26 the screen is always tried; from 26 on only when DevelopmentAccess allows
        // it.
        if (sdk < 26 || DevelopmentAccess.isAllowed(context)) {
            try {
                context.startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException e) {
                // Below API 24 a missing screen falls back to other settings. From 24 on, and when
                // access is refused, the explanatory dialog below is shown instead.
                if (sdk < 24) {
                    openAppSettingsFallback(context);
                    return;
                }
            }
        }
        // The message is chosen by API level, and the positive button opens the device-info
        // screen.
        new AlertDialog.Builder(context).
                setMessage(sdk < 26 ? R.string.development_hidden_25 :
                R.string.development_hidden_26).
                setPositiveButton(R.string.open_device_info,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            openDeviceInfo(context);
                    }
                }).show();
    }

    private static void openAppSettingsFallback(Context context) {
        // First tries the settings app's own development action, then the general application
        // settings.
        try {
            context.startActivity(new Intent(
                    "com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS").
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        } catch (ActivityNotFoundException e) {}
        context.startActivity(new Intent(
                Settings.ACTION_APPLICATION_SETTINGS).
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static void openDeviceInfo(Context context) {
        try {
            // If no device-info screen exists, nothing happens.
            context.startActivity(new Intent(
                    Settings.ACTION_DEVICE_INFO_SETTINGS).
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        } catch (ActivityNotFoundException e) {}
    }
}
