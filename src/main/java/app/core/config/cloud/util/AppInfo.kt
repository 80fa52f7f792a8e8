package app.core.config.cloud.util

import android.content.Context

/**
 * Returns the package name; it holds no state.
 */
object AppInfo {
    /** The name that the app's configs are kept under: its package name. */
    fun getAppName(context: Context): String? = context.packageName
}
