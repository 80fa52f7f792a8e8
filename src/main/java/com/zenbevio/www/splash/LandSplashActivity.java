/*
 * Runs a full-screen landscape splash screen that shows one splash ad and then opens
 * LoginActivity. onCreate lays out the window and initialises the ad SDK. On API 23 and above it
 * first asks for any missing phone state, storage or location permission before fetching; below
 * that it fetches at once. The ad reports back to this activity as its ISplashAdListener. A
 * dismissal reaches login through the mResumed gate, while a coded failure or an exception during
 * the fetch goes to login directly.
 */
package com.zenbevio.www.splash;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.heytap.msp.mobad.api.InitParams;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.ad.LandSplashAd;
import com.heytap.msp.mobad.api.listener.ISplashAdListener;
import com.heytap.msp.mobad.api.params.SplashAdParams;
import com.zenbevio.www.Constants;
import com.zenbevio.www.LoginActivity;
import com.zenbevio.www.R;
import com.zenbevio.www.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class LandSplashActivity extends Activity implements ISplashAdListener {
    private LandSplashAd landSplashAd;
    /**
     * Filled once by checkPermissions with the permissions not yet granted; it is never cleared.
     */
    private List<String> mPermissions = new ArrayList<String>();
    /**
     * True while the activity is in the foreground, or after a dismissal that arrived while it was
     * paused; onResume and onSplashFinished read it to decide when to leave.
     */
    private boolean mResumed = false;
    static String TAG = "test LandSplashActivity:";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Cutout mode is set before super.onCreate and again after the content view, so on API 28
        // and above the window reaches into the notch area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            Window window = getWindow();
            //定义全屏参数
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
            //设置当前Window为全屏
            window.getDecorView().setSystemUiVisibility(flag);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //设置页面延伸进刘海区
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        InitParams initParams = new InitParams.Builder()
                .setDebug(false)
                .build();
        // Debug is off here; the permission-result path initialises the SDK again with debug on
        // and an init listener.
        MobAdManager.getInstance().init(this, Constants.appid, initParams);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // immersive full screen
            View decorView = getWindow().getDecorView();
            // setSystemUiVisibility replaces the whole flag set, so these immersive flags
            // supersede the two set above; IMMERSIVE_STICKY hides the bars again after a swipe
            // reveals them.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // Greater than LOLLIPOP_MR1 means API 23 or later, where permissions are granted at run
        // time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            checkPermissions();
        } else {
            fetchSplashAd();
        }
    }

    private void checkPermissions() {
        // Phone state is only requested below API 29, which matches isPhoneStateGranted treating
        // it as granted from API 29 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                mPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (mPermissions.size() == 0) {
            fetchSplashAd();
        } else {
            String[] permissions = new String[mPermissions.size()];
            // Request code 100 is the one onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, mPermissions.toArray(permissions), 100);
        }
    }

    private void fetchSplashAd() {
        try {
            SplashAdParams splashAdParams = new SplashAdParams
                    .Builder()
                    .setFetchTimeout(3000)
                    .setTitle("")
                    .setDesc("")
                    .build();
            // This activity is passed as the listener, so the ad's outcome arrives in
            // onAdDismissed or onAdFailed; if construction throws, the user goes straight to
            // login.
            landSplashAd = new LandSplashAd(this, Constants.splashID, this, splashAdParams);
        } catch (Exception e) {
            LogHelper.logError(TAG, "fetchSplashAd" + e);
            jumpToLogin();
        }
    }

    private boolean isPhoneStateGranted() {
        // Only phone state decides whether the ad is fetched after the prompt; a denied storage or
        // location permission still lets the fetch go ahead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    protected void onResume() {
        LogHelper.log(TAG,"onResume");
        super.onResume();
        // The first resume only sets the flag. A later resume finds it true only if
        // onSplashFinished ran while the activity was paused, for example after the user left for
        // the ad, and it then leaves for login.
        if (mResumed) {
            onSplashFinished();
        } else {
            mResumed = true;
        }
    }

    private void onSplashFinished() {
        // A dismissal in the foreground leaves at once. A dismissal while paused only sets the
        // flag, so the sequence pause, dismiss, resume ends in jumpToLogin on the resume.
        if (mResumed) {
            jumpToLogin();
        } else {
            mResumed = true;
        }
    }

    protected void onPause() {
        super.onPause();
        LogHelper.log(TAG,"onPause");
        // Clearing the flag here is what defers a dismissal during a pause to the next resume.
        mResumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is not read; isPhoneStateGranted checks the permission again itself.
        if (requestCode == 100) {
            if (isPhoneStateGranted()) {
                InitParams initParams = new InitParams.Builder().setDebug(true).build();
                MobAdManager.getInstance().init(this, Constants.appid, initParams, new LandSplashInitListener(this));
                fetchSplashAd();
            } else {
                jumpToLogin();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back, and home where it is delivered, so these keys cannot skip
        // the splash.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {
        if (landSplashAd != null) {
            // The ad is null if the fetch never ran or threw before the assignment.
            landSplashAd.destroyAd();
        }
        super.onDestroy();
    }

    public void onAdDismissed() {
        LogHelper.log(TAG, "onAdDismissed");
        onSplashFinished();
    }

    public void onAdFailed(String msg) {

    }

    public void onAdFailed(int code, String msg) {
        LogHelper.log(TAG, "onAdFailed code:" + code + ",msg:" + msg);
        // A coded failure leaves for login at once, without going through the mResumed gate.
        jumpToLogin();
    }

    public void onAdShow() {
        LogHelper.log(TAG, "onAdShow");
    }

    public void onAdShow(String s) {
        LogHelper.log(TAG, "onAdShow:" + s);
    }

    public void onAdClick() {
        LogHelper.log(TAG, "onAdClick");
    }

    public void jumpToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // finish takes the splash off the back stack, so pressing back from login does not come
        // here.
        finish();
    }
}
