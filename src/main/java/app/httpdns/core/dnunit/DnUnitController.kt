package app.httpdns.core.dnunit

import app.httpdns.common.model.CacheType
import app.httpdns.core.DnsDatabase
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.serverHost.HostFetcher
import com.heytap.httpdns.serverHost.RequestBuilder
import com.heytap.httpdns.serverHost.ServerHost.ServerHostConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.httpdns.IpInfo
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The DN units of white-listed hosts: each host's unit set and the IPs the server gives for it,
 * kept in the database and, per host and carrier, in memory.
 */
class DnUnitController(
    env: DnsDatabase.EnvConfig,
    config: DnsDatabase.HttpDnsConfig,
    private val resource: DnsDatabase.DeviceResource,
    private val dao: DnsDatabase,
    private val fetcher: HostFetcher,
    stat: HttpStatHelper?
) {
    /**
     * TYPE_HTTP, 1: the only type this controller reads or writes.
     */
    private val type = CacheType.TYPE_HTTP.value
    /**
     * Keyed by host plus carrier, the same key loadIpInfoMap builds.
     */
    private val cache = ConcurrentHashMap<String, AddressInfo>()

    private fun carrier() = resource.deviceInfo.carrierName()

    /** The host's IPs for the current carrier, or null when none are stored. */
    fun getAddressInfo(host: String): AddressInfo? {
        // Read on each call, so after a carrier change the other carrier's IPs are not served.
        val carrier = carrier()
        cache[host + carrier]?.let { return it }
        // A miss loads every unexpired TYPE_HTTP row and keeps this host's; later calls use
        // memory.
        val ips = dao.loadIpInfoMap(CacheType.TYPE_HTTP)[host + carrier] ?: return null
        return AddressInfo(host, type, carrier).also {
            it.ipList.addAll(ips)
            cache[host + carrier] = it
        }
    }

    fun getDnUnitSet(host: String): String? = dao.loadDnUnitSet(host)

    /**
     * Directs the host to [dnUnitSet] until [did] (a time in ms); true when the set changed. Unless
     * the old IPs of [type] stay as backup, they are dropped.
     */
    fun updateDnUnitSet(host: String, dnUnitSet: String, did: Long, type: String, isBackupIp: Boolean): Boolean {
        // An empty set, or the stored one, writes nothing. An expired set reads as null, so
        // sending it again counts as a change.
        if (dnUnitSet.isEmpty() || dnUnitSet == getDnUnitSet(host)) {
            return false
        }
        dao.saveDnUnitSet(host, dnUnitSet, did)
        if (!isBackupIp) {
            // type must be a decimal number, or toInt throws. The empty list deletes those rows.
            dao.replaceIpInfo(host, carrier(), type.toInt(), emptyList())
            // Dropped so that the next getAddressInfo reads the database again.
            cache.remove(host + carrier())
        }
        return true
    }

    /**
     * Fetches the host's unit set and IPs from the server. With [useCache], fresh stored IPs do; with
     * [resetSet], the server chooses the set, else the stored one is asked for. A host that the
     * server doesn't know is dropped: true unless it [shouldExist].
     */
    fun refreshDnUnit(host: String, useCache: Boolean, shouldExist: Boolean, resetSet: Boolean): Boolean {
        // One unexpired IP is enough to skip the server.
        if (useCache && getAddressInfo(host)?.ipList?.any { !it.isExpire } == true) {
            return true
        }
        val carrier = carrier()
        // The body must have "ips", "ttl" and "port", or parsing throws. All IPs share one ttl and
        // port. A missing "set" reads as "".
        val builder = RequestBuilder<Pair<String, List<IpInfo>>>(ServerHostConfig.DN_UNIT.path(), true)
            .setParser { body ->
                val json = JSONObject(body)
                val array = json.getJSONArray("ips")
                json.optString("set") to (0 until array.length()).map {
                    IpInfo(host, type, json.getInt("ttl"), carrier, array.getString(it)).apply { port = json.getInt("port") }
                }
            }
            .addParam("host", host)
        if (!resetSet) {
            // Sent only when a set is stored and has not expired.
            getDnUnitSet(host)?.let { builder.addParam("set", it) }
        }
        // With no answer nothing is changed and the result is false.
        val (set, ips) = fetcher.request(builder) ?: return false
        // the stored set keeps its expiry while the server answers with it
        if (ips.isEmpty() || set != getDnUnitSet(host)) {
            // No IPs removes the set. A new set is saved with expiry 0, so it never expires.
            dao.saveDnUnitSet(host, set.takeIf { ips.isNotEmpty() }, 0)
        }
        // Runs even for an empty list, which clears the host's stored IPs.
        dao.replaceIpInfo(host, carrier, type, ips)
        cache[host + carrier] = AddressInfo(host, type, carrier).also { it.ipList.addAll(ips) }
        resource.logger.d("DnUnitController", "$host unit $set: $ips")
        // No IPs with shouldExist gives false, and without shouldExist gives true.
        return ips.isNotEmpty() || !shouldExist
    }
}
