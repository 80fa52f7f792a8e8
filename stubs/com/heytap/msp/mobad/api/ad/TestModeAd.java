/*
 * Stand-in for the ad SDK's ad loading, as a plain test-mode ad network: with no network, a load
 * for a non-empty position id succeeds and one for an empty id fails with a code. Loads finish on
 * the main looper, like the SDK's callbacks; destroyAd drops a load still pending.
 */
package com.heytap.msp.mobad.api.ad;

import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.mobad.api.MobAdManager;

abstract class TestModeAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    final String posId;

    TestModeAd(String posId) {
        this.posId = posId;
    }

    void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (posId == null || posId.isEmpty()) {
                    onFailed(MobAdManager.CODE_EMPTY_ID, "empty position id");
                } else {
                    onLoaded();
                }
            }
        });
    }

    abstract void onLoaded();

    abstract void onFailed(int code, String msg);

    public void destroyAd() {
        handler.removeCallbacksAndMessages(null);
    }
}
