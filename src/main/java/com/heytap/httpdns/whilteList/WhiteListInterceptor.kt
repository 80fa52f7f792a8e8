package com.heytap.httpdns.whilteList

import app.common.Logger
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.InetAddress

/** Marks a lookup as HttpDns's to answer when its host is on the white list. */
class WhiteListInterceptor(
    private val manager: WhiteListManager,
    private val logger: Logger
) : HeyCenter.LookupInterceptor {

    override fun intercept(chain: HeyCenter.LookupChain): List<InetAddress> {
        // Each lookup reads the list, so the first one may wait on the database or a server fetch.
        val white = manager.inWhiteList(chain.host())
        logger.v(TAG, "${chain.host()} white listed: $white")
        // Set before proceed, so the rest of the chain can read the flag.
        chain.extras()[KEY_WHITE_LISTED] = white
        return chain.proceed()
    }

    companion object {
        private const val TAG = "WhiteListInterceptor"
        const val KEY_WHITE_LISTED = "httpdns_white_listed"
    }
}
