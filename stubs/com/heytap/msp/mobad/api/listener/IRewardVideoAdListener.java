/* Stand-in for the ad SDK's reward video listener; play progress is in seconds. */
package com.heytap.msp.mobad.api.listener;

public interface IRewardVideoAdListener {
    void onAdSuccess();

    void onAdFailed(String msg);

    void onAdFailed(int code, String msg);

    void onVideoPlayStart();

    void onVideoPlayComplete();

    void onVideoPlayError(String msg);

    void onAdClick(long playProcess);

    void onReward(Object... objects);

    void onVideoPlayClose(long playProcess);

    void onLandingPageOpen();

    void onLandingPageClose();
}
