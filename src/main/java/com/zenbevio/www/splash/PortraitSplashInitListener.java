/*
 * Logs the ad SDK's init result under PortraitSplashActivity's tag: success at debug level, and
 * failure at error level with its reason. The activity given to the constructor is not kept.
 */
package com.zenbevio.www.splash;

import android.app.Activity;

import com.heytap.msp.mobad.api.listener.IInitListener;
import com.zenbevio.www.util.LogHelper;

/**
 * The ad SDK's init listener for PortraitSplashActivity; it logs the outcome.
 */
class PortraitSplashInitListener implements IInitListener {
    PortraitSplashInitListener(Activity activity) {
    }

    @Override
    public void onSuccess() {
        LogHelper.log(PortraitSplashActivity.TAG, "ad init onSuccess");
    }

    @Override
    public void onFailed(String reason) {
        LogHelper.logError(PortraitSplashActivity.TAG, "ad init onFailed:" + reason);
    }
}
