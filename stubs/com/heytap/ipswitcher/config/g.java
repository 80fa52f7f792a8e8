/* Stand-in for the host's IPv6 switcher config class (an obfuscated name): its cloud config code. */
package com.heytap.ipswitcher.config;

public class g {
    public static final String CONFIG_CODE = "ipv6_switcher";
}
