package com.misavo.bellator.usb_setup;

import android.content.Intent;
import android.os.Bundle;

import com.misavo.bellator.BellaTor;
import com.misavo.bellator.R;
import com.misavo.bellator.WizardPage;

/**
 * Last Linux page: Next leaves the wizard for the BellaTor screen.
 */
public final class ConnectLinux extends WizardPage {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usb_setup_connect_linux);
        setOnClickIntent(R.id.connect_linux_help, new Intent(Intent.ACTION_VIEW, BellaTor.HELP_URI).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        setOnClickFinish(R.id.usb_setup_back);
        // CLEAR_TOP returns to an existing BellaTor activity and drops the wizard pages stacked
        // above it.
        setOnClickIntent(R.id.usb_setup_next, new Intent(this, BellaTor.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
