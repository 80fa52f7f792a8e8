/* Stand-in for the host's app trace settings: whether tracing is on. */
package com.heytap.nearx.okhttp.extension;

public class AppTraceConfig {
    private final boolean enabled;

    public AppTraceConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
