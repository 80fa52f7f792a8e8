/* Stand-in for the ad SDK's splash ad settings. */
package com.heytap.msp.mobad.api.params;

/**
 * Holds the Builder's fetch timeout, title and description; unset ones stay zero or null.
 */
public class SplashAdParams {
    public final long fetchTimeout;
    public final String title;
    public final String desc;

    private SplashAdParams(Builder b) {
        fetchTimeout = b.fetchTimeout;
        title = b.title;
        desc = b.desc;
    }

    public static class Builder {
        private long fetchTimeout;
        private String title;
        private String desc;

        public Builder setFetchTimeout(long ms) {
            fetchTimeout = ms;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public SplashAdParams build() {
            return new SplashAdParams(this);
        }
    }
}
