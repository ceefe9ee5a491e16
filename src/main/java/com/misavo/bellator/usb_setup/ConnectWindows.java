/*
 * Final wizard page for a Windows host. It links to the help page, lets Back close the page, and
 * lets Next return to the BellaTor screen.
 */
package com.misavo.bellator.usb_setup;

import android.content.Intent;
import android.os.Bundle;

import com.misavo.bellator.BellaTor;
import com.misavo.bellator.R;
import com.misavo.bellator.WizardPage;

public final class ConnectWindows extends WizardPage {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usb_setup_connect_windows);
        // NEW_TASK opens the help URI in its own task, apart from the wizard.
        setOnClickIntent(R.id.connect_windows_help, new Intent(Intent.ACTION_VIEW, BellaTor.HELP_URI).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        setOnClickFinish(R.id.usb_setup_back);
        // Next leaves the wizard; CLEAR_TOP drops the wizard pages above the BellaTor activity.
        setOnClickIntent(R.id.usb_setup_next, new Intent(this, BellaTor.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
