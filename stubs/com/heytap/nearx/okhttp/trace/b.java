/* Stand-in for the host's app trace config class (an obfuscated name): its cloud config code. */
package com.heytap.nearx.okhttp.trace;

public class b {
    public static final String CONFIG_CODE = "app_trace";
}
