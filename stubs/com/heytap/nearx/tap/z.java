/* Stand-in for the host's network (z) config class (an obfuscated name): its cloud config code. */
package com.heytap.nearx.tap;

public class z {
    public static final String CONFIG_CODE = "net_config_z";
}
