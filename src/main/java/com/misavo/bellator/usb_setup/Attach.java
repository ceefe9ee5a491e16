/*
 * Wizard step shown after download and copy, whose Next button opens the connect page matching the
 * host chosen earlier.
 */
package com.misavo.bellator.usb_setup;

import android.os.Bundle;

import com.misavo.bellator.R;

public final class Attach extends USBSetup.PageWithHost {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usb_setup_attach);
        setOnClickFinish(R.id.usb_setup_back);
        setOnClickIntent(R.id.usb_setup_next, getConnectIntent());
    }
}
