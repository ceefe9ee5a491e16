/*
 * Gates two of the setup screen's actions on reading the device's IMEI and passes that value on,
 * either as an "imei" extra to the activation screen or into a purchase link opened in a viewing
 * app. Choose wires its buttons in onCreate, and ImeiClickListener checks the permission, reads
 * the ID, and either calls onImeiReady or shows a dialog. Replace only binds its help and next
 * buttons to intents.
 */
package bellator.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.misavo.bellator_beta.R;

import java.util.Locale;

final class Trial {
    public static final class Choose extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.choose);

            findViewById(R.id.choose_activate).
                    setOnClickListener(new ImeiClickListener() {
                        @Override
                        void onImeiReady(String imei) {
                            startActivity(new Intent(Choose.this, Activate.class)
                                    .putExtra("imei", imei));
                        }
                    });

            AndroidHelper.bindIntent(this, R.id.choose_replace, new Intent(this, Replace.class));

            findViewById(R.id.choose_buy).setOnClickListener(new ImeiClickListener() {
                @Override
                void onImeiReady(String imei) {
                    // FLAG_ACTIVITY_NEW_TASK opens the link in a separate task from this screen.
                    startActivity(new Intent(Intent.ACTION_VIEW, BuyLinks.buyUri(imei))
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        }

        /**
         * Inner rather than static so it can use Choose.this as the dialog context and permission
         * target; each subclass supplies onImeiReady, which runs only with a non-null ID.
         */
        abstract class ImeiClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                final Context context = Choose.this;
                final TelephonyManager phone =
                        (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

                if (phone != null) {
                    // Below API 23 the permission is granted at install, so the runtime check is
                    // skipped there.
                    if (AndroidHelper.sdkVersion() >= 23
                            && !PermissionChecker.isPhoneStateGranted(Choose.this)) {
                        (new AlertDialog.Builder(context))
                                .setMessage(R.string.imei_denied).setPositiveButton(
                                R.string.open_app_info,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE)
                                            BellaTor.openAppSettings(context);
                                    }
                                }).show();
                        // Returning here keeps the generic failure dialog below from also
                        // appearing on top of the permission dialog.
                        return;
                    }

                    final String imei = phone.getDeviceId();
                    // A null ID falls through to the same failure dialog as a missing
                    // TelephonyManager, so onImeiReady never sees null.
                    if (imei != null) {
                        onImeiReady(imei);
                        return;
                    }
                }

                (new AlertDialog.Builder(context))
                        .setMessage(R.string.imei_failed).show();
            }

            abstract void onImeiReady(String imei);
        }
    }

    public static final class Replace extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.replace);
            // The help button is bound to the intent that AndroidHelper.intentFor returns for the
            // "redownload" key.
            AndroidHelper.bindIntent(this, R.id.help, AndroidHelper.intentFor("redownload"));
            AndroidHelper.bindIntent(this, R.id.next, BellaTor.makeSelfIntent(this));
        }
    }
}
