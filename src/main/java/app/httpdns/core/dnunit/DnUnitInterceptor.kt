package app.httpdns.core.dnunit

import app.common.Logger
import com.heytap.httpdns.whilteList.WhiteListInterceptor
import com.heytap.nearx.taphttp.core.HeyCenter
import dns.allnet.AllnetHttpDnsCore
import java.net.InetAddress

/**
 * Answers white-listed hosts from their DN unit, the last IP that worked first, and, with
 * all-network DNS on, other hosts from it. The rest go on down the chain.
 */
class DnUnitInterceptor(
    private val controller: DnUnitController,
    private val logger: Logger,
    private val allnetEnabled: Boolean
) : HeyCenter.LookupInterceptor {

    override fun intercept(chain: HeyCenter.LookupChain): List<InetAddress> {
        val host = chain.host()
        // Only a Boolean true counts; a missing or other value doesn't.
        val addresses = if (chain.extras()[WhiteListInterceptor.KEY_WHITE_LISTED] == true) {
            // The result is ignored, and the IPs are read afterwards either way. With useCache,
            // the server is asked only when no fresh IP is stored.
            controller.refreshDnUnit(host, true, true, false)
            // sortedBy is stable: the lately IP comes first and the others keep their order. A
            // null address list adds nothing.
            controller.getAddressInfo(host)?.let { info ->
                info.ipList.sortedBy { if (it === info.lately) 0 else 1 }.flatMap { it.inetAddressList.orEmpty() }
            }
        } else if (allnetEnabled) {
            AllnetHttpDnsCore.lookup(host, "https://$host", false)?.flatMap { it.inetAddressList.orEmpty() }
        } else {
            null
        }
        logger.v("DnUnitInterceptor", "$host answered: $addresses")
        // Null or empty both fall back to the rest of the chain.
        return if (addresses.isNullOrEmpty()) chain.proceed() else addresses
    }
}
