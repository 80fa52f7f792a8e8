/*
 * Resolves host names through a per-host AllnetDnsResolver and returns IpInfo lists with
 * InetAddress objects attached, behind one process-wide instance. getOrCreate builds that instance
 * once under a class lock, assembling an EnvConfig, a DnsDatabase, a DeviceResource and the app
 * credentials from its arguments. Until the instance exists, the static lookup returns null and
 * report does nothing. A lookup first passes the instance's enabled flag and the companion's
 * globalEnabled flag, then skips empty hosts and literal IPs. Resolvers are kept in subHandlers
 * only while they are still requesting, and result reports run on the device I/O executor.
 */
package dns.allnet

import app.common.Logger
import app.common.LogLevel
import app.common.impl.DeviceInfo
import app.httpdns.common.util.IpUtils
import app.httpdns.common.util.NumberUtils
import android.content.Context
import app.httpdns.core.DnsDatabase
import app.httpdns.core.DnsDatabase.DeviceResource
import app.httpdns.core.DnsDatabase.EnvConfig
import app.httpdns.core.DnsDatabase.EnvType
import app.httpdns.core.DnsResult
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService

/**
 * Construction fails with IllegalArgumentException when either appId or appSecret is empty, so no
 * instance ever holds blank credentials.
 */
