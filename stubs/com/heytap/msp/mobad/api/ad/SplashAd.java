/* Stand-in for the ad SDK's splash ad: made, it loads; a loaded one is shown and runs to its end at once. */
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;

import com.heytap.msp.mobad.api.listener.ISplashAdListener;
import com.heytap.msp.mobad.api.params.SplashAdParams;

public class SplashAd extends TestModeAd {
    private final ISplashAdListener listener;

    public SplashAd(Activity activity, String posId, ISplashAdListener listener, SplashAdParams params) {
        super(posId);
        this.listener = listener;
        load();
    }

    @Override
    void onLoaded() {
        listener.onAdShow();
        listener.onAdDismissed();
    }

    @Override
    void onFailed(int code, String msg) {
        listener.onAdFailed(code, msg);
    }
}
