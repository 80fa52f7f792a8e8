/*
 * Stand-in for the network host's statistics settings: whether stats are kept, and the sample
 * ratio in percent.
 */
package com.heytap.nearx.taphttp.statitics;

public class HttpStatConfig {
    public final boolean enable;
    public final int sampleRatio;

    public HttpStatConfig(boolean enable, int sampleRatio) {
        this.enable = enable;
        this.sampleRatio = sampleRatio;
    }
}
