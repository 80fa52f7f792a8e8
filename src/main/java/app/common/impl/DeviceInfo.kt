/*
 * Each method reads one fact on demand from a system service or the package manager, giving an
 * empty or UNKNOWN value when the service or data is missing.
 */
package app.common.impl

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import app.common.Logger
import app.common.iinterface.IDeviceInfo

/** The device facts read from Android's services; [token] is the business token the host maps the app with. */
class DeviceInfo(
    private val context: Context,
    private val logger: Logger,
    private val token: String = ""
) : IDeviceInfo {

    /**
     * activeNetworkInfo is deprecated on newer Android; no active network gives UNKNOWN, a Wi-Fi
     * one WIFI.
     */
    @Suppress("DEPRECATION")
    override fun netType(): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.typeName?.uppercase() ?: "UNKNOWN"
    }

    override fun bizType(): String = token

    override fun appVersion(): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        logger.w("DeviceInfo", "no package info: ${e.message}")
        ""
    }

    /**
     * Empty when telephony is unavailable; DnUnitController keys its IP cache on the host plus
     * this name.
     */
    override fun carrierName(): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return tm?.networkOperatorName ?: ""
    }
}
