package app.httpdns.common.util

import java.net.Inet6Address
import java.net.InetAddress

object IpUtils {
    private val IPV4 = Regex("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)")
    /**
     * Only hex digits, ':' and '.', so getByName never gets a name to look up.
     */
    private val IPV6_CHARS = Regex("[0-9a-fA-F:.]+")

    fun isIpv4(ip: String): Boolean = IPV4.matches(ip)

    /** A literal with ':' is parsed without any name lookup. */
    fun isIpv6(ip: String): Boolean = ':' in ip && IPV6_CHARS.matches(ip) &&
        runCatching { InetAddress.getByName(ip) is Inet6Address }.getOrDefault(false)

    /**
     * IPv4 is checked first, with no parsing at all.
     */
    fun isIpAddress(host: String): Boolean = isIpv4(host) || isIpv6(host)

    /** The bytes of an IP literal. */
    fun ipToBytes(ip: String): ByteArray = InetAddress.getByName(ip).address
}
