/*
 * Stand-in for the ad SDK's reward video: a loaded video is ready, and showAd plays it to its end at
 * once and rewards it. Its reward scene is 1, a reward for a completed play.
 */
package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.os.SystemClock;

import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;

public class RewardVideoAd extends TestModeAd {
    private final IRewardVideoAdListener listener;
    private boolean ready;

    public RewardVideoAd(Context context, String posId, IRewardVideoAdListener listener) {
        super(posId);
        this.listener = listener;
    }

    public void loadAd(RewardVideoAdParams params) {
        load();
    }

    @Override
    void onLoaded() {
        ready = true;
        listener.onAdSuccess();
    }

    @Override
    void onFailed(int code, String msg) {
        listener.onAdFailed(code, msg);
    }

    public boolean isReady() {
        return ready;
    }

    public int getRewardScene() {
        return 1;
    }

    /** Plays a ready video once; the close reports the seconds played. */
    public void showAd() {
        if (!ready) {
            return;
        }
        ready = false;
        long start = SystemClock.elapsedRealtime();
        listener.onVideoPlayStart();
        listener.onVideoPlayComplete();
        listener.onReward();
        listener.onVideoPlayClose((SystemClock.elapsedRealtime() - start) / 1000);
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        ready = false;
    }
}
