package com.heytap.httpdns.whilteList

import app.httpdns.core.DnsDatabase
import com.heytap.httpdns.serverHost.HostFetcher
import com.heytap.httpdns.serverHost.RequestBuilder
import com.heytap.httpdns.serverHost.ServerHost.ServerHostConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import org.json.JSONObject

/**
 * The hosts that HttpDns answers. The list comes from the server and is kept in the database; it
 * is read from there on first use and fetched again while it is empty.
 */
class WhiteListManager(
    env: DnsDatabase.EnvConfig,
    config: DnsDatabase.HttpDnsConfig,
    private val resource: DnsDatabase.DeviceResource,
    private val dao: DnsDatabase,
    private val fetcher: HostFetcher,
    stat: HttpStatHelper?
) {
    /**
     * null means not yet read; an empty set means read, with nothing stored or fetched.
     */
    private var hosts: MutableSet<String>? = null

    @Synchronized
    fun inWhiteList(host: String): Boolean = load().contains(host)

    /** The stored list, or the server's when none is stored; read once, until it is cleared. */
    @Synchronized
    fun load(): Set<String> {
        if (hosts == null) {
            hosts = dao.loadWhiteList().toMutableSet()
            // If this fetch fails, the set stays empty but non-null, so later loads don't fetch
            // until clear is called.
            if (hosts!!.isEmpty()) {
                refresh()
            }
        }
        return hosts!!
    }

    /** Fetches the list from the server and stores it; false when it can't be had. */
    @Synchronized
    fun refresh(): Boolean {
        val builder = RequestBuilder<Set<String>>(ServerHostConfig.WHITE_LIST.path(), true)
            .setParser { body ->
                val array = JSONObject(body).getJSONArray("hosts")
                (0 until array.length()).map { array.getString(it) }.toSet()
            }
        // On failure neither the database nor the cached set changes.
        val list = fetcher.request(builder) ?: return false
        // Stored before the cache is replaced, so a fresh load reads the same list.
        dao.saveWhiteList(list)
        hosts = list.toMutableSet()
        resource.logger.d("WhiteListManager", "white list: $list")
        return true
    }

    @Synchronized
    fun evict(host: String) {
        // Also removed from the database when the list hasn't been read yet.
        hosts?.remove(host)
        dao.deleteWhiteHost(host)
    }

    @Synchronized
    fun clear() {
        // The next load reads the database again, finds the empty list and fetches.
        hosts = null
        dao.saveWhiteList(emptyList())
    }
}
