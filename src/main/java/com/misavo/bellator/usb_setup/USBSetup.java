/*
 * Holds the host constants shared by the wizard and a base activity that tracks the chosen host.
 * Each page keeps the host through restarts, forwards it to the next page, and uses it to decide
 * the driver notice and the final connect page.
 */
package com.misavo.bellator.usb_setup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.misavo.bellator.WizardPage;

final class USBSetup {
    static final String HOST = "host";
    /**
     * The values are single-bit flags. For example, HOST_MACOSX is 1 << 1, which is 2.
     */
    static final int
        HOST_WINDOWS = 1 << 0,
        HOST_MACOSX = 1 << 1,
        HOST_LINUX = 1 << 2,
        HOST_FREEBSD = 1 << 4;

    static class PageWithHost extends WizardPage {
        private static final String
            LGE = "lge",
            SAMSUNG = "samsung";

        private int host;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Saved state takes precedence over the launching intent. If neither carries HOST,
            // host is 0, which matches no constant.
            host = savedInstanceState != null ? savedInstanceState.getInt(HOST) : getIntent().getIntExtra(HOST, 0);
        }

        @Override
        protected void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            savedInstanceState.putInt(HOST, host);
        }

        /**
         * True only for a Windows host when the brand is samsung or lge, or the build user is lge.
         * All of these comparisons ignore case.
         */
        protected boolean isSupplementaryWindowsDriverRequired() {
            if (host != HOST_WINDOWS) {
                return false;
            }
            if (SAMSUNG.equalsIgnoreCase(Build.BRAND)) {
                return true;
            }
            if (LGE.equalsIgnoreCase(Build.BRAND)) {
                return true;
            }
            if (LGE.equalsIgnoreCase(Build.USER)) {
                return true;
            }
            return false;
        }

        /**
         * Every page built through this method carries the current host, so the whole chain keeps
         * the choice made on Host.
         */
        protected Intent getIntent(Class<?> cls) {
            return new Intent(this, cls).putExtra(HOST, host);
        }

        protected Intent getConnectIntent() {
            Intent intent = null;
            // For example, host 2 opens ConnectMacOSX. Any value other than Windows, Mac OS X or
            // Linux leaves the intent null.
            switch (host) {
            case HOST_WINDOWS:
                intent = new Intent(this, ConnectWindows.class);
                break;
            case HOST_MACOSX:
                intent = new Intent(this, ConnectMacOSX.class);
                break;
            case HOST_LINUX:
                intent = new Intent(this, ConnectLinux.class);
                break;
            }
            return intent;
        }
    }
}
