/*
 * Runs the engine as a sticky Android service. Start intents and saved options open the USB port,
 * and the service stops itself once it holds no open port. Clients bind with the IEngine action.
 * Every binder request except registering and unregistering listeners becomes a message for one
 * handler, so option changes and port start and stop happen on that handler's thread. State
 * changes go out to all registered IEngineListener callbacks, and a SENSE request replays the full
 * current state. Options persists settings in shared preferences, derives the paid or trial status
 * and arms an alarm for the trial's end.
 */
package com.misavo.bellator.engine;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.misavo.bellator.ADB;
import com.misavo.bellator.BellaTor;
import com.misavo.bellator.R;
import com.misavo.bellator.activation.Activate;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Engine extends Service {
    public Engine() {
        // Looks up startForeground and stopForeground by reflection. If the runtime lacks either
        // one, both stay null and the foreground helpers fall back to setForeground.
        Method startfn = null;
        Method stopfn = null;

        try {
            startfn = getClass().getMethod(
                "startForeground", int.class, Notification.class);
            stopfn = getClass().getMethod(
                "stopForeground", boolean.class);
        } catch (NoSuchMethodException ex) {
            startfn = null;
            stopfn = null;
        }

        this.startfn = startfn;
        this.stopfn = stopfn;

        // Field initializers, including handler, run before this body, so the handler passed in is
        // already set.
        connlistener = new ConnectionListener(handler);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onStart and onStartCommand read options, and onCreate runs before either, so options is
        // never null there.
        options = new Options(this);

        // Reopens the ports that were enabled when the service last ran, as persisted by
        // enableUSB.
        enableUSB(options.getUSBEnabled());
        enableBluetooth(options.getBluetoothEnabled());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // Asks the system to restart the service after it is killed. Such a restart can deliver a
        // null intent, which handleCommand accepts.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters every listener and refuses later registrations before the ports are shut
        // down.
        callbacks.kill();

        if (usb != null) {
            usb.close();
            usb = null;
        }

        if (bt != null) {
            bt.close();
            bt = null;
        }

        // usb is null by now, so this removes the foreground state.
        updateForeground();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action gets no binder.
        return IEngine.class.getName().equals(intent.getAction()) ? this.impl : null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true for the engine action makes the system call onRebind on a later bind
        // instead of onBind.
        return IEngine.class.getName().equals(intent.getAction());
    }

    @Override
    public void onRebind(Intent intent) {}

    private void handleCommand(Intent intent) {
        if (intent != null) {
            // Only the presence of a non-negative value matters; the value itself is not used to
            // decide anything.
            long expiration = intent.getLongExtra(EXPIRATION, -1);
            if (expiration >= 0) {
                handleExpiration(expiration);
            }

            // Bitmask of SERVICE_* flags; for example, 0x3 asks for both ports, and a missing
            // extra gives 0, which enables nothing.
            int enable = intent.getIntExtra(ENABLE, 0);
            if ((enable & SERVICE_USB) != 0) {
                enableUSB(true);
            }
            if ((enable & SERVICE_BT) != 0) {
                enableBluetooth(true);
            }
        }

        // A command that leaves no port open ends the service; this includes a null restart intent
        // when nothing had been enabled.
        stopIfNoServices();
    }

    /**
     * The warning notification appears only when the trial has expired. Tapping it opens Activate,
     * and it cancels on tap. The string id doubles as the notification id, so repeats replace one
     * notification. Listeners get the current status in every case.
     */
    private void handleExpiration(long expiration) {
        if (options.getActivationStatus() == ACTIVATION_TRIAL_EXPIRED) {
            Intent intent = new Intent(this, Activate.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            Notification notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_warning;
            notification.when = 0;
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            notification.setLatestEventInfo(this,
                getText(R.string.trial_expired), getText(R.string.trial_expired_tip),
                pendingIntent);

            NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(R.string.trial_expired, notification);
        }

        postActivationStatus();
    }

    private void stopIfNoServices() {
        if (usb == null && bt == null) {
            stopSelf();
        }
    }

    private void enableUSB(boolean enable) {
        if (enable) {
            // The early returns here skip updateForeground and the final state broadcast.
            if (usb != null) return;

            // The USB port needs ADB enabled on the device; otherwise listeners get
            // USB_ADB_DISABLED and nothing starts.
            if (!ADB.isEnabled(this)) {
                postUSBEvent(USB_ADB_DISABLED);
                return;
            }

            try {
                usb = new USBPort(options, connlistener);
                usb.start();
            } catch (IOException ex) {
                postUSBEvent(USB_PORT_BUSY);
                return;
            }

            // The flag is saved only after the port starts, so a failed start is not retried on
            // the next onCreate.
            options.setUSBEnabled(true);
        } else {
            if (usb == null) return;

            // Clearing the flag before closing the port means a later onCreate will not reopen it.
            options.setUSBEnabled(false);

            usb.close();
            usb = null;
        }

        updateForeground();
        // -1 asks postUSBEvent to derive the code from the current port state.
        postUSBEvent(-1);
    }

    private void postUSBEvent(int code) {
        if (code < 0) {
            // With no port the result is USB_DISABLED; with a connected port it is
            // USB_CONNECTED_LEGACY, and otherwise USB_READY.
            code = usb == null ?
                USB_DISABLED :
                    usb.isConnected() ?
                        USB_CONNECTED_LEGACY :
                        USB_READY;
        }

        // beginBroadcast returns the listener count and must be paired with finishBroadcast. A
        // RemoteException from one listener, such as a dead client process, is skipped so the rest
        // still get the event.
        for (int i = callbacks.beginBroadcast(); i > 0; --i) {
            try {
                callbacks.getBroadcastItem(i - 1).onUSBEvent(code);
            } catch (RemoteException ex) {}
        }
        callbacks.finishBroadcast();
    }

    /**
     * The argument is ignored and bt is never set here, so the Bluetooth bit never keeps the
     * service running.
     */
    private void enableBluetooth(boolean enable) {
        // Bluetooth is not supported; it is always reported as disabled
        postBluetoothEvent(BT_DISABLED);
    }

    private void postBluetoothEvent(int code) {
        if (code < 0) {
            // Only two states can be derived here: no port means disabled, and a port means ready.
            code = bt == null ?
                BT_DISABLED :
                BT_READY;
        }

        for (int i = callbacks.beginBroadcast(); i > 0; --i) {
            try {
                callbacks.getBroadcastItem(i - 1).onBluetoothEvent(code);
            } catch (RemoteException ex) {}
        }
        callbacks.finishBroadcast();
    }

    private void postResolverStatus() {
        // Read once so every listener gets the same value.
        final String resolver = options.getResolver();

        for (int i = callbacks.beginBroadcast(); i > 0; --i) {
            try {
                callbacks.getBroadcastItem(i - 1).onResolverChange(resolver);
            } catch (RemoteException ex) {}
        }
        callbacks.finishBroadcast();
    }

    private void postActivationStatus() {
        final int status = options.getActivationStatus();

        for (int i = callbacks.beginBroadcast(); i > 0; --i) {
            try {
                callbacks.getBroadcastItem(i - 1).onActivationChange(status);
            } catch (RemoteException ex) {}
        }
        callbacks.finishBroadcast();
    }

    private void updateForeground() {
        // Foreground state follows the USB port alone.
        if (usb == null) {
            stopForeground();
        } else {
            startForeground(R.string.usb_enabled, R.string.usb_enabled_tip, R.drawable.status);
        }
    }

    /**
     * The title's string id doubles as the notification id. Tapping the notification opens
     * BellaTor, and the ongoing flag keeps it from being dismissed.
     */
    private void startForeground(int title, int text, int image) {
        if (startfn != null) {
            Intent intent = new Intent(this, BellaTor.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, 0);

            Notification notification = new Notification();
            notification.icon = image;
            notification.when = 0;
            notification.flags = Notification.FLAG_ONGOING_EVENT;

            notification.setLatestEventInfo(this,
                getText(title), getText(text), pendingIntent);

            try {
                // Failures of the reflective call are swallowed, leaving the service in the
                // background.
                startfn.invoke(this, title, notification);
            } catch (InvocationTargetException ex) {
            } catch (IllegalAccessException ex) {}
        } else {
            setForeground(true);
        }
    }

    private void stopForeground() {
        if (stopfn != null) {
            try {
                stopfn.invoke(this, true);
            } catch (InvocationTargetException ex) {
            } catch (IllegalAccessException ex) {}
        } else {
            setForeground(false);
        }
    }

    private final ConnectionListener connlistener;

    /**
     * Port events arrive on port threads; posting them as messages delivers them to listeners from
     * the handler's thread instead.
     */
    static final class ConnectionListener {
        private final Handler handler;

        ConnectionListener(Handler handler) {
            this.handler = handler;
        }

        void onUSBEvent(int code) {
            handler.sendMessage(Message.obtain(handler, ON_USB_EVENT, code, 0, null));
        }

        void onBluetoothEvent(int code) {
            handler.sendMessage(Message.obtain(handler, ON_BLUETOOTH_EVENT, code, 0, null));
        }
    }

    private final RemoteCallbackList<IEngineListener> callbacks =
        new RemoteCallbackList<IEngineListener>();

    /**
     * Runs on binder threads. Each call only enqueues a message and returns whether it was queued,
     * not whether the action succeeded.
     */
    private final IEngine.Stub impl = new IEngine.Stub() {
        @Override
        public boolean activate(int code) {
            return handler.sendMessage(
                Message.obtain(handler, ACTIVATE, code, 0, null));
        }

        @Override
        public boolean register(IEngineListener listener) {
            // RemoteCallbackList does its own locking, so these calls do not go through the
            // handler.
            return callbacks.register(listener);
        }

        @Override
        public boolean unregister(IEngineListener listener) {
            return callbacks.unregister(listener);
        }

        @Override
        public boolean sense() {
            return handler.sendMessage(
                Message.obtain(handler, SENSE, null));
        }

        @Override
        public boolean disable(int services) {
            return handler.sendMessage(
                Message.obtain(handler, DISABLE, services, 0, null));
        }

        @Override
        public boolean setResolver(String resolver) {
            return handler.sendMessage(
                Message.obtain(handler, SET_RESOLVER, resolver));
        }
    };

    /**
     * Created without a Looper argument, so it runs on the thread that constructs the service.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = true;
            switch (msg.what) {
            case ACTIVATE:
                options.setActivation(msg.arg1);
                postActivationStatus();
                break;
            case SENSE:
                // Pushes every piece of state so a newly registered listener can catch up.
                postActivationStatus();
                postUSBEvent(-1);
                postBluetoothEvent(-1);
                postResolverStatus();
                break;
            case DISABLE:
                if ((msg.arg1 & SERVICE_USB) != 0) {
                    enableUSB(false);
                }
                if ((msg.arg1 & SERVICE_BT) != 0) {
                    enableBluetooth(false);
                }
                // Disabling the last open port ends the service.
                stopIfNoServices();
                break;
            case SET_RESOLVER:
                options.setResolver((String) msg.obj);
                postResolverStatus();
                break;
            case ON_USB_EVENT:
                postUSBEvent(msg.arg1);
                break;
            case ON_BLUETOOTH_EVENT:
                postBluetoothEvent(msg.arg1);
                break;
            default:
                handled = false;
            }
            return handled;
        }
    });

    private USBPort usb;
    private BluetoothPort bt;
    private Options options;

    private final Method startfn;
    private final Method stopfn;

    /**
     * Settings and trial state backed by shared preferences; the getters and setters are
     * synchronized because binder and handler threads both reach them.
     */
    static final class Options {
        Options(Context context) {
            prefs = Preferences.get(context);

            // When nothing is stored, the resolver defaults to RESOLVER_GOOGLE and activation to
            // -1, meaning no code.
            resolver = prefs.getString("resolver", RESOLVER_GOOGLE);
            activation = prefs.getInt("activation", -1);

            if (activation >= 0) {
                return;
            }

            // Falls back to the regcode key; a code found there is used but not copied into the
            // activation key.
            activation = prefs.getInt("regcode", -1);

            if (activation >= 0) {
                return;
            }

            // The expiration field was set to the current time when the object was built, so the
            // clone captures now before the field is changed.
            Calendar now = (Calendar) expiration.clone();

            // The local variable shadows the field, hence this.expiration below.
            long expiration = prefs.getLong("expiration", -1);
            if (expiration >= 0) {
                this.expiration.setTimeInMillis(expiration);

                // A stored expiration that has already passed needs no alarm.
                if (now.after(this.expiration)) {
                    return;
                }
            } else {
                // Past the fixed cutoff, no trial window is created. The field then keeps the
                // construction time, so later status checks report the trial as expired.
                if (now.after(new GregorianCalendar(2011, GregorianCalendar.OCTOBER, 1))) {
                    return;
                }

                // First run: the trial ends three days from now. For example, construction at
                // 10:00 on day D stores 10:00 on day D+3.
                this.expiration.add(Calendar.DAY_OF_YEAR, 3);

                expiration = this.expiration.getTimeInMillis();
                prefs.edit().putLong("expiration", expiration).commit();
            }

            AlarmManager am = (AlarmManager) context.
                getSystemService(ALARM_SERVICE);

            Intent intent = new Intent(context, TrialExpired.class);

            // Fires TrialExpired at the expiration time. With FLAG_UPDATE_CURRENT, each
            // construction reuses the same pending broadcast instead of stacking new ones.
            am.set(AlarmManager.RTC, expiration,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        synchronized void setUSBEnabled(boolean enabled) {
            prefs.edit().putBoolean("usb", enabled).commit();
        }

        synchronized boolean getUSBEnabled() {
            return prefs.getBoolean("usb", false);
        }

        synchronized void setBluetoothEnabled(boolean enabled) {
            prefs.edit().putBoolean("bt", enabled).commit();
        }

        synchronized boolean getBluetoothEnabled() {
            return prefs.getBoolean("bt", false);
        }

        synchronized boolean setResolver(String resolver) {
            prefs.edit().putString("resolver", resolver).commit();
            this.resolver = resolver;
            return true;
        }

        synchronized String getResolver() {
            return resolver;
        }

        synchronized void setActivation(int code) {
            prefs.edit().putInt("activation", code).commit();
            activation = code;
        }

        synchronized int getActivationStatus() {
            // Any non-negative code counts as paid; its value is not checked.
            if (activation < 0) {
                GregorianCalendar now = new GregorianCalendar();
                return now.after(expiration) ? ACTIVATION_TRIAL_EXPIRED : ACTIVATION_TRIAL;
            }
            return ACTIVATION_PAID;
        }

        synchronized boolean isTrialAndExpired() {
            // Uses the same test as getActivationStatus but returns only the expired case.
            return (activation < 0) && Calendar.getInstance().after(expiration);
        }

        private final SharedPreferences prefs;
        /**
         * Starts as the time the object was built; the constructor replaces it with the stored or
         * new trial end.
         */
        private final Calendar expiration = Calendar.getInstance();
        private int activation;
        private String resolver;
    }

    /**
     * Bit flags combined in the ENABLE extra and in disable().
     */
    public static final int SERVICE_USB = 0x1;
    public static final int SERVICE_BT = 0x2;

    public static final String ENABLE = "enable";
    public static final String EXPIRATION = "expiration";

    public static final String RESOLVER_GOOGLE = "google";
    public static final String RESOLVER_OPENDNS = "opendns";
    public static final String RESOLVER_NATIVE = "native";

    /**
     * Codes delivered to IEngineListener.onUSBEvent.
     */
    public static final int USB_PORT_BUSY = 1;
    public static final int USB_ADB_DISABLED = 2;
    public static final int USB_DISABLED = 3;
    public static final int USB_READY = 4;
    public static final int USB_CONNECTED = 5;
    public static final int USB_CONNECTED_LEGACY = 6;

    public static final int BT_RADIO_OFF = 1;
    public static final int BT_DISABLED = 2;
    public static final int BT_READY = 3;

    /**
     * Results of getActivationStatus, sent to listeners through onActivationChange.
     */
    public static final int ACTIVATION_TRIAL = 1;
    public static final int ACTIVATION_TRIAL_EXPIRED = 2;
    public static final int ACTIVATION_PAID = 3;

    /**
     * Message what codes for the handler, kept apart from the public event codes.
     */
    private static final int ACTIVATE = 1;
    private static final int SENSE = 2;
    private static final int DISABLE = 3;
    private static final int SET_RESOLVER = 4;

    private static final int ON_USB_EVENT = 5;
    private static final int ON_BLUETOOTH_EVENT = 6;
}
