/* Stand-in for the ad SDK's reward video settings. */
package com.heytap.msp.mobad.api.params;

/**
 * Holds the Builder's fetch timeout; zero unless set.
 */
public class RewardVideoAdParams {
    public final long fetchTimeout;

    private RewardVideoAdParams(long fetchTimeout) {
        this.fetchTimeout = fetchTimeout;
    }

    public static class Builder {
        private long fetchTimeout;

        public Builder setFetchTimeout(long ms) {
            fetchTimeout = ms;
            return this;
        }

        public RewardVideoAdParams build() {
            return new RewardVideoAdParams(fetchTimeout);
        }
    }
}
