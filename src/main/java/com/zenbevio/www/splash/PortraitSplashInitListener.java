package com.zenbevio.www.splash;

import android.app.Activity;

import com.heytap.msp.mobad.api.listener.IInitListener;
import com.zenbevio.www.util.CheckUpdateRequest;

/**
 * The ad SDK's init listener for PortraitSplashActivity; it logs the outcome.
 */
class PortraitSplashInitListener implements IInitListener {
    PortraitSplashInitListener(Activity activity) {
    }

    @Override
    public void onSuccess() {
        CheckUpdateRequest.log(PortraitSplashActivity.TAG, "ad init onSuccess");
    }

    @Override
    public void onFailed(String reason) {
        CheckUpdateRequest.logError(PortraitSplashActivity.TAG, "ad init onFailed:" + reason);
    }
}
