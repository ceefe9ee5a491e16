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
                    startActivity(new Intent(Intent.ACTION_VIEW, BuyLinks.buyUri(imei))
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        }

        abstract class ImeiClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                final Context context = Choose.this;
                final TelephonyManager phone =
                        (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

                if (phone != null) {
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
                        return;
                    }

                    final String imei = phone.getDeviceId();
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
            AndroidHelper.bindIntent(this, R.id.help, AndroidHelper.intentFor("redownload"));
            AndroidHelper.bindIntent(this, R.id.next, BellaTor.makeSelfIntent(this));
        }
    }

    public static final class Activate extends Activity
            implements ServiceConnection {
        private static int checksum(CharSequence s) {
            final int length = s.length();
            int sum = 0;
            // Only the first five and the last five characters are counted.
            for (int i = 0; i < length; ++i) {
                if (i < 5 || i >= length - 5) {
                    final int c = Character.codePointAt(s, i) & 255;
                    sum = ((sum + (((c * 49635) & 65535) / 2 - c)) & 65535);
                }
            }
            return sum;
        }

        private static String hexToDecimal(String hex) {
            final long high = Long.parseLong(hex.substring(0, 8), 16);
            final long low = Long.parseLong(hex.substring(8, 14), 16);
            return String.format(Locale.US, "%010d%08d", high, low);
        }

        private boolean isEngineReady() {
            final EngineInterface engine = this.engine;
            if (engine != null) {
                try {
                    return engine.queryEngine(4);
                } catch (RemoteException e) {
                }
            }
            return false;
        }

        private static int luhnCheckDigit(String imei) {
            boolean odd = true;
            int sum = 0;
            for (int i = imei.length(); i > 0; )
            {
                int c = Character.digit(imei.charAt(--i), 10);
                sum += c;
                if (odd) {
                    sum += c;
                    if (c > 4)
                        sum -= 9;
                }
                odd = !odd;
            }
            if ((sum %= 10) != 0)
                sum = 10 - sum;
            return sum;
        }

        private boolean bound;
        private EngineInterface engine;
        private String imei;

        private int plainChecksum = -1;
        private int luhnChecksum = -1;
        private int hexChecksum = -1;
        private int upperChecksum = -1;

        private TextView leftLabel;
        private EditText codeInput;
        private TextView hintView;
        private View helpView;
        private View nextButton;

        private void computeCodes() {
            plainChecksum = checksum(imei);

            final TelephonyManager phone =
                    (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            if (phone == null)
                return;

            switch (phone.getPhoneType()) {
                default:
                    return;

                case TelephonyManager.PHONE_TYPE_CDMA:
                    if (imei.matches("[0-9a-fA-F]{14}")) {
                        hexChecksum = checksum(hexToDecimal(imei));
                        if (!imei.equals(imei.toUpperCase(Locale.US)))
                            upperChecksum = checksum(imei.toUpperCase(Locale.US));
                    }
                    // fall-through

                case TelephonyManager.PHONE_TYPE_GSM:
                    if (imei.matches("[0-9]{14}"))
                        luhnChecksum = checksum(imei + luhnCheckDigit(imei));
                    break;
            }
        }

        private final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateStatus(s);
            }
        };

        private void updateStatus(CharSequence code) {
            if (code.length() == 5) {
                final InputMethodManager ime =
                        (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                ime.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

                int checkSum = -1;
                try {
                    checkSum = Integer.parseInt(code.toString());
                } catch (NumberFormatException e) {
                }

                if (checkSum >= 0 && (checkSum == plainChecksum
                        || checkSum == luhnChecksum
                        || checkSum == hexChecksum
                        || checkSum == upperChecksum)) {
                    leftLabel.setText(R.string.activate_left_0);
                    hintView.setText(R.string.activate_hint_0);
                    helpView.setVisibility(View.GONE);
                    nextButton.setEnabled(true);
                } else {
                    leftLabel.setText(R.string.activate_left_wrong);
                    hintView.setText(R.string.activate_hint_wrong);
                    helpView.setVisibility(View.VISIBLE);
                    nextButton.setEnabled(false);
                }
            } else {
                switch (code.length()) {
                    default:
                        leftLabel.setText(R.string.activate_left_5);
                        break;
                    case 1:
                        leftLabel.setText(R.string.activate_left_4);
                        break;
                    case 2:
                        leftLabel.setText(R.string.activate_left_3);
                        break;
                    case 3:
                        leftLabel.setText(R.string.activate_left_2);
                        break;
                    case 4:
                        leftLabel.setText(R.string.activate_left_1);
                        break;
                }
                hintView.setText(R.string.activate_hint_n);
                helpView.setVisibility(View.VISIBLE);
                nextButton.setEnabled(false);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            imei = savedInstanceState != null ? savedInstanceState.getString("imei")
                    : getIntent().getStringExtra("imei");
            computeCodes();

            setContentView(R.layout.activate);

            {
                final TextView number = findViewById(R.id.activate_imei);
                number.setText(imei.toUpperCase(Locale.US));
            }

            leftLabel = findViewById(R.id.activate_left);
            codeInput = findViewById(R.id.activate_code);
            codeInput.addTextChangedListener(textWatcher);
            hintView = findViewById(R.id.activate_hint);
            helpView = findViewById(R.id.help);
            AndroidHelper.bindIntent(this, R.id.help, AndroidHelper.intentFor("wrongmeid"));
            nextButton = findViewById(R.id.next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEngineReady())
                        BellaTor.saveActivation(Activate.this, plainChecksum);
                }
            });
        }

        @Override
        protected void onDestroy() {
            codeInput.removeTextChangedListener(textWatcher);
            super.onDestroy();
        }

        @Override
        protected void onPause() {
            this.engine = null;
            if (bound) {
                bound = false;
                unbindService(this);
            }
            super.onPause();
        }

        @Override
        protected void onResume() {
            super.onResume();
            bound = bindService(new Intent("bellator.phone.Engine.BIND").setClass(this, Engine.class),
                    this, Context.BIND_AUTO_CREATE);
            updateStatus(codeInput.getText());
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("imei", imei);
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            this.engine = EngineInterface.EngineStub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            this.engine = null;
        }
    }
}
