/*
 * Resolves one host to IP addresses through an HTTP DNS service, keeping the answers in a
 * per-carrier in-memory map that is backed by a database. lookup counts itself in activeRequests
 * under lock, then calls getDnsList while holding the instance monitor. getDnsList loads the
 * database into ramCache once and returns a cached non-empty list if there is one; otherwise,
 * unless onlyCache is set or the last request was too recent, it sends a signed request built by
 * createRequest. The response body is parsed by parseExtDnsData, and a non-empty answer is written
 * back to ramCache and, on the io executor, to the database.
 */
package dns.allnet

import app.httpdns.core.DnsDatabase
import app.common.Logger
import app.common.iinterface.IDeviceInfo
import app.common.iinterface.INetworkService
import app.httpdns.common.model.CacheType
import app.httpdns.common.util.NumberUtils
import app.httpdns.common.util.SignUtils
import app.httpdns.common.util.TimeUtils
import app.httpdns.common.util.toNonNullString
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.httpdns.serverHost.HostFetcher
import com.heytap.httpdns.serverHost.RequestBuilder
import com.heytap.httpdns.serverHost.ServerHost.ServerHostConfig
import java.util.Collections
import java.util.concurrent.ExecutorService
import okhttp3.httpdns.IpInfo
import org.json.JSONObject

/**
 * Each instance serves only the host given here. ramCache, cacheLoaded and lastRequestTime have no
 * locking of their own and rely on callers holding the instance monitor, as lookup and clearCache
 * do.
 */
