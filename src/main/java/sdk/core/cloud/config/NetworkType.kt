package sdk.core.cloud.config

import android.content.Context
import android.net.ConnectivityManager

/** The device's current network: "WIFI", "MOBILE", or "UNKNOWN" when it has none. */
class NetworkType {
    companion object {
        @Suppress("DEPRECATION")
        fun current(context: Context): String {
            val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            return when {
                // No active network, or one that isn't connected, reads as UNKNOWN.
                info == null || !info.isConnected -> "UNKNOWN"
                // Every connected type other than Wi-Fi counts as MOBILE.
                info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
                else -> "MOBILE"
            }
        }
    }
}
