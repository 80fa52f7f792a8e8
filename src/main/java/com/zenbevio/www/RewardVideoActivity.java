/*
 * Shows a rewarded video ad for a Unity game through static methods that all share one
 * RewardVideoAd. Init must run first, because it builds that ad and its listener and every later
 * call uses them. showAd posts a load onto the UI thread of MainActivity.activity. When the SDK
 * reports a successful load, the listener picks a tip from the reward scene and shows the ad if it
 * is ready. A granted reward sends a message to the Unity scene, while load or play errors show a
 * toast.
 */
package com.zenbevio.www;

import android.widget.Toast;

import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;
import com.zenbevio.www.util.LogHelper;
import com.unity3d.player.UnityPlayer;

public class RewardVideoActivity {
    /**
     * The one ad instance every static method here uses; it stays null until Init, so loadVideo or
     * playVideo before Init would dereference null.
     */
    private static RewardVideoAd mRewardVideoAd;
    private static String TAG = "test RewardVideoActivity";
    /**
     * Holds the id passed to the latest showAd call; the load-and-play path does not read it.
     */
    private static int nID = 0;

    private static String REWARD_SCENE_PLAY_COMPLETE_TIPS = "视频播放完成可以";
    private static String REWARD_SCENE_LAUNCH_APP_TIPS = "应用安装完成点击打开可以";
    private static String REWARD_SCENE_INSTALL_COMPLETE_TIPS = "应用安装完成可以";
    private static String REWARD_TOAST_TEXT = "完成任务、恭喜成功";
    /**
     * Set in onAdSuccess from the reward scene; a scene outside 1 to 3 keeps the earlier value,
     * which is null on the first load.
     */
    private static String mRewardTips;

    public static void Init(){
        initData();
    }

    private static void destroyVideo() {
        if (mRewardVideoAd != null) {
            mRewardVideoAd.destroyAd();
        }
    }

    private static void initData() {
        mRewardVideoAd = new RewardVideoAd(MainActivity.activity,Constants.videoID,new IRewardVideoAdListener() {
            @Override
            public void onAdFailed(String msg) {
                LogHelper.log(TAG, "onAdFailed:" + msg);
                Toast.makeText(MainActivity.activity,"广告加载失败,请稍后重试",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAdFailed(int code, String msg) {
                LogHelper.log(TAG, "onAdFailed:code=" + code + ", msg:" + msg);
                Toast.makeText(MainActivity.activity,"广告加载失败,请稍后重试",Toast.LENGTH_LONG).show();
            }



            @Override
            public void onAdSuccess() {
                LogHelper.log(TAG, "onAdSuccess");

                // Scene 1 selects the play-complete tip, 2 the install-complete tip and 3 the
                // launch-app tip.
                switch (mRewardVideoAd.getRewardScene()) {
                    case 1:
                        mRewardTips = REWARD_SCENE_PLAY_COMPLETE_TIPS;
                        break;
                    case 2:
                        mRewardTips = REWARD_SCENE_INSTALL_COMPLETE_TIPS;
                        break;
                    case 3:
                        mRewardTips = REWARD_SCENE_LAUNCH_APP_TIPS;
                        break;
                    default:
                        break;
                }
                // Showing straight from the load callback makes each showAd one load followed by
                // one show attempt.
                playVideo();
            }

            @Override
            public void onVideoPlayStart() {
                LogHelper.log(TAG, "onVideoPlayStart");
            }

            @Override
            public void onVideoPlayComplete() {
                LogHelper.log(TAG, "onVideoPlayComplete");
            }

            @Override
            public void onVideoPlayError(String msg) {
                LogHelper.log(TAG, "onVideoPlayError" + msg);
                Toast.makeText(MainActivity.activity,"广告加载失败,请稍后重试",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAdClick(long playProcess) {
                LogHelper.log(TAG, "onAdClick 当前播放进度 = " + playProcess + " 秒");
            }

            @Override
            public void onReward(Object... objects) {
                LogHelper.log(TAG, "onReward");
                reward();
            }

            @Override
            public void onVideoPlayClose(long playProcess) {
                LogHelper.log(TAG, "onVideoPlayClose，当前播放进度 = " + playProcess + " 秒");
            }

            @Override
            public void onLandingPageOpen() {
                LogHelper.log(TAG, "onLandingPageOpen");
            }

            @Override
            public void onLandingPageClose() {
                LogHelper.log(TAG, "onLandingPageClose");
            }
        });
    }
    private static void loadVideo() {
        // Each load builds fresh params with a fetch timeout of 3000.
        RewardVideoAdParams rewardVideoAdParams = new RewardVideoAdParams.Builder()
                .setFetchTimeout(3000)
                .build();
        mRewardVideoAd.loadAd(rewardVideoAdParams);
    }

    private static void playVideo() {
        // A load that reports success but is not ready shows nothing, and nothing else is
        // triggered from here.
        if (mRewardVideoAd.isReady()) {
            mRewardVideoAd.showAd();
        }
    }
    public static void reward()
    {
        // Needs a Unity GameObject named RewardNode with a RewardSuccess method; the argument sent
        // is an empty string.
        UnityPlayer.UnitySendMessage("RewardNode", "RewardSuccess", "");
    }
    public static void showAd(int nID)
    {
        RewardVideoActivity.nID = nID;
        // The load is posted to the main thread, so it runs there whichever thread calls showAd.
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadVideo();
            }
        });
    }
}
