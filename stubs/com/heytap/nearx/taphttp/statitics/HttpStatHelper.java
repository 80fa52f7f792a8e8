/*
 * Stand-in for the network host's statistics helper: while stats are on it counts each event's
 * outcomes in the prefs it is given, for a sample of the events (the config's ratio in percent).
 */
package com.heytap.nearx.taphttp.statitics;

import android.content.SharedPreferences;

import com.heytap.nearx.taphttp.core.HeyCenter;

import java.util.Random;

public class HttpStatHelper {
    private final HttpStatConfig config;
    private final SharedPreferences prefs;
    private final Random random = new Random();

    public HttpStatHelper(HeyCenter heyCenter, HttpStatConfig config, SharedPreferences prefs) {
        this.config = config;
        this.prefs = prefs;
    }

    public void report(String event, boolean success) {
        if (!config.enable || random.nextInt(100) >= config.sampleRatio) {
            return;
        }
        String key = "stat_" + event + (success ? "_ok" : "_fail");
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }
}
