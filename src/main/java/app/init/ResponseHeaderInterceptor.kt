package app.init

import app.cloud.control.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter

/** Starts an update check when a response tells of a newer config version of the product. */
class ResponseHeaderInterceptor(
    private val ctrl: CloudConfigCtrl,
    private val heyCenter: HeyCenter,
    private val productId: String
) : HeyCenter.ResponseHeaderInterceptor {
    override fun intercept(url: String, headers: Map<String, String>) {
        // A header that is missing, or that doesn't split into exactly product:version, is
        // ignored; "a:b:c" is dropped.
        val (product, version) = headers[CloudConfigCtrl.VERSION_HEADER]?.split(":")?.takeIf { it.size == 2 } ?: return
        // Another product's header never starts a check. An unreadable version counts as 0.
        if (product == productId && (version.toIntOrNull() ?: 0) > ctrl.store.getProductVersion()) {
            heyCenter.logger.d("CloudConfig", "$url tells of config version $version, checking for updates")
            ctrl.checkUpdate()
        }
    }
}
