package app.init

import app.cloud.control.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter

/** Tells each request's server the product's config version. */
class RequestHeaderHandler(private val ctrl: CloudConfigCtrl) : HeyCenter.RequestHeaderHandle {
    /**
     * Every URL gets the same header, e.g. "abc:12" for product abc at config version 12.
     */
    override fun headers(url: String): Map<String, String> =
        mapOf(CloudConfigCtrl.VERSION_HEADER to "${ctrl.productId}:${ctrl.store.getProductVersion()}")
}
