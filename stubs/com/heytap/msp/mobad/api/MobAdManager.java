/*
 * Stand-in for the ad SDK's entry point (a plain test-mode ad network, no network use). Init checks
 * the app id and tells the listener, if one is given, how it went.
 */
package com.heytap.msp.mobad.api;

import android.content.Context;

import com.heytap.msp.mobad.api.listener.IInitListener;

public class MobAdManager {
    /** The code of a failure for an empty position id. */
    public static final int CODE_EMPTY_ID = 1001;
    private static final MobAdManager INSTANCE = new MobAdManager();

    public static MobAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, InitParams params) {
        init(context, appId, params, null);
    }

    public void init(Context context, String appId, InitParams params, IInitListener listener) {
        if (listener != null) {
            if (appId != null && !appId.isEmpty()) {
                listener.onSuccess();
            } else {
                listener.onFailed("empty app id");
            }
        }
    }
}
