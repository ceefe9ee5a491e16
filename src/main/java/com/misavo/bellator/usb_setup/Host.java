/*
 * Entry page of the wizard. Each button opens Download with a HOST extra that marks the chosen
 * host as Windows, Mac OS X or Linux.
 */
package com.misavo.bellator.usb_setup;

import android.content.Intent;
import android.os.Bundle;

import com.misavo.bellator.R;
import com.misavo.bellator.WizardPage;

public final class Host extends WizardPage {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usb_setup_host);
        // Each button copies this base intent, so the three HOST extras never overwrite one
        // another.
        Intent intent = new Intent(this, Download.class);
        setOnClickIntent(R.id.host_windows, new Intent(intent).putExtra(USBSetup.HOST, USBSetup.HOST_WINDOWS));
        setOnClickIntent(R.id.host_macosx, new Intent(intent).putExtra(USBSetup.HOST, USBSetup.HOST_MACOSX));
        setOnClickIntent(R.id.host_linux, new Intent(intent).putExtra(USBSetup.HOST, USBSetup.HOST_LINUX));
    }
}
