/*
 * Download-to-smartphone step. A button opens the drivers web page in a browser, and Next moves to
 * Copy with the host passed along.
 */
package com.misavo.bellator.usb_setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.misavo.bellator.R;

public final class ToSmartphone extends USBSetup.PageWithHost {
    /**
     * Parsed once and reused on every click.
     */
    private static final Uri DRIVERS_URI = Uri.parse("http://www.vendor.example/drivers.html");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usb_setup_to_smartphone);
        findViewById(R.id.to_smartphone_drivers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, DRIVERS_URI).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        setOnClickFinish(R.id.usb_setup_back);
        setOnClickIntent(R.id.usb_setup_next, getIntent(Copy.class));
    }
}
