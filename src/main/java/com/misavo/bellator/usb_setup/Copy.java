/*
 * Copy step of the wizard. On newer platforms it swaps in a different how-to text, and Next goes
 * on to Unplug with the host carried along.
 */
package com.misavo.bellator.usb_setup;

import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.misavo.bellator.R;

public final class Copy extends USBSetup.PageWithHost {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usb_setup_copy);
        try {
            // SDK_INT is read by reflection, and values above 7 mean API 8 or later. If the lookup
            // throws, the layout's default how-to text stays.
            if (Build.VERSION.class.getField("SDK_INT").getInt(null) > 7) {
                ((TextView)findViewById(R.id.copy_howto)).setText(R.string.copy_howto_froyo);
            }
        } catch (NoSuchFieldException | SecurityException | IllegalAccessException e) {
        }
        setOnClickFinish(R.id.usb_setup_back);
        setOnClickIntent(R.id.usb_setup_next, getIntent(Unplug.class));
    }
}
