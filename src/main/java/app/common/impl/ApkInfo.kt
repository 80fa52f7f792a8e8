/*
 * The package name comes straight from the Context; the version name comes from the package
 * manager and is empty when null or, with a warning logged, when the lookup throws.
 */
package app.common.impl

import android.content.Context
import app.common.Logger
import app.common.iinterface.IApkInfo

/** The app's package facts from the package manager. */
class ApkInfo(private val context: Context, private val logger: Logger) : IApkInfo {

    override fun packageName(): String = context.packageName

    override fun versionName(): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        logger.w("ApkInfo", "no package info: ${e.message}")
        ""
    }
}
