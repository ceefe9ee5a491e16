/*
 * Installation step. It shows an extra driver notice when the host is Windows and the device needs
 * it, links to help, and sends Next to EnableADB.
 */
package com.misavo.bellator.usb_setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.misavo.bellator.BellaTor;
import com.misavo.bellator.R;

public final class Install extends USBSetup.PageWithHost {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usb_setup_install);
        // The notice is hidden unless isSupplementaryWindowsDriverRequired returns true.
        if (isSupplementaryWindowsDriverRequired()) {
            findViewById(R.id.install_supplementary).setVisibility(View.VISIBLE);
        }
        setOnClickIntent(R.id.install_help, new Intent(Intent.ACTION_VIEW, BellaTor.HELP_URI).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        setOnClickFinish(R.id.usb_setup_back);
        setOnClickIntent(R.id.usb_setup_next, getIntent(EnableADB.class));
    }
}
