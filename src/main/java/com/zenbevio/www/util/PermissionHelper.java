/*
 * Provides static helpers for Android runtime permissions that only act on API 23 and later. Below
 * that, every permission counts as granted and requests are skipped. PERMISSION_LIST is a
 * read-only list holding READ_PHONE_STATE that can be passed to the check methods.
 */
package com.zenbevio.www.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class PermissionHelper {
    public static final List<String> PERMISSION_LIST;
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
    };

    static {
        PERMISSION_LIST = Collections.unmodifiableList(Arrays.asList(PERMISSIONS));
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String[] getDeniedPermissions(@Nullable Activity activity, @NonNull List<String> requiredPermissions) {
        // Returns null, never an empty array, both when nothing is denied and when the check is
        // skipped for a null activity, an empty list or an API below 23.
        if (activity != null && requiredPermissions.size() != 0 && needsRuntimePermission()) {
            List<String> deniedList = new ArrayList<>();
            Iterator<String> iterator = requiredPermissions.iterator();

            while (iterator.hasNext()) {
                String permission = iterator.next();
                if (PackageManager.PERMISSION_DENIED == activity.checkSelfPermission(permission)) {
                    deniedList.add(permission);
                }
            }

            // Example: [A denied, B granted] gives {A}, and [A granted] gives null.
            return deniedList.isEmpty() ? null : deniedList.toArray(new String[deniedList.size()]);
        } else {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermissions(@Nullable Activity activity, @NonNull List<String> requiredPermissions) {
        // A null activity counts as lacking permissions, while an empty list or an API below 23
        // counts as having them.
        if (activity == null) {
            return false;
        } else if (requiredPermissions.size() != 0 && needsRuntimePermission()) {
            Iterator<String> iterator = requiredPermissions.iterator();

            String permission;
            // Returns false at the first denied permission and true once the iterator runs out;
            // [granted, denied] stops on the second entry.
            do {
                if (!iterator.hasNext()) {
                    return true;
                }

                permission = iterator.next();
            } while (PackageManager.PERMISSION_DENIED != activity.checkSelfPermission(permission));

            return false;
        } else {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(@NonNull Activity activity, @NonNull String[] requestPermissions, int requestCode) {
        // The user's answer is delivered to the activity's onRequestPermissionsResult with this
        // requestCode.
        if (needsRuntimePermission()) {
            activity.requestPermissions(requestPermissions, requestCode);
        }

    }

    private static boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
