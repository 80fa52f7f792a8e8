/*
 * Provides static helpers for screen metrics, orientation and dp conversion, all built on
 * getDisplayMetrics. A null context or a missing window service returns an unfilled DisplayMetrics
 * and throws nothing.
 */
package com.zenbevio.www.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.Nullable;

public class DisplayHelper {

    public static DisplayMetrics getDisplayMetrics(@Nullable Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (context != null) {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.getDefaultDisplay().getMetrics(metrics);
            }
        }

        return metrics;
    }

    public static int getScreenWidth(@Nullable Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    /**
     * A null context counts as landscape; any other orientation, including undefined, returns
     * false.
     */
    public static boolean isLandscape(@Nullable Context context) {
        if (context == null) {
            return true;
        } else {
            Configuration config = context.getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LogHelper.log("UiHelper", "landscape");
                return true;
            } else {
                LogHelper.log("UiHelper", "portrait");
                return false;
            }
        }
    }

    /**
     * Multiplies by the display density, e.g. 16 dp at density 3.0 gives 48.0 px.
     */
    public static float dpToPx(@Nullable Context context, int dp) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        return dp * metrics.density;
    }
}
