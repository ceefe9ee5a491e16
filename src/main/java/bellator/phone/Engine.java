/*
 * Runs the tethering sessions as an Android service. Start intents carry a bit mask of services,
 * and each requested USB or SPP session is built, announced to registered callbacks and run on its
 * own thread. Requests from binder clients and from session threads are posted to one Handler, so
 * they run in order on the main thread, where the service is built and its lifecycle callbacks
 * run. Status codes are broadcast to every registered callback. While a session exists the service
 * keeps a foreground notification, and it stops itself once neither session remains.
 */
package bellator.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.misavo.bellator_beta.R;

import bellator.phone.IEngine.EngineStub;
import bellator.phone.SppDevice.SppSession;
import bellator.phone.Usb.UsbDirectSession;
import bellator.phone.Usb.UsbLegacySession;
import bellator.phone.Usb.UsbSession;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Engine extends Service {
    /**
     * Bits of the services mask used in the "services" start extra and in setServices;
     * SVC_FORCE_STOP is a flag rather than a service and is stripped before anything is stopped.
     */
    public static final int SVC_USB = (1 << 0);
    public static final int SVC_SPP = (1 << 1);
    public static final int SVC_FORCE_STOP = (1 << 2);

    /**
     * Status codes broadcast to callbacks. All of these are negative, while a live session may
     * report a positive status, which stopUsb and stopSpp treat as still active.
     */
    public static final int STATUS_OFF = -1;
    public static final int STATUS_ERROR_INTERNAL = -2;
    public static final int STATUS_ERROR_LIBRARY = -3;
    public static final int STATUS_ERROR_ANDROID = -4;
    public static final int STATUS_ERROR_UNSUPPORTED = -5;
    public static final int STATUS_OFF_ANDROID_UNSUPPORTED = -6;

    /**
     * Handler message kinds. MSG_USB_STOP and MSG_SPP_STOP come from session threads through
     * ServiceControl; the others come from binder calls.
     */
    private static final int MSG_CALLBACK_ADD = 1;
    private static final int MSG_SERVICES_STOP = 2;
    private static final int MSG_USB_STOP = 3;
    private static final int MSG_SPP_STOP = 4;

    /**
     * Names that portsFor matches against the "resolver" extra; any other value yields no resolver
     * list.
     */
    private static final String RESOLVER_GOOGLE = "google";
    private static final String RESOLVER_OPENDNS = "opendns";

    /**
     * Set by a start intent carrying SVC_FORCE_STOP and cleared by setServices with that bit;
     * volatile because binder threads and the main thread both write it.
     */
    static volatile boolean forceStop = false;

    private final Handler handler;

    private final EngineStub binder;

    /**
     * Client callbacks; RemoteCallbackList drops entries whose process has died.
     */
    private final RemoteCallbackList<EngineCallback> callbacks;

    private UsbSession usbSession;
    private SppSession sppSession;

    /**
     * Handed to each session so its thread can ask for a stop by message instead of touching this
     * service's fields.
     */
    private final ServiceControl control;

    private Thread usbThread;
    private Thread sppThread;

    /**
     * True below API 5, where SPP is never started and the reflected setForeground drives the
     * foreground state.
     */
    private final boolean legacyForeground;
    /**
     * Looked up by reflection because these methods exist only on older platforms; null when
     * absent.
     */
    private final Method setForegroundMethod;
    private final Method setLatestEventInfoMethod;

    /**
     * Created in onCreate and passed into each session; onDestroy drops the reference.
     */
    private PowerManager.WakeLock wakeLock;

    public Engine() {
        // Handler(Callback) binds to the Looper of the thread running this constructor, so every
        // message below runs in order alongside the lifecycle callbacks.
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                boolean handled = true;
                switch (msg.what) {
                    // Unknown message kinds return false so Handler falls back to its own
                    // handleMessage.
                    default:
                    handled = false;
                    break;

                    case MSG_CALLBACK_ADD: {
                        // register returns false for a callback already registered, so a duplicate
                        // triggers nothing. A new one triggers the current USB status, then the
                        // SPP status and text, with STATUS_OFF_ANDROID_UNSUPPORTED where SPP
                        // cannot run; these broadcasts reach every callback, not only the new one.
                        if (Engine.this.callbacks.register((EngineCallback) msg.obj)) {
                            Engine.this.broadcastStatus(Engine.this.usbSession != null ? Engine.this.usbSession.status() : STATUS_OFF);
                            if (Engine.this.sppSession != null) {
                                Engine.this.broadcastStatusWithText(Engine.this.sppSession.status(), Engine.this.sppSession.message);
                            } else
                                Engine.this.broadcastStatusWithText(Engine.this.legacyForeground ? STATUS_OFF_ANDROID_UNSUPPORTED : STATUS_OFF, null);
                        }
                    }
                    break;

                    case MSG_SERVICES_STOP: {
                        // arg1 carries the service bits from setServices. For example, arg1 ==
                        // SVC_USB | SVC_SPP (3) stops both sessions, after which the service stops
                        // itself if nothing is left.
                        if ((msg.arg1 & SVC_USB) != 0)
                            Engine.this.stopUsbService();
                        if ((msg.arg1 & SVC_SPP) != 0)
                            Engine.this.stopSppService();
                        Engine.this.stopIfIdle();
                    }
                    break;

                    case MSG_USB_STOP: {
                        Engine.this.stopUsb();
                    }
                    break;

                    case MSG_SPP_STOP: {
                        Engine.this.stopSpp();
                    }
                    break;
                }
                return handled;
            }
        });

        // These methods run on binder threads, so they post to the handler rather than touching
        // session fields. unregister goes straight to the RemoteCallbackList, which does its own
        // locking.
        this.binder = new EngineStub() {
            @Override
            public boolean setServices(int services) {
                // The force-stop bit clears the flag. For example, services = SVC_USB |
                // SVC_FORCE_STOP (5) clears it and leaves 1, which stops USB, while services = 4
                // leaves 0 and returns at once.
                if ((services & Engine.SVC_FORCE_STOP) != 0) {
                    Engine.forceStop = false;
                    if ((services &= ~SVC_FORCE_STOP) == 0)
                        return true;
                }
                // The result says whether the message was queued, not whether anything was
                // stopped.
                return Engine.this.handler.sendMessage(Message.obtain(Engine.this.handler, MSG_SERVICES_STOP, services, 0, null));
            }
            @Override
            public boolean register(EngineCallback callback) {
                return Engine.this.handler.sendMessage(Message.obtain(Engine.this.handler, MSG_CALLBACK_ADD, callback));
            }
            @Override
            public boolean unregister(EngineCallback callback) {
                return Engine.this.callbacks.unregister(callback);
            }
        };

        this.callbacks = new RemoteCallbackList<EngineCallback>();

        this.control = new ServiceControl(this.handler);

        this.legacyForeground = AndroidHelper.sdkInt() < 5;

        Method setForegroundMethod;
        try {
            // Boolean.TYPE selects the primitive boolean parameter; a failed lookup leaves null
            // instead of failing construction.
            setForegroundMethod = Service.class.getMethod("setForeground", Boolean.TYPE);
        } catch (final NoSuchMethodException e) {
            setForegroundMethod = null;
        }
        this.setForegroundMethod = setForegroundMethod;
        Method setLatestEventInfoMethod;
        try {
            setLatestEventInfoMethod = Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
        } catch (final NoSuchMethodException e) {
            setLatestEventInfoMethod = null;
        }
        this.setLatestEventInfoMethod = setLatestEventInfoMethod;
    }

    /**
     * Waits for the thread to end, ignoring interrupts, and returns null so callers clear their
     * field in the same assignment, as in usbThread = joinThread(usbThread).
     */
    private Thread joinThread(final Thread thread) {
        if (thread != null)
            try {
                thread.join();
            } catch (final InterruptedException e) {
            }
        return null;
    }

    /**
     * Called at the end of each start and stop path, so the service ends as soon as neither
     * session exists.
     */
    private void stopIfIdle()
    {
        if ((this.usbSession == null) && (this.sppSession == null))
            stopSelf();
    }

    private void broadcastStatus(final int status) {
        // beginBroadcast returns the number of live callbacks, and the loop visits indexes count-1
        // down to 0 once each. finishBroadcast must follow every beginBroadcast before the next
        // one begins.
        for (int i = this.callbacks.beginBroadcast(); i > 0;) {
            try {
                this.callbacks.getBroadcastItem(--i).onStatus(status);
            } catch (final RemoteException e) {
            }
        }
        this.callbacks.finishBroadcast();
    }

    private void broadcastStatusWithText(final int status, final String msg) {
        for (int i = this.callbacks.beginBroadcast(); i > 0;) {
            try {
                this.callbacks.getBroadcastItem(--i).onStatusWithText(status, msg);
            } catch (final RemoteException e) {
            }
        }
        this.callbacks.finishBroadcast();
    }

    /**
     * A null intent, as after a sticky restart, starts nothing and only checks idleness. So does
     * an intent without the "services" extra, which reads as 0.
     */
    private void handleIntent(final Intent intent) {
        if (intent != null) {
            final int services = intent.getIntExtra("services", 0);
            if ((services & SVC_FORCE_STOP) != 0)
                Engine.forceStop = true;
            final String resolver = intent.getStringExtra("resolver");
            if ((services & SVC_USB) != 0)
                startUsb(resolver, intent.getBooleanExtra("usb_legacy", false));
            if ((services & SVC_SPP) != 0)
                startSpp(resolver, intent.getBooleanExtra("spp_disguise", false));
        }
        stopIfIdle();
    }

    /**
     * Does nothing while a USB session exists. Failures are reported as status codes and leave
     * usbSession null, so the next start intent tries again.
     */
    private void startUsb(final String resolver, final boolean legacy) {
        if (this.usbSession == null) {
            if (!AndroidHelper.isAdbEnabled(this))
                broadcastStatus(STATUS_ERROR_ANDROID);
            else {

                try {
                    // The native library is loaded at first use, so a missing library becomes
                    // STATUS_ERROR_LIBRARY instead of an uncaught error.
                    System.loadLibrary("bellator");
                } catch (final UnsatisfiedLinkError e) {
                    broadcastStatus(STATUS_ERROR_LIBRARY);
                    return;
                }

                try {
                    int[] ports = portsFor(resolver);
                    // The "usb_legacy" extra picks the session type; both types get the same
                    // control, wake lock and resolver list, which may be null.
                    this.usbSession = legacy ?
                        new UsbLegacySession(this.control, this.wakeLock, ports) :
                        new UsbDirectSession(this.control, this.wakeLock, ports);
                } catch (final IOException e) {
                    broadcastStatus(STATUS_ERROR_INTERNAL);
                    return;
                }


                // The notification goes up before the thread starts, and any previous thread is
                // joined first, so at most one usb_listen thread runs.
                updateNotification();
                broadcastStatus(this.usbSession.status());
                this.usbThread = joinThread(this.usbThread);
                this.usbThread = new Thread(this.usbSession, "usb_listen");
                this.usbThread.start();
            }
        }
    }

    // IPv4 addresses of the chosen public DNS resolver, or null for none.
    private static int[] portsFor(String resolver) {
        // Each entry packs four octets big-endian into one int, first octet in the top byte, so a
        // first octet of 208 sets the sign bit and the int is negative. A null or unknown resolver
        // fails both comparisons and returns null.
        int[] ports = null;
        if (RESOLVER_GOOGLE.equals(resolver)) {
            ports = new int[] { (8 << 24) | (8 << 16) | (8 << 8) | 8, (8 << 24) | (8 << 16) | (4 << 8) | 4 };
        } else if (RESOLVER_OPENDNS.equals(resolver)) {
            ports = new int[] { (208 << 24) | (67 << 16) | (222 << 8) | 222, (208 << 24) | (67 << 16) | (220 << 8) | 220 };
        }
        return ports;
    }

    /**
     * Handles a stop requested by the session itself. The current status is broadcast first, and a
     * positive status keeps the session and skips the STATUS_OFF broadcast.
     */
    private void stopUsb() {
        if (this.usbSession != null) {
            final int status = this.usbSession.status();
            broadcastStatus(status);
            if (status > 0)
                return;
            // The session is stopped and cleared before its thread is joined, so
            // updateNotification already sees it gone.
            this.usbSession.stop();
            this.usbSession = null;
            updateNotification();
            this.usbThread = joinThread(this.usbThread);
        }
        // Reached both after a teardown and when no session existed.
        broadcastStatus(STATUS_OFF);
        stopIfIdle();
    }

    /**
     * Skipped while an SPP session exists or below API 5; a null result from SppDevice.find
     * reports STATUS_ERROR_UNSUPPORTED.
     */
    private void startSpp(final String resolver, final boolean disguise) {
        if ((this.sppSession == null) && !this.legacyForeground) {
            final Object device = SppDevice.find();
            if (device == null)
                broadcastStatusWithText(STATUS_ERROR_UNSUPPORTED, null);
            else {
                try {
                    System.loadLibrary("bellator");
                } catch (final UnsatisfiedLinkError e) {
                    broadcastStatusWithText(STATUS_ERROR_LIBRARY, null);
                    return;
                }
                try {
                    this.sppSession = new SppSession(this.control, this.wakeLock, device, portsFor(resolver), disguise);
                } catch (final IOException e) {
                    // Only an IOException whose message equals this exact string maps to
                    // STATUS_ERROR_INTERNAL; every other failure, including one with a null
                    // message, reports STATUS_ERROR_LIBRARY.
                    broadcastStatusWithText(("Error:BellaTor Not allowed".equals(e.getMessage())) ? STATUS_ERROR_INTERNAL : STATUS_ERROR_LIBRARY, null);
                    return;
                }
                updateNotification();
                // SPP broadcasts carry the session's message text with the status, unlike the USB
                // ones.
                broadcastStatusWithText(this.sppSession.status(), this.sppSession.message);
                this.sppThread = joinThread(this.sppThread);
                this.sppThread = new Thread(this.sppSession, "spp_listen");
                this.sppThread.start();
            }
        }
    }

    /**
     * Same status check as stopUsb: a positive status keeps the session running.
     */
    private void stopSpp() {
        if (this.sppSession != null) {
            final int status = this.sppSession.status();
            broadcastStatusWithText(status, this.sppSession.message);
            if (status > 0)
                return;
            this.sppSession.stop();
            this.sppSession = null;
            updateNotification();
            this.sppThread = joinThread(this.sppThread);
        }
        broadcastStatusWithText(STATUS_OFF, null);
        stopIfIdle();
    }

    /**
     * Handles a client-requested stop. Unlike stopUsb it does no status check and broadcasts
     * nothing when no session exists; stopIfIdle is left to the MSG_SERVICES_STOP case.
     */
    private void stopUsbService() {
        if (this.usbSession != null) {
            this.usbSession.stop();
            this.usbSession = null;
            updateNotification();
            this.usbThread = joinThread(this.usbThread);
            broadcastStatus(STATUS_OFF);
        }
    }

    private void stopSppService() {
        if (this.sppSession != null) {
            this.sppSession.stop();
            this.sppSession = null;
            updateNotification();
            this.sppThread = joinThread(this.sppThread);
            broadcastStatusWithText(STATUS_OFF, null);
        }
    }

    /**
     * Chooses the text from which sessions exist; for example USB alone gives status_enabled_usb.
     * With neither session, foreground state is dropped instead.
     */
    private void updateNotification() {
        int message;
        if (this.usbSession != null) {
            if (this.sppSession != null)
                message = R.string.status_enabled_all;
            else
                message = R.string.status_enabled_usb;
        } else if (this.sppSession != null)
            message = R.string.status_enabled_spp;
        else {
            removeForeground();
            return;
        }
        final int sdkInt = AndroidHelper.sdkInt();
        // Below API 5 the reflected setForeground(true) is called and no notification is built;
        // otherwise the notification is built according to the platform level.
        if (sdkInt < 5) {
            try {
                this.setForegroundMethod.invoke(this, Boolean.TRUE);
            } catch (final InvocationTargetException e) {
            } catch (final IllegalAccessException e) {
            }
        } else {
            // Tapping the notification brings BellaTor to the front, clearing any activities
            // above it.
            final PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, BellaTor.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
            final CharSequence text = getText(message);
            final CharSequence msg = getText(R.string.status_tip);
            final Notification notification;
            // Before API 16 the Notification is filled field by field and setLatestEventInfo is
            // invoked by reflection. Levels 16 to 25 use LegacyNotifications, and 26 and up use
            // ForegroundStarter, which relies on the channel created in onCreate.
            if (sdkInt < 16) {
                notification = new Notification();
                notification.icon = R.drawable.status;
                notification.when = 0;
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                try {
                    this.setLatestEventInfoMethod.invoke(notification, this, text, msg, intent);
                } catch (final InvocationTargetException e) {
                } catch (final IllegalAccessException e) {
                }
            } else if (sdkInt < 26) {
                notification = LegacyNotifications.build(this, text, msg, intent);
            } else {
                notification = ForegroundStarter.build(this, text, msg, intent);
            }
            ForegroundNotifier.show(this, message, notification);
        }
    }

    /**
     * Mirrors the platform split in updateNotification: setForeground(false) below API 5,
     * ForegroundNotifier.hide otherwise.
     */
    private void removeForeground() {
        if (AndroidHelper.sdkInt() < 5) {
            try {
                this.setForegroundMethod.invoke(this, Boolean.FALSE);
            } catch (final InvocationTargetException e) {
            } catch (final IllegalAccessException e) {
            }
        } else {
            ForegroundNotifier.hide(this);
        }
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Only bind intents with this action get the binder; any other action, or none, gets null.
        return "bellator.phone.Engine.BIND".equals(intent.getAction()) ? this.binder : null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The partial wake lock is made once and shared by every session. Since onCreate runs
        // before any start command, the lock exists before a session can be built.
        this.wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bellator");
        if (AndroidHelper.sdkInt() >= 26) {
            ForegroundStarter.createChannel(this);
        }
    }

    @Override
    public void onDestroy()
    {
        // Sessions are stopped before their threads are joined, and kill makes later registrations
        // fail and later broadcasts reach no one.
        this.wakeLock = null;
        if (this.usbSession != null) {
            this.usbSession.stop();
            this.usbSession = null;
        }
        if (this.sppSession != null) {
            this.sppSession.stop();
            this.sppSession = null;
        }
        removeForeground();
        this.callbacks.kill();
        this.usbThread = joinThread(this.usbThread);
        this.sppThread = joinThread(this.sppThread);
        super.onDestroy();
    }

    @Override
    public void onStart(final Intent intent, final int startId)
    {
        // onStart is the entry point on platforms before API 5; newer ones call onStartCommand
        // instead.
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        handleIntent(intent);
        // START_STICKY asks for a restart after the process is killed; that restart delivers a
        // null intent, which handleIntent turns into an idle check.
        return START_STICKY;
    }

    /**
     * Lets a session thread ask for its own stop: the request is posted and later handled on the
     * handler's thread by stopUsb or stopSpp.
     */
    static final class ServiceControl {
        private final Handler handler;

        ServiceControl(Handler handler) {
            this.handler = handler;
        }

        void requestUsbStop() {
            handler.sendMessage(Message.obtain(handler, MSG_USB_STOP, null));
        }

        void requestSppStop() {
            handler.sendMessage(Message.obtain(handler, MSG_SPP_STOP, null));
        }
    }
}
