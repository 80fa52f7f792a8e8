package com.zenbevio.www;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.zenbevio.www.util.CountTimer;

/**
 * The game's activity: it shows the engine's player, readies the reward video, and counts the
 * seconds of play (only while in the foreground) that bring up the native ads.
 */
public class MainActivity extends Activity {
    public static MainActivity activity;
    protected UnityPlayer mUnityPlayer;
    private CountTimer countTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static ad openers reach the game through this field, so it is set first.
        activity = this;
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        RewardVideoActivity.Init();
        // Made here, on the UI thread, whose looper the timer's handler needs.
        countTimer = new CountTimer();
        countTimer.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer starts paused, so each resume and pause toggles it.
        countTimer.togglePause();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume's toggle; the two must stay balanced or counting flips to the
        // background.
        countTimer.togglePause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so it doesn't keep counting after the activity is destroyed.
        countTimer.stop();
    }
}
