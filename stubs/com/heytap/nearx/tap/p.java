/* Stand-in for the host's network (p) config class (an obfuscated name): its cloud config code. */
package com.heytap.nearx.tap;

public class p {
    public static final String CONFIG_CODE = "net_config_p";
}
