/*
 * Holds one config item's download outcome, which setError marks as failed, and which getStatMap
 * renders as strings together with the item's code, type and version and the current network type.
 */
package sdk.core.cloud.config.download

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import sdk.core.cloud.config.NetworkType

/** How one config item's download and storing went. */
class DownloadState(private val item: ConfigItem) {
    var isSuccess = false

    var errorCode = 0

    var errorMessage = ""

    fun setError(error: Throwable) {
        isSuccess = false
        // An error code set earlier is kept; -4 is used only while the code is still 0.
        if (errorCode == 0) errorCode = -4
        errorMessage = error.toString()
    }

    fun getStatMap(context: Context): Map<String, String> = mapOf(
        "config_code" to item.configCode,
        "config_type" to item.configType.toString(),
        "config_version" to item.version.toString(),
        "net_type" to NetworkType.current(context),
        "success" to isSuccess.toString(),
        "error_code" to errorCode.toString(),
        "error_message" to errorMessage
    )
}
