/*
 * Stand-in for the network host's statistics helper: the host registers it while stats are on and
 * hands it to the stack's managers; this stand-in keeps its settings and reports nothing.
 */
package com.heytap.nearx.taphttp.statitics;

import android.content.SharedPreferences;

import com.heytap.nearx.taphttp.core.HeyCenter;

public class HttpStatHelper {
    final HttpStatConfig config;
    final SharedPreferences prefs;

    public HttpStatHelper(HeyCenter heyCenter, HttpStatConfig config, SharedPreferences prefs) {
        this.config = config;
        this.prefs = prefs;
    }
}
