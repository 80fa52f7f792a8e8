package com.heytap.httpdns.dnsList

import okhttp3.httpdns.IpInfo

/** A host's IPs for one carrier, and the one that last worked. */
class AddressInfo(val host: String, type: Int, carrier: String) {
    val ipList = mutableListOf<IpInfo>()
    /**
     * Null until setLatelyIp is first called.
     */
    var lately: IpInfo? = null

    fun setLatelyIp(ip: IpInfo) {
        lately = ip
    }
}
