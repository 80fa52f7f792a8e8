/* Stand-in for the ad SDK's splash ad listener. */
package com.heytap.msp.mobad.api.listener;

public interface ISplashAdListener {
    void onAdShow();

    void onAdDismissed();

    void onAdFailed(int code, String msg);
}
