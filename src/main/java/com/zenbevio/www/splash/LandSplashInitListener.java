/*
 * Logs the ad SDK's init result under LandSplashActivity's tag: success at debug level, and
 * failure at error level with the reason. The activity passed in is not kept.
 */
package com.zenbevio.www.splash;

import android.app.Activity;

import com.heytap.msp.mobad.api.listener.IInitListener;
import com.zenbevio.www.util.LogHelper;

/**
 * The ad SDK's init listener for LandSplashActivity; it logs the outcome.
 */
class LandSplashInitListener implements IInitListener {
    LandSplashInitListener(Activity activity) {
    }

    @Override
    public void onSuccess() {
        LogHelper.log(LandSplashActivity.TAG, "ad init onSuccess");
    }

    @Override
    public void onFailed(String reason) {
        LogHelper.logError(LandSplashActivity.TAG, "ad init onFailed:" + reason);
    }
}
