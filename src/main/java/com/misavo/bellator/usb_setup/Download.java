/*
 * Lets the user choose where to download, either to the smartphone or to the computer. Each choice
 * opens its own page and passes the host along.
 */
package com.misavo.bellator.usb_setup;

import android.os.Bundle;

import com.misavo.bellator.R;

public final class Download extends USBSetup.PageWithHost {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usb_setup_download);
        setOnClickFinish(R.id.usb_setup_back);
        setOnClickIntent(R.id.download_to_smartphone, getIntent(ToSmartphone.class));
        setOnClickIntent(R.id.download_to_computer, getIntent(ToComputer.class));
    }
}
