/*
 * Drives the app under Robolectric from the launcher intent through splash and login to the main
 * activity, then checks the reward, native-ad timer, soft-input, splash-key and helper rules one
 * test at a time. show starts each screen from the intent the previous screen started and grants
 * the requested permissions when a screen stays open. It keeps the MainActivity controller in
 * main, which tearDown winds down. The static state these tests touch is either cleared in setUp
 * (UnityPlayer.messages) or restored in finally blocks (Constants.splashID,
 * Build.VERSION.SDK_INT).
 */
package com.zenbevio.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.zenbevio.www.splash.LandSplashActivity;
import com.zenbevio.www.splash.PortraitSplashActivity;
import com.zenbevio.www.util.CountTimer;
import com.zenbevio.www.util.DisplayHelper;
import com.zenbevio.www.util.PermissionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app from its launcher on, printing each screen reached and what the stand-ins received; then
 * the rules those runs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The two permissions each splash must request; assertArrayEquals compares order, so the
     * splash must ask for them in this same order.
     */
    private static final String[] ASKED = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so this starts null each time; it is set only once
     * MainActivity is built, and tearDown skips tests that never reach it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Routes android.util.Log output to standard out, so the printed run also shows the app's
        // own logging.
        ShadowLog.stream = System.out;
        // messages is static, so clearing it keeps one test's engine calls out of the next test's
        // assertions.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        if (main != null) {
            // Pauses the count timer, whose thread outlives the test.
            main.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper, so posted callbacks such as ad loads
        // finish before the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that intent names, printing it, and returns the next one it starts. */
    @SuppressWarnings("unchecked")
    private Intent show(Intent intent) throws Exception {
        System.out.println("screen: " + intent.getComponent().getShortClassName());
        // Loads whatever activity class the intent names, so show can follow the chain without
        // knowing each screen's type in advance.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so a screen that moves on at
        // once is already finishing here.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        // The main screen ends the chain: its controller is kept for tearDown and no next intent
        // is returned.
        if (activity instanceof MainActivity) {
            main = (ActivityController<MainActivity>) controller;
            return null;
        }
        if (!activity.isFinishing()) {
            // The permission dialog: the user grants what the splash asked for.
            assertArrayEquals(ASKED, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            shadowOf(app).grantPermissions(ASKED);
            // Request code 100 and new int[2], two zeros, which equal PERMISSION_GRANTED, answer
            // the splash's request; idle then runs what the splash posts in reply.
            activity.onRequestPermissionsResult(100, ASKED, new int[2]);
            idle();
        }
        // Every screen before main must finish itself once it has started the next one.
        assertTrue(activity.isFinishing());
        // The last intent this activity started becomes the input of the next show call.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Expects exactly splash, then login, then main; any other class at either step fails the run.
     */
    private void runsToMain(Intent splash) throws Exception {
        Intent login = show(splash);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Intent next = show(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        show(next);
        // The static MainActivity.activity must be the very instance this controller built.
        assertSame(main.get(), MainActivity.activity);
    }

    @Test
    public void portraitSplashFromLauncherReachesMain() throws Exception {
        // The launch intent comes from the merged manifest, so this checks that the portrait
        // splash is the launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PortraitSplashActivity.class.getName(), launch.getComponent().getClassName());
        runsToMain(launch);
    }

    @Test
    public void landscapeSplashReachesMain() throws Exception {
        runsToMain(new Intent(app, LandSplashActivity.class));
    }

    @Test
    public void rewardVideoRewardsTheGame() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // After the looper runs the posted load and its callbacks, exactly one engine message, the
        // reward callback, must have been sent.
        RewardVideoActivity.showAd(1);
        idle();
        System.out.println("engine received: " + UnityPlayer.messages);
        assertEquals(Collections.singletonList("RewardNode.RewardSuccess()"), UnityPlayer.messages);
    }

    @Test
    public void countTimerOpensNativeAdAndStopsWhenPaused() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        FrameLayout content = main.get().findViewById(android.R.id.content);
        // Two counted seconds short of the next ad.
        CountTimer.elapsedTime = Constants.adShowTime - 2;
        // Polls at most 50 times at 100 ms, about 5 s, and stops as soon as the timer thread has
        // counted the last two seconds.
        for (int i = 0; i < 50 && CountTimer.elapsedTime < Constants.adShowTime; i++) {
            Thread.sleep(100);
        }
        // Paused, the game counts no more seconds; the ad that came due still opens.
        main.pause();
        idle();
        // 2.5 s covers more than two counted seconds, so if pausing had not stopped the count,
        // elapsedTime would pass adShowTime and the check below would fail.
        Thread.sleep(2500);
        assertEquals((long) Constants.adShowTime, CountTimer.elapsedTime);
        // The ad view is expected as the content frame's second child.
        TextView ad = (TextView) content.getChildAt(1);
        System.out.println("native ad opened: " + ad.getText() + " at " + CountTimer.elapsedTime + " s");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(Gravity.TOP, lp.gravity);
        // Both sizes go through DisplayHelper.dpToPx, so these checks hold at whatever density the
        // run uses.
        assertEquals((int) DisplayHelper.dpToPx(app, 320), lp.width);
        assertEquals((int) DisplayHelper.dpToPx(app, 210), lp.height);
    }

    @Test
    public void typedStringReachesEngine() {
        UnityPlayer player = new UnityPlayer(app);
        // Passing false for the last argument means the text is not closed; it must reach the
        // engine once, with no close or dismiss counted.
        player.reportSoftInputStr("hello", 0, false);
        idle();
        System.out.println("engine input: " + player.inputStrings);
        assertEquals(Collections.singletonList("hello"), player.inputStrings);
        assertEquals(0, player.softInputClosed + player.softInputDismissed);
    }

    @Test
    public void softInputCloseAndNullStringSendNoText() {
        UnityPlayer player = new UnityPlayer(app);
        // Between them these two calls must give one dismiss and one close, and deliver no text.
        player.reportSoftInputStr("hello", 0, true);
        player.reportSoftInputStr(null, 1, false);
        idle();
        assertTrue(player.inputStrings.isEmpty());
        assertEquals(1, player.softInputDismissed);
        assertEquals(1, player.softInputClosed);
    }

    @Test
    public void emptyAdIdOrDeniedPhoneStateLeadsToLogin() {
        // Both statics changed below are saved first, so the finally blocks can restore them for
        // later tests.
        String id = Constants.splashID;
        int sdk = Build.VERSION.SDK_INT;
        for (Class<? extends Activity> splash : Arrays.asList(PortraitSplashActivity.class, LandSplashActivity.class)) {
            shadowOf(app).grantPermissions(ASKED);
            // With permissions granted, an empty splash id must still end at login.
            Constants.splashID = "";
            try {
                assertLogin(Robolectric.buildActivity(splash).setup().get());
            } finally {
                Constants.splashID = id;
            }
            // SDK_INT is static and shared, so the finally block resets it even if the assertion
            // fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            try {
                Activity activity = Robolectric.buildActivity(splash).setup().get();
                // -1 is PERMISSION_DENIED, so the phone-state request reads as refused.
                activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{-1});
                assertLogin(activity);
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            }
        }
    }

    private static void assertLogin(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashSwallowsBackAndHome() {
        for (Class<? extends Activity> splash : Arrays.asList(PortraitSplashActivity.class, LandSplashActivity.class)) {
            Activity activity = Robolectric.buildActivity(splash).setup().get();
            for (int key : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME}) {
                // true means the key is consumed; the splash must also stay open afterwards.
                assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            }
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void permissionHelperReportsDenied() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> asked = Arrays.asList(ASKED);
        // A null activity reports null as denied yet false as granted.
        assertNull(PermissionHelper.getDeniedPermissions(null, asked));
        assertFalse(PermissionHelper.hasPermissions(null, asked));
        // An empty list counts as fully granted.
        assertTrue(PermissionHelper.hasPermissions(activity, Collections.<String>emptyList()));
        shadowOf(app).grantPermissions(ASKED[0]);
        // With the first permission granted, only the second is reported, as a one-element array.
        assertArrayEquals(new String[]{ASKED[1]}, PermissionHelper.getDeniedPermissions(activity, asked));
        assertFalse(PermissionHelper.hasPermissions(activity, asked));
        PermissionHelper.requestPermissions(activity, new String[]{ASKED[1]}, 7);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(ASKED[1]);
        // When nothing is denied the result is null, not an empty array.
        assertNull(PermissionHelper.getDeniedPermissions(activity, asked));
        assertTrue(PermissionHelper.hasPermissions(activity, asked));
    }

    @Test
    public void displayHelperReadsOrientationAndDensity() {
        // A null context counts as landscape and gives width 0.
        assertTrue(DisplayHelper.isLandscape(null));
        assertEquals(0, DisplayHelper.getScreenWidth(null));
        // w400dp at xhdpi, density 2, gives the 800 px width and the 10 dp to 20 px conversion
        // checked below.
        RuntimeEnvironment.setQualifiers("w400dp-port-xhdpi");
        assertFalse(DisplayHelper.isLandscape(app));
        assertEquals(20f, DisplayHelper.dpToPx(app, 10), 0f);
        assertEquals(800, DisplayHelper.getScreenWidth(app));
        // The + prefix keeps the earlier qualifiers and changes only the orientation.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(DisplayHelper.isLandscape(app));
    }
}