class AllnetDnsResolver(
    private val host: String,
    private val env: DnsDatabase.EnvConfig,
    private val deviceResource: DnsDatabase.DeviceResource,
    private val database: DnsDatabase
) {
    companion object {
        private const val TAG = "AllnetDnsSub"
        private const val KEY_RET = "ret"
        private const val KEY_ERRMSG = "errmsg"
        private const val KEY_VERSION = "version"
        private const val KEY_RESULT = "result"
        private const val KEY_IP = "ip"
        private const val KEY_TTL = "ttl"
        private const val KEY_WHITE = "white"
        private const val KEY_BLACK = "black"
        private const val KEY_EC_FILTER = "ecFilter"
    }

    // keyed by host + carrier
    private val ramCache = mutableMapOf<String, List<IpInfo>>()
    /**
     * Set to true before the database read, so the load is attempted at most once per instance.
     */
    private var cacheLoaded = false
    /**
     * Recorded after every server request, whatever it returned, so failed requests also start the
     * wait before the next one.
     */
    private var lastRequestTime = 0L

    /**
     * Guarded by lock rather than the instance monitor, so isRequesting can answer while a lookup
     * holds the monitor.
     */
    private var activeRequests = 0
    private val lock = Any()

    private val logger: Logger by lazy { deviceResource.logger }
    private val ioExecutor: ExecutorService by lazy { deviceResource.ioExecutor }
    private val deviceInfo: IDeviceInfo by lazy { deviceResource.deviceInfo }
    /**
     * When no INetworkService is registered this is null, and createRequest leaves baseUrl null.
     */
    private val urlParser: INetworkService? by lazy { HeyCenter.getService(INetworkService::class.java) }
    private val requestClient: HostFetcher by lazy {
        HostFetcher(env, null, deviceResource, null)
    }

    /**
     * ret and version are required and ttl is required inside result; a missing one throws and is
     * caught below. For example, ip "a,b," with ttl 60 splits to [a, b, ""], the trailing empty
     * item is dropped, and two entries are built. Each entry uses the current carrier name.
     */
    private fun parseExtDnsData(
        host: String,
        body: String?
    ): ExtDnsResult {
        val result = ExtDnsResult()
        if (body.isNullOrEmpty()) {
            result.msg = "empty body"
            return result
        }
        try {
            val json = JSONObject(body)
            result.ret = json.getInt(KEY_RET)
            result.version = json.getInt(KEY_VERSION)
            if (json.has(KEY_ERRMSG)) {
                result.msg = json.getString(KEY_ERRMSG)
            }
            if (json.has(KEY_RESULT)) {
                val resultObj = json.getJSONObject(KEY_RESULT)
                val ttl = resultObj.getInt(KEY_TTL)
                // A non-positive ttl aborts parsing before any IpInfo is added, so the returned
                // list stays empty.
                if (ttl <= 0) {
                    throw IllegalArgumentException("Error: ttl <= 0")
                }
                val ips = if (resultObj.has(KEY_IP)) {
                    resultObj.getString(KEY_IP)
                } else null
                if (ips?.isNotEmpty() == true) {
                    val ipArray = ips.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                    if (host.isNotEmpty()) {
                        for (ip in ipArray) {
                            val ipInfo = IpInfo(
                                host,
                                CacheType.TYPE_HTTP_ALLNET.value,
                                ttl,
                                deviceInfo.carrierName(),
                                ip
                            )
                            // Empty items in the middle of the list, such as the one in "a,,b",
                            // and entries that are already expired are skipped.
                            if (ip.isNotEmpty() && !ipInfo.isExpire) {
                                result.list.add(ipInfo)
                            }
                        }
                    }
                }
                if (resultObj.has(KEY_WHITE)) {
                    result.white = resultObj.getBoolean(KEY_WHITE)
                }
                if (resultObj.has(KEY_BLACK)) {
                    result.black = resultObj.getBoolean(KEY_BLACK)
                }
                if (resultObj.has(KEY_EC_FILTER)) {
                    result.ecFilter = resultObj.getBoolean(KEY_EC_FILTER)
                }
            }
        } catch (throwable: Throwable) {
            // Any failure marks the result with ret -1. IPs already added stay in the list, and
            // only the list reaches the request parser.
            result.ret = -1
            result.msg = throwable.message
            logger.e(TAG, "parse ext dns data $result")
        }
        return result
    }

    private fun createRequest(
        scheduledUrl: String,
        dn: String,
        appId: String,
        appSecret: String
    ): RequestBuilder<List<IpInfo>> {
        val parseUrl = urlParser?.parse(scheduledUrl)
        var baseUrl: String? = null
        if (parseUrl != null) {
            val needPort = !(("http" == parseUrl.scheme() && 80 == parseUrl.port()) ||
                    ("https" == parseUrl.scheme() && 443 == parseUrl.port()))
            val port = if (needPort) ":" + parseUrl.port() else ""
            baseUrl = "${parseUrl.scheme()}://$dn$port"
        }
        val uri: String = baseUrl.toNonNullString()
        val requestBuilder = RequestBuilder<List<IpInfo>>(ServerHostConfig.ALLNET_DNS.path(), false)
        // Any non-null response is accepted; ret and the white, black and ecFilter flags are
        // ignored, because the parser returns only the list.
        requestBuilder.setResponseChecker { response -> response != null }
        requestBuilder.setParser { body -> parseExtDnsData(dn, body).list }
        val ts = TimeUtils.currentTime().toString()
        val content = "appId=$appId&appSecret=$appSecret&dn=$dn&ts=$ts"
        val sign = SignUtils.sign(content)
        requestBuilder.addParam("dn", dn)
        requestBuilder.addParam("ts", ts)
        requestBuilder.addParam("appId", appId)
        requestBuilder.addParam("sign", sign)
        requestBuilder.addParam("uri", uri)
        requestBuilder.addParam("f", "json")
        return requestBuilder
    }

    /**
     * Returns a copy of the cached list, null (only-cache miss or throttled), or a read-only view
     * of the server result, which may be empty.
     */
    private fun getDnsList(
        schedulerUrl: String,
        onlyCache: Boolean,
        appId: String,
        appSecret: String
    ):
            List<IpInfo>? {
        val carrier = deviceInfo.carrierName()
        if (!cacheLoaded) {
            cacheLoaded = true
            val cacheData = database.loadIpInfoMap(CacheType.TYPE_HTTP_ALLNET)
            ramCache.putAll(cacheData)
            logger.i(
                TAG,
                "getDnsListImpl. read from db to cache. host:$host,$cacheData,carrier:$carrier"
            )
        }

        // Keys are the host and the carrier name concatenated with no separator, so entries are
        // kept apart per carrier.
        var dnsList: MutableList<IpInfo>? = ramCache[host + carrier]?.toMutableList()
        if (dnsList?.isNotEmpty() == true) {
            logger.i(TAG, "getDnsListImpl. got ram cache for host:$host, carrier:$carrier")
            return dnsList
        }
        if (onlyCache) {
            logger.i(
                TAG,
                "getDnsListImpl. return for only cache. host:$host, carrier:carrier"
            )
            return null
        }
        // Throttles server requests to one per 60_000 time units, which the log message calls ms.
        if (TimeUtils.currentTime() - lastRequestTime < 60_000) {
            logger.i(
                TAG,
                "getDnsListImpl. return for req gap less than 60_000 ms. host:$host, carrier:$carrier"
            )
            return null
        }
        logger.i(TAG, "getDnsListImpl. request from server. host:$host, carrier:$carrier")

        val result = requestClient.request(createRequest(schedulerUrl, host, appId, appSecret))
        lastRequestTime = TimeUtils.currentTime()

        if (result != null && result.isNotEmpty()) {
            logger.i(TAG, "getDnsListImpl. store to ram. host:$host, carrier:$carrier")
            // Here dnsList is null or empty, because a non-empty cached list was returned earlier;
            // a new list is stored under the key and then filled.
            if (dnsList == null) {
                dnsList = mutableListOf()
            }
            ramCache[host + carrier] = dnsList
            dnsList.clear()
            dnsList.addAll(result)
            logger.i(TAG, "getDnsListImpl. store to db. host:$host, carrier:carrier")
            // The database write runs on the io executor, so the caller does not wait for it.
            ioExecutor.execute { database.updateIpInfoList(result) }
        }
        // An empty result is returned as an empty list rather than null, and it is not cached.
        return if (result != null) Collections.unmodifiableList(result) else null
    }

    fun isRequesting(): Boolean {
        return synchronized(lock) {
            activeRequests > 0
        }
    }

    /**
     * This does not reset cacheLoaded, so the database is not read again after clearing. It takes
     * the monitor that lookup holds, so the map is never changed by both at once.
     */
    @Synchronized
    fun clearCache() {
        ramCache.clear()
    }

    /**
     * The counter is raised before the monitor is taken, so threads still waiting for the monitor
     * also count as requesting. The finally block lowers it even if getDnsList throws.
     */
    fun lookup(
        scheduledUrl: String,
        onlyCache: Boolean,
        appId: String,
        appSecret: String
    ): List<IpInfo>? {
        synchronized(lock) {
            activeRequests++
        }
        try {
            synchronized(this) {
                logger.i(
                    TAG,
                    "getDnsListImpl. start lookup url:$scheduledUrl, onlyCache:$onlyCache"
                )
                val result = getDnsList(
                    scheduledUrl,
                    onlyCache,
                    appId,
                    appSecret
                )
                logger.i(
                    TAG,
                    "getDnsListImpl. lookup over. url:$scheduledUrl, onlyCache:$onlyCache"
                )
                return result
            }
        } finally {
            synchronized(lock) {
                activeRequests--
            }
        }
    }

    /**
     * ret starts at -1 and stays there unless the body supplies one; equals and hashCode cover all
     * seven fields.
     */
    private class ExtDnsResult(
        var ret: Int = -1,
        var msg: String? = null,
        var version: Int = 0,
        val list: MutableList<IpInfo> = mutableListOf(),
        var white: Boolean = false,
        var black: Boolean = false,
        var ecFilter: Boolean = false
    ) {
        /**
         * Only a ret of 200 counts as success.
         */
        fun isSuccess(): Boolean {
            return ret == 200
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ExtDnsResult) return false

            return ret == other.ret &&
                msg == other.msg &&
                version == other.version &&
                list == other.list &&
                white == other.white &&
                black == other.black &&
                ecFilter == other.ecFilter
        }

        /**
         * Combines the fields with multiplier 31, counting each boolean as 1 or 0, which matches
         * the fields that equals compares.
         */
        override fun hashCode(): Int {
            var result = ret
            result = 31 * result + (msg?.hashCode() ?: 0)
            result = 31 * result + version
            result = 31 * result + list.hashCode()
            result = 31 * result + if (white) 1 else 0
            result = 31 * result + if (black) 1 else 0
            result = 31 * result + if (ecFilter) 1 else 0
            return result
        }

        override fun toString(): String {
            return "ExtDnsResult(ret=$ret, msg=$msg, version=$version, list=$list, white=$white, black=$black, ecFilter=$ecFilter)"
        }
    }
}