class AllnetHttpDnsCore(
    private val envVariant: EnvConfig,
    private val httpDnsDao: DnsDatabase,
    val deviceResource: DeviceResource,
    private val allnetDnsConfig: AllnetDnsConfig
) {
    private val appContext by lazy {
        deviceResource.context
    }
    /**
     * Fixed once in init from envVariant.isEnabled(). When false, resolveHost returns null,
     * reportResult drops the report, and computeStatus yields 0.
     */
    private val enabled: Boolean
    private val logger by lazy {
        deviceResource.logger
    }
    private val threadExecutor by lazy {
        deviceResource.ioExecutor
    }
    /**
     * One resolver per host. An entry stays only while its resolver reports isRequesting() after a
     * lookup.
     */
    private val subHandlers = ConcurrentHashMap<String, AllnetDnsResolver>()

    init {
        if (allnetDnsConfig.appId.isEmpty()) {
            throw IllegalArgumentException("appId cannot be null")
        }
        if (allnetDnsConfig.appSecret.isEmpty()) {
            throw IllegalArgumentException("appSecret cannot be null")
        }
        logger.d(TAG, "init. appId:${allnetDnsConfig.appId}")
        enabled = envVariant.isEnabled()
    }

    /**
     * Returns whatever the resolver's lookup gives, including null. After the lookup, a resolver
     * that is no longer requesting has its cache cleared and is removed, so the next call for that
     * host builds a fresh resolver. A resolver that is still busy is kept and reused.
     */
    private fun lookupSubHandler(
        host: String,
        originUrl: String,
        queryType: Boolean
    ): List<IpInfo>? {
        if (!globalEnabled) {
            return null
        }
        val dnsResolver: AllnetDnsResolver
        // Get-then-put is not atomic; two threads may each create a resolver for the same host
        // and the later put wins.
        val existing = subHandlers[host]
        if (existing != null) {
            dnsResolver = existing
            logger.d(TAG, "get exist sub($host)")
        } else {
            dnsResolver = AllnetDnsResolver(host, envVariant, deviceResource, httpDnsDao)
            subHandlers[host] = dnsResolver
            logger.d(TAG, "create sub($host)")
        }

        val ipList =
            dnsResolver.lookup(originUrl, queryType, allnetDnsConfig.appId, allnetDnsConfig.appSecret)
        if (dnsResolver.isRequesting()) {
            logger.d(TAG, "sub($host) still in the cache")
        } else {
            dnsResolver.clearCache()
            subHandlers.remove(host)
            logger.d(TAG, "sub ($host) cache release")
        }
        return ipList
    }

    private fun resolveHost(host: String, originUrl: String, queryType: Boolean): List<IpInfo>? {
        if (!enabled) {
            return null
        }
        if (host.isEmpty()) {
            logger.v(TAG, "ignore empty host. url:$originUrl")
            return null
        }
        if (!globalEnabled) {
            logger.d(TAG, "allnet global disabled. ignore host:$host")
            return null
        }
        if (IpUtils.isIpAddress(host)) {
            logger.v(TAG, "ignore ip. host($host)")
            return null
        }
        val ipList = lookupSubHandler(host, originUrl, queryType)
        if (ipList != null) {
            // Each entry gets a one-element address list. IPv4 uses getByAddress with the host
            // name, so the address carries that name and no DNS query is made. IPv6 uses getByName
            // on the literal, which only parses it. Entries that are neither keep their fields
            // unchanged.
            for (ipInfo in ipList) {
                try {
                    val inetAddressList = CopyOnWriteArrayList<InetAddress>()
                    if (IpUtils.isIpv4(ipInfo.ip)) {
                        val address =
                            InetAddress.getByAddress(ipInfo.host, IpUtils.ipToBytes(ipInfo.ip))

                        ipInfo.inetAddress = address
                        inetAddressList.add(address)
                        ipInfo.inetAddressList = inetAddressList
                    } else if (IpUtils.isIpv6(ipInfo.ip)) {
                        val inetAddress = InetAddress.getByName(ipInfo.ip)
                        ipInfo.inetAddress = inetAddress
                        inetAddressList.add(inetAddress)
                        ipInfo.inetAddressList = inetAddressList
                    }
                } catch (e: UnknownHostException) {
                    // A failed entry is only logged and keeps its previous address fields, while
                    // the loop goes on with the rest.
                    logger.e(TAG, "create inetAddress fail ${ipInfo.ip}")
                }
            }

            if (ipList.isNotEmpty()) {
                logger.i(TAG, "lookup ext dns $ipList")
            }
        }
        return ipList
    }

    /**
     * Reports are dropped when the instance is disabled or the url is empty. Otherwise they are
     * handed off so the caller never waits on the listener.
     */
    private fun reportResult(
        resultListener: DnsResultListener?,
        url: String, ip: String, result: DnsResult
    ) {
        if (!enabled) {
            return
        }
        if (url.isEmpty()) {
            return
        }
        executeAsync(resultListener, url, ip, result)
    }

    private fun executeAsync(
        resultListener: DnsResultListener?,
        url: String, ip: String, result: DnsResult
    ) {
        // The ResultReporter receives this core together with the listener and result and runs on
        // the ioExecutor.
        threadExecutor.execute(ResultReporter(this, resultListener, url, ip, result))
    }

    /**
     * Returns 1 only when both the instance flag and globalEnabled are true, and 0 in every other
     * case.
     */
    private fun computeStatus(): Int {
        if (!enabled) {
            return 0
        }
        return if(globalEnabled) 1 else 0
    }

    companion object {
        private const val TAG = "AllnetHttpDnsLogic"
        /**
         * Starts true and shared across the process. lookupSubHandler and resolveHost both check
         * it.
         */
        private var globalEnabled = true
        private var region = ""
        private var instance: AllnetHttpDnsCore? = null
        private var listener: DnsResultListener? = null

        /**
         * With no instance, orZero receives null.
         */
        fun getEnabledValue(): Int {
            return NumberUtils.orZero(instance?.computeStatus())
        }

        /**
         * Uses double-checked locking. Once an instance exists, later calls return it and ignore
         * their region, appId, appSecret and executor. A null context returns null even when an
         * instance already exists. If the constructor throws on empty credentials, the exception
         * leaves this method and instance stays null.
         */
        fun getOrCreate(
            context: Context?,
            region: String,
            appId: String,
            appSecret: String,
            executor: ExecutorService
        ): AllnetHttpDnsCore? {
            if (context == null) {
                return null
            }
            if (instance == null) {
                synchronized(AllnetHttpDnsCore::class.java) {
                    if (instance == null) {
                        this.region = region
                        // The region is uppercased with the default locale, for example "in"
                        // becomes "IN".
                        val envVariant = DnsDatabase.EnvConfig(EnvType.RELEASE, region.uppercase(Locale.getDefault()))
                        // appId "test" selects verbose logging, and any other value logs warnings
                        // only.
                        val logger = if(appId == "test") Logger(LogLevel.LEVEL_VERBOSE) else Logger(LogLevel.LEVEL_WARNING)
                        val httpDnsDao = DnsDatabase.create(context)
                        val deviceResource =
                            DeviceResource(context, logger, context.getSharedPreferences(
                                "allnetHttpDnsInstance", Context.MODE_PRIVATE),
                                DeviceInfo(context, logger), executor)
                        val dnsConfig = AllnetDnsConfig(true, region, appId, appSecret)
                        instance = AllnetHttpDnsCore(envVariant, httpDnsDao, deviceResource, dnsConfig)
                    }
                }
            }
            return instance
        }

        fun lookup(host: String, url: String, queryType: Boolean): List<IpInfo>? {
            return instance?.resolveHost(host, url, queryType)
        }

        fun report(resultListener: DnsResultListener?, url: String, ip: String, result: DnsResult) {
            instance?.reportResult(resultListener, url, ip, result)
        }
    }
}
