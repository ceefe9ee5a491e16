/*
 * Checks a five-digit activation code typed for the device id and passes a code to the engine
 * service. On creation the id comes from telephony or the saved state, and computeCodes derives up
 * to four accepted checksums from it, with -1 marking a variant that does not apply. Each text
 * change runs updateStatus, which at five characters compares the typed number with those
 * checksums and enables the next button on a match. The engine binder is held only between
 * onResume and onPause, so the next button reaches the engine only while bound.
 */
package com.misavo.bellator.activation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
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

import com.misavo.bellator.BellaTor;
import com.misavo.bellator.R;
import com.misavo.bellator.engine.Engine;
import com.misavo.bellator.engine.IEngine;

import java.util.Locale;

/**
 * Takes the activation code for this device's id and hands a matching code to the engine.
 */
public final class Activate extends Activity
        implements ServiceConnection {
    /**
     * Adds one value per counted character, each character masked to its low 8 bits, and masks the
     * total after every step so it stays in 0..65535. An id of ten characters or fewer is counted
     * in full, each character once. For '0' (48): 48*49635 = 2382480, masked gives 23184, halved
     * 11592, minus 48 gives 11544.
     */
    private static int checksum(CharSequence s) {
        final int length = s.length();
        int sum = 0;
        // Only the first five and the last five characters are counted.
        for (int i = 0; i < length; ++i) {
            if (i < 5 || i >= length - 5) {
                final int c = Character.codePointAt(s, i) & 255;
                // The step can be negative before masking; the mask then wraps the sum modulo
                // 65536.
                sum = ((sum + (((c * 49635) & 65535) / 2 - c)) & 65535);
            }
        }
        return sum;
    }

    /**
     * Reads the first 8 hex digits and the next 6 as two numbers and pads them to 10 and 8 decimal
     * digits, which always fit, so the result has 18 digits. The input needs at least 14
     * characters. Example: A0000000000001 gives 2684354560 and 1, so 268435456000000001.
     */
    private static String hexToDecimal(String hex) {
        final long high = Long.parseLong(hex.substring(0, 8), 16);
        final long low = Long.parseLong(hex.substring(8, 14), 16);
        return String.format(Locale.US, "%010d%08d", high, low);
    }

    /**
     * Walking from the last digit, every other digit, starting with the last, is counted twice,
     * with 9 taken off a doubled value above 9. The result brings the total to a multiple of 10:
     * for 7992739871 the total is 67, so the digit is 3.
     */
    private static int luhnCheckDigit(String imei) {
        boolean odd = true;
        int sum = 0;
        for (int i = imei.length(); i > 0; )
        {
            int c = Character.digit(imei.charAt(--i), 10);
            sum += c;
            if (odd) {
                sum += c;
                // A digit above 4 doubles to 10 or more, and taking off 9 gives the digit sum of
                // the doubled value.
                if (c > 4)
                    sum -= 9;
            }
            odd = !odd;
        }
        // A total already divisible by 10 gives 0, not 10.
        if ((sum %= 10) != 0)
            sum = 10 - sum;
        return sum;
    }

    /**
     * True only when bindService succeeded, so onPause unbinds only a binding that exists.
     */
    private boolean bound;
    /**
     * Set in onServiceConnected and cleared on pause or disconnect; while null, taps on next do
     * nothing.
     */
    private IEngine engine;
    private String imei;

    /**
     * -1 means the variant was not computed; updateStatus only compares a non-negative entry, so
     * -1 never matches.
     */
    private int plainChecksum = -1;
    private int luhnChecksum = -1;
    private int hexChecksum = -1;
    private int upperChecksum = -1;

    private TextView leftLabel;
    private EditText codeInput;
    private TextView hintView;
    private View helpView;
    private View nextButton;

    /**
     * Fills the plain checksum for any id, then the others by phone type. Must run after imei is
     * set and non-null.
     */
    private void computeCodes() {
        plainChecksum = checksum(imei);

        final TelephonyManager phone =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Without telephony only the plain checksum is kept.
        if (phone == null)
            return;

        switch (phone.getPhoneType()) {
            default:
                return;

            // A 14-hex-digit id also gets checksums of its decimal form and, if it has lowercase
            // letters, of its uppercase form.
            case TelephonyManager.PHONE_TYPE_CDMA:
                if (imei.matches("[0-9a-fA-F]{14}")) {
                    hexChecksum = checksum(hexToDecimal(imei));
                    if (!imei.equals(imei.toUpperCase(Locale.US)))
                        upperChecksum = checksum(imei.toUpperCase(Locale.US));
                }
                // fall-through

            case TelephonyManager.PHONE_TYPE_GSM:
                // CDMA falls through to here, so a 14-digit decimal id on either type also gets
                // the checksum of the id with its Luhn digit appended, 15 digits in all.
                if (imei.matches("[0-9]{14}"))
                    luhnChecksum = checksum(imei + luhnCheckDigit(imei));
                break;
        }
    }

    /**
     * Only onTextChanged acts, and it passes the whole current text rather than just the change.
     */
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

    /**
     * Exactly five characters is validated; any other length picks a label by length and keeps
     * next disabled.
     */
    private void updateStatus(CharSequence code) {
        if (code.length() == 5) {
            final InputMethodManager ime =
                    (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            ime.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

            // Non-numeric input leaves -1, which the check below rejects. Leading zeros parse, so
            // 01234 is 1234.
            int checkSum = -1;
            try {
                checkSum = Integer.parseInt(code.toString());
            } catch (NumberFormatException e) {
            }

            // Any one variant is enough; a typed value above 65535 can never match, since
            // checksums stay in that range.
            if (checkSum >= 0 && (checkSum == plainChecksum
                    || checkSum == luhnChecksum
                    || checkSum == hexChecksum
                    || checkSum == upperChecksum)) {
                leftLabel.setText(R.string.enter_code_label_valid);
                hintView.setText(R.string.enter_code_valid);
                helpView.setVisibility(View.GONE);
                nextButton.setEnabled(true);
            } else {
                leftLabel.setText(R.string.enter_code_label_invalid);
                hintView.setText(R.string.enter_code_invalid);
                helpView.setVisibility(View.VISIBLE);
                nextButton.setEnabled(false);
            }
        } else {
            // Lengths above five take the default label too.
            switch (code.length()) {
                default:
                    leftLabel.setText(R.string.enter_code_label);
                    break;
                case 1:
                    leftLabel.setText(R.string.enter_code_label_4);
                    break;
                case 2:
                    leftLabel.setText(R.string.enter_code_label_3);
                    break;
                case 3:
                    leftLabel.setText(R.string.enter_code_label_2);
                    break;
                case 4:
                    leftLabel.setText(R.string.enter_code_label_1);
                    break;
            }
            hintView.setText(R.string.enter_code_incomplete);
            helpView.setVisibility(View.VISIBLE);
            nextButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the saved id is reused instead of reading telephony again; it may be null
        // there as well.
        imei = savedInstanceState != null ? savedInstanceState.getString("imei")
                : readDeviceId();

        setContentView(R.layout.activation_enter_code);

        leftLabel = findViewById(R.id.enter_code_label);
        codeInput = findViewById(R.id.enter_code_code);
        // Added before the field holds text; onResume calls updateStatus itself for text the
        // framework restores.
        codeInput.addTextChangedListener(textWatcher);
        hintView = findViewById(R.id.enter_code_result);
        helpView = findViewById(R.id.enter_code_help);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, BellaTor.HELP_URI)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        nextButton = findViewById(R.id.activation_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final IEngine engine = Activate.this.engine;
                // The engine is sent plainChecksum whichever variant matched; a RemoteException
                // leaves the screen as it is.
                try {
                    // The engine stores the code and reports paid; CLEAR_TOP returns to the
                    // BellaTor screen below.
                    if (engine != null && engine.activate(plainChecksum))
                        startActivity(new Intent(Activate.this, BellaTor.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } catch (RemoteException e) {
                }
            }
        });

        {
            final TextView number = findViewById(R.id.enter_code_id);
            if (imei == null) {
                // Without a device id no code can match: the field stays closed.
                number.setText(R.string.activate_id_fail);
                codeInput.setEnabled(false);
            } else {
                // Runs only with an id, since checksum needs a non-null string.
                computeCodes();
                number.setText(imei.toUpperCase(Locale.US));
            }
        }
    }

    /**
     * Null where the phone has no telephony, refuses the permission or has no id.
     */
    private String readDeviceId() {
        final TelephonyManager phone =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        try {
            return phone != null ? phone.getDeviceId() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addTextChangedListener in onCreate.
        codeInput.removeTextChangedListener(textWatcher);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleared before unbinding so the next button stops calling a binder this activity no
        // longer holds.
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
        // Binds by action and explicit class; BIND_AUTO_CREATE creates the engine if it is not
        // running.
        bound = bindService(new Intent(IEngine.class.getName()).setClass(this, Engine.class),
                this, Context.BIND_AUTO_CREATE);
        // Re-validates text restored into the field, which may already be five characters long.
        updateStatus(codeInput.getText());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imei", imei);
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        // A binder from the same process comes back as the engine object itself, any other as a
        // proxy.
        this.engine = IEngine.Stub.asInterface(service);
    }

    public void onServiceDisconnected(ComponentName name) {
        this.engine = null;
    }
}
