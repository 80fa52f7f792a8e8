/*
 * Stand-in for the host's default user agent: the platform's own, built from the device's build
 * facts.
 */
package com.heytap.nearx.tap;

import android.os.Build;

public final class bx {
    public static String a() {
        return "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + " Build/" + Build.ID + ")";
    }
}
