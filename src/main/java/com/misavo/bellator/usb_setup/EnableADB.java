/*
 * Checks whether ADB is enabled and offers a button that opens the system settings to turn it on.
 * Next, which leads to Attach, is usable only while ADB is on.
 */
package com.misavo.bellator.usb_setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.misavo.bellator.ADB;
import com.misavo.bellator.R;
import com.misavo.bellator.engine.Engine;

public final class EnableADB extends USBSetup.PageWithHost {
    private View
        on,
        off,
        next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.usb_setup_enable_adb);

        on = findViewById(R.id.enable_adb_on);

        off = findViewById(R.id.enable_adb_off);

        // The settings screen opens over this page. The state is read again in onResume when the
        // user comes back.
        findViewById(R.id.enable_adb_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ADB.openSettings(EnableADB.this);
            }
        });

        next = findViewById(R.id.usb_setup_next);

        setOnClickFinish(R.id.usb_setup_back);

        setOnClickIntent(R.id.usb_setup_next, getIntent(Attach.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecked on each resume so the on/off views and the Next button follow any change made
        // in settings. Once ADB is enabled, the Engine service is started with its USB service
        // enabled.
        boolean enabled = ADB.isEnabled(this);

        on.setVisibility(enabled ? View.VISIBLE : View.GONE);

        off.setVisibility(enabled ? View.GONE : View.VISIBLE);

        next.setEnabled(enabled);

        if (enabled) {
            startService(new Intent(this, Engine.class).putExtra(Engine.ENABLE, Engine.SERVICE_USB));
        }
    }
}
