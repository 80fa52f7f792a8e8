package com.zenbevio.www;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.heytap.msp.mobad.api.ad.NativeAd;
import com.heytap.msp.mobad.api.listener.INativeAdListener;
import com.zenbevio.www.util.LogHelper;
import com.zenbevio.www.util.DisplayHelper;

/**
 * Static-only opener of the 320x210 dp native ad over the game; each new ad takes the place of the
 * last.
 */
public class Native320X210Activity {
    private static NativeAd mNativeAd;
    private static View mAdView;
    private static String TAG = "test Native320X210Activity";

    /**
     * May be called from any thread; the ad loads and shows on MainActivity's UI thread, at the
     * given Gravity.
     */
    public static void openAd(final int gravity) {
        // Read when openAd is called; it must already have been set by MainActivity.onCreate.
        final MainActivity activity = MainActivity.activity;
        // Creating and loading ads happens on the UI thread, so callers on any thread never touch
        // views directly.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The previous ad is destroyed before the new one loads, so only one loads at a
                // time.
                if (mNativeAd != null) {
                    mNativeAd.destroyAd();
                }
                mNativeAd = new NativeAd(activity, Constants.nativeID, new INativeAdListener() {
                    @Override
                    public void onAdSuccess(View adView) {
                        LogHelper.log(TAG, "onAdSuccess");
                        // The old view is taken down only when a new ad arrives; a failed load
                        // leaves it showing.
                        if (mAdView != null) {
                            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
                        }
                        mAdView = adView;
                        // 320 by 210 dp, converted to pixels, placed at the caller's gravity over
                        // the game's content.
                        activity.addContentView(adView, new FrameLayout.LayoutParams(
                                (int) DisplayHelper.dpToPx(activity, 320),
                                (int) DisplayHelper.dpToPx(activity, 210), gravity));
                    }

                    @Override
                    public void onAdFailed(int code, String msg) {
                        LogHelper.logError(TAG, "onAdFailed:code=" + code + ", msg:" + msg);
                    }
                });
                mNativeAd.loadAd();
            }
        });
    }
}
