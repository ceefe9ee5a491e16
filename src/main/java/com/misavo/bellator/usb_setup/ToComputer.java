/*
 * Download-to-computer step. Back closes this page, and Next moves to Unplug with the host passed
 * along.
 */
package com.misavo.bellator.usb_setup;

import android.os.Bundle;

import com.misavo.bellator.R;

public final class ToComputer extends USBSetup.PageWithHost {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usb_setup_to_computer);
        setOnClickFinish(R.id.usb_setup_back);
        setOnClickIntent(R.id.usb_setup_next, getIntent(Unplug.class));
    }
}
