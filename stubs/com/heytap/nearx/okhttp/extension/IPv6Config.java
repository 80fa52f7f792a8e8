/* Stand-in for the host's IPv6 settings: whether the IPv6 switcher is used. */
package com.heytap.nearx.okhttp.extension;

public class IPv6Config {
    public final boolean useIpv6Switcher;

    public IPv6Config(boolean useIpv6Switcher) {
        this.useIpv6Switcher = useIpv6Switcher;
    }
}
