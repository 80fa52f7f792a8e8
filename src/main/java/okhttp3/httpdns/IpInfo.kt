package okhttp3.httpdns

import app.httpdns.common.util.IpUtils
import app.httpdns.common.util.TimeUtils
import java.net.InetAddress

/** One IP of a host, as HttpDns stores it; [ttl] is in seconds from now. */
class IpInfo(
    val host: String,
    val type: Int,
    val ttl: Int,
    val carrier: String,
    val ip: String
) {
    var port = 0
    /**
     * Fixed at construction, e.g. ttl 60 expires 60,000 ms after the object is created.
     */
    var expireAt = TimeUtils.currentTime() + ttl * 1000L
    var failCount = 0
    var failTime = 0L
    var failMsg = ""
    /**
     * Built from the literal IP, so no DNS lookup runs; a string that isn't an IP leaves it null.
     */
    var inetAddress: InetAddress? =
        if (IpUtils.isIpAddress(ip)) InetAddress.getByAddress(host, IpUtils.ipToBytes(ip)) else null
    var inetAddressList: List<InetAddress>? = inetAddress?.let { listOf(it) }

    val isExpire: Boolean
        get() = TimeUtils.currentTime() >= expireAt

    /** Clears the failures; true when there were some, so the change is worth storing. */
    fun markSuccess(): Boolean {
        if (failCount == 0) return false
        failCount = 0
        failTime = 0
        failMsg = ""
        return true
    }

    fun markFailed(count: Int, time: Long, message: String) {
        // Counts add up, while the time and message are replaced by the latest failure's.
        failCount += count
        failTime = time
        failMsg = message
    }

    override fun toString() = "IpInfo(host=$host, ip=$ip, port=$port, carrier=$carrier, type=$type, failCount=$failCount)"
}
