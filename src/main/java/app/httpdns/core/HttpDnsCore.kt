package app.httpdns.core

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import app.common.iinterface.IDeviceInfo
import app.common.iinterface.IHttpDns
import app.common.iinterface.INetworkService
import app.httpdns.common.model.CacheType
import app.httpdns.common.util.TimeUtils
import app.httpdns.common.util.toNonNullString
import dns.allnet.AllnetDnsConfig
import dns.allnet.AllnetHttpDnsCore
import httpdns.gslb.GslbCommandHandler
import app.httpdns.core.dnunit.DnUnitController
import app.httpdns.core.dnunit.DnUnitInterceptor
import app.trace.TraceStore
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.DnsListManager
import com.heytap.httpdns.domainUnit.DomainUnitHelper
import com.heytap.httpdns.serverHost.HostFetcher
import com.heytap.httpdns.serverHost.ServerHostManager
import com.heytap.httpdns.whilteList.WhiteListInterceptor
import com.heytap.httpdns.whilteList.WhiteListManager
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.util.concurrent.ExecutorService

/**
 * HttpDns 核心，管理白名单、DNUnit 与 GSLB 相关的解析逻辑
 */
class HttpDnsCore(
    heyCenter: HeyCenter,
    private val envVar: DnsDatabase.EnvConfig,
    private val httpDnsConfig: DnsDatabase.HttpDnsConfig,
    private val allnetDnsConfig: AllnetDnsConfig,
    private val dnsDao: DnsDatabase,
    private val spConfig: SharedPreferences,
    private val statCollector: TraceStore?,
    private val ioExecutor: ExecutorService?
) : IHttpDns {

    /**
     * 设备信息
     */
    val dnsContext: DnsDatabase.DeviceResource

    /**
     * Server Host list管理
     */
    var serverHostManager: ServerHostManager? = null
        /**
         * Only this class can assign it, and init always does, so it is non-null after
         * construction even though the type is nullable.
         */
        private set

    /**
     * 域名白名单
     */
    val whiteListManager: WhiteListManager

    /**
     * 域名结果解析，如果域名开启了DNUnit，这里就是DNUnit解析
     */
    var dnUnitController: DnUnitController? = null
        /**
         * This stays null when enableDnUnit() is false at construction. Every method that goes
         * through it then falls back to null, false or a fresh AddressInfo rather than failing.
         */
        private set

    /**
     * 域名和DNUnit的映射关系
     */
    private var domainUnitHelper: DomainUnitHelper? = null

    /**
     * DNS列表管理
     */
    private var dnsListManager: DnsListManager? = null

    /**
     * This holds the Lazy wrapper rather than the handler itself. GslbCommandHandler(this) is
     * therefore built only when gslbHandler is first read.
     */
    private val gslbHandlerLazy: Lazy<GslbCommandHandler>
    val gslbHandler: GslbCommandHandler
        get() = gslbHandlerLazy.value

    // 初始化
    init {
        // The !! makes construction throw a NullPointerException when HeyCenter has no IDeviceInfo
        // component, because DeviceResource cannot be built without it.
        val deviceInfoProvider = heyCenter.getComponent(IDeviceInfo::class.java)!!
        val statDispatcher: HttpStatHelper? =
            heyCenter.getComponent(HttpStatHelper::class.java)
        // The injected ioExecutor is used when it is given, and HeyCenter's shared IO pool only
        // when it is null. The allnet core below makes the same choice.
        dnsContext = DnsDatabase.DeviceResource(
            heyCenter.getContext(), heyCenter.getLogger(),
            spConfig, deviceInfoProvider, ioExecutor ?: HeyCenter.getIOExcPool()
        )
        // Server Host list管理器
        serverHostManager =
            ServerHostManager(envVar, httpDnsConfig, dnsContext, dnsDao, statDispatcher)
        // Passing this local lazy as a constructor argument reads it, so the HostFetcher is
        // created when WhiteListManager is built. DnUnitController then receives that same
        // instance.
        val dnsServiceClient by lazy {
            HostFetcher(envVar, httpDnsConfig, dnsContext, statCollector)
        }
        // 域名白名单管理器
        whiteListManager = WhiteListManager(
            envVar,
            httpDnsConfig,
            dnsContext,
            dnsDao,
            dnsServiceClient,
            statDispatcher
        )
        // 在IO线程中先执行一次初始化
        dnsContext.ioExecutor.execute(InitTask(this))
        // 添加解析拦截器
        heyCenter.addLookupInterceptors(WhiteListInterceptor(whiteListManager, heyCenter.getLogger()))
        // 如果DNUnit功能开启，同时启用DNUnit拦截器
        if (httpDnsConfig.enableDnUnit()) {
            // DNUnit配置管理器
            val controller = DnUnitController(
                envVar, httpDnsConfig, dnsContext, dnsDao,
                dnsServiceClient, statDispatcher
            )
            // The DNUnit interceptor is added after the white-list interceptor, and it is told
            // whether allnet is enabled.
            heyCenter.addLookupInterceptors(
                DnUnitInterceptor(
                    controller, heyCenter.getLogger(),
                    allnetDnsConfig.isEnabled()
                )
            )
            // These three fields are assigned only inside this branch, so with DNUnit disabled
            // they stay null for the object's whole lifetime.
            dnUnitController = controller
            domainUnitHelper =
                DomainUnitHelper(httpDnsConfig, dnsContext, dnsDao, statDispatcher)
            dnsListManager =
                DnsListManager(httpDnsConfig, dnsContext, dnsDao)
        }
        // 初始化多网络环境
        if (allnetDnsConfig.isEnabled()) {
            // The allnet core is created only when the config enables it. reportAllnetResult and
            // getLookupType check the same flag before calling AllnetHttpDnsCore.
            AllnetHttpDnsCore.getOrCreate(
                dnsContext.context,
                allnetDnsConfig.region, allnetDnsConfig.appId,
                allnetDnsConfig.appSecret, ioExecutor ?: HeyCenter.getIOExcPool()
            )
        }
        // 添加请求头与响应头拦截器
        heyCenter.addRequestHeaderHandle(RequestHeaderHandleImpl(this))
        // Both header handlers receive this instance before gslbHandlerLazy is assigned. Nothing
        // they run during their own construction may read gslbHandler.
        heyCenter.addResponseHeaderInterceptors(
            ResponseHeaderInterceptorImpl(this)
        )
        // Assigned last so the GSLB handler is created only on first use of gslbHandler, from a
        // request or response header path, not during construction.
        gslbHandlerLazy = lazy { GslbCommandHandler(this) }
    }

    /**
     * 是否强制走本地DNS
     */
    private fun isForceLocalDns(host: String): Boolean {
        // The key is built per host: host "api.test" reads "gslb_force_local_dns_api.test". A
        // missing key gives false, so TAP-SET is sent by default.
        return dnsContext.spConfig.getBoolean("gslb_force_local_dns_$host", false)
    }

    // 各字段以 0x01 分隔后做 Base64 编码
    private fun buildRouteData(): String {
        val netType = dnsContext.deviceInfo.netType()
        val bizId = httpDnsConfig.bizId()
        val bizType = dnsContext.deviceInfo.bizType()
        val appVersion = dnsContext.deviceInfo.appVersion()
        val urlScheme = httpDnsConfig.urlScheme()
        val appId = httpDnsConfig.appId()
        val routeData = "1\u0001$netType\u0001$bizId\u0001$bizType\u0001$appVersion\u0001$urlScheme\u0001$appId"

        // NO_WRAP keeps the Base64 text on one line so it can be used as a header value.
        // toByteArray() encodes as UTF-8.
        return Base64.encodeToString(routeData.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Only the white-list entry for the host is evicted; DNUnit state is left as it is.
     */
    override fun evictHost(host: String) {
        whiteListManager.evict(host)
    }

    /**
     * Cached IPs for the host are matched against the carrier, the connected IP and the port.
     * Their success or failure state is updated, the changed entries are stored, and the result is
     * reported in the background.
     */
    override fun markIpResult(
        host: String,
        port: Int?,
        connIp: String,
        isSuccess: Boolean,
        errorMsg: String
    ) {
        // 只能对白名单域名执行相关操作
        if (!isWhiteListed(host)) {
            // Hosts outside the white list return here, before any state change, database write or
            // report.
            return
        }
        // 如果开启了DNUnit，这里就是DNUnit的结果
        val addressInfo = dnUnitController?.getAddressInfo(host) ?: AddressInfo(
            host, CacheType.TYPE_HTTP.value,
            dnsContext.deviceInfo.carrierName().toNonNullString()
        )
        // Carriers are matched by substring, so an entry whose carrier text contains the current
        // carrier name counts as a match.
        val carrierName = dnsContext.deviceInfo.carrierName()
        val dnUnitSet = dnUnitController?.getDnUnitSet(host).toNonNullString()
        // An entry matches only if one of its resolved addresses equals connIp; entries with a
        // null inetAddressList never match.
        addressInfo.ipList.filter {
            it.carrier.contains(carrierName) && it.inetAddressList?.map { inetAddress -> inetAddress.hostAddress }
                ?.contains(connIp) ?: false
        }.filter {
            // 匹配端口号
            if (port != null) port == it.port else true
        }.mapNotNull {
            // On success every matching entry becomes the latest IP, but only entries for which
            // markSuccess() returns true are kept for storage.
            if (isSuccess) {
                addressInfo.setLatelyIp(it)
                if (it.markSuccess()) {
                    dnsContext.logger.d("HttpDnsCore", "mark ip success:$it")
                    return@mapNotNull it
                }
            } else {
                // Every failing match is kept for storage, stamped with the current time and
                // errorMsg.
                it.markFailed(1, TimeUtils.currentTime(), errorMsg)
                dnsContext.logger.w("HttpDnsCore", "mark IP failed:$it")
                return@mapNotNull it
            }
            // Returning null drops the entry from the list handed to updateIpInfoList.
            null
        }.run {
            // This is called even when no entry matched, in which case it receives an empty list.
            dnsDao.updateIpInfoList(this)
        }
        // The report is queued for every white-listed host, whether or not any entry matched.
        dnsContext.ioExecutor.execute(ReportTask(this, isSuccess, addressInfo, dnUnitSet))
    }

    override fun reportAllnetResult(
        url: String,
        ip: String,
        cacheType: Int,
        isSuccess: Boolean,
        isHttpDns: Boolean,
        error: String
    ) {
        // Only results with cache type TYPE_HTTP_ALLNET are forwarded, and only while allnet is
        // enabled; all other calls do nothing.
        if (cacheType == CacheType.TYPE_HTTP_ALLNET.value) {
            val report = DnsResult()
            report.httpDns = isHttpDns
            report.success = isSuccess
            report.errorMessage = error
            if (allnetDnsConfig.isEnabled()) {
                AllnetHttpDnsCore.report(allnetDnsConfig.listener, url, ip, report)
            }
        }
    }

    fun applyGslbHeader(url: String, headerGet: (String) -> String?) {
        val gslbData = headerGet("TAP-GSLB")
        // A response without a TAP-GSLB header changes nothing. With the header, this may be the
        // first read that creates the GSLB handler.
        gslbData?.let { gslbHandler.onHeaderReceived(Uri.parse(url), it) }
    }

    override fun checkIpInUnit(
        host: String,
        dnUnitSet: String,
        did: Long,
        type: String,
        isBackupIp: Boolean
    ): Boolean {
        // Because && short-circuits, refreshDnUnit runs only after updateDnUnitSet returns true. A
        // null controller yields false.
        return dnUnitController?.updateDnUnitSet(host, dnUnitSet, did, type, isBackupIp) == true
                && dnUnitController?.refreshDnUnit(host, false, true, false) == true
    }

    override fun refreshHost(host: String, refreshSync: Boolean): Boolean {
        return dnUnitController?.let { controller ->
            if (refreshSync) {
                controller.refreshDnUnit(host, false, true, true)
            } else {
                dnsContext.ioExecutor.execute(RefreshTask(controller, this, refreshSync, host))
                // The asynchronous path queues a RefreshTask and returns false at once, so false
                // here does not mean the refresh failed.
                false
            }
        } ?: false
    }

    override fun executeOrPost(refreshSync: Boolean, wait: Boolean): Boolean {
        val task = ResetWhiteListTask(this, refreshSync)

        // When wait is true the reset runs on the caller's thread and its result is returned.
        // Otherwise it is queued and false is returned.
        return if (wait) {
            task.invoke()
        } else {
            dnsContext.ioExecutor.execute(RunTask(task))
            false
        }
    }

    /**
     * 对域名发起解析请求的时候，是按照什么类型返回的请求结果还是走 allnet 网络自行下载
     *
     * @param host
     */
    override fun getLookupType(host: String): Int {
        // With DNUnit off, every host gets 0. With DNUnit on, the checks run in order, so a
        // white-listed host gets 1 even if it is an IP literal.
        return if (httpDnsConfig.enableDnUnit()) {
            // If no INetworkService is registered, the IP check compares null to true, which is
            // false, and evaluation falls through to the allnet check.
            val urlParser = HeyCenter.getService(INetworkService::class.java)
            when {
                // 白名单域名
                isWhiteListed(host) -> 1
                // 如果是ip直接返回，不匹配路由
                urlParser?.verifyAsIpAddress(host) == true -> 0
                // 允许多网段，返回多网段
                allnetDnsConfig.isEnabled() -> AllnetHttpDnsCore.getEnabledValue()
                // 其他情况
                else -> 0
            }
        } else {
            0
        }
    }

    override fun checkHostFlag(host: String, shouldExist: Boolean): Boolean {
        // This passes shouldExist through to refreshDnUnit and returns false when DNUnit is
        // disabled.
        return dnUnitController?.let { controller ->
            controller.refreshDnUnit(host, false, shouldExist, false)
        } ?: false
    }

    fun getRouteHeaders(url: String): Map<String, String> {
        val host = Uri.parse(url).host
        // A URL without an authority, such as "abc", has a null host. It gets an empty map, so not
        // even Route-Data is sent.
        if (host.isNullOrEmpty()) {
            return emptyMap()
        }
        val results = mutableMapOf<String, String>()

        // 未强制走本地DNS时携带DNUnit信息
        if (!isForceLocalDns(host)) {
            // TAP-SET is always present, as an empty value, unless the host is forced to local
            // DNS. It is replaced only by a set that is non-null and differs from the default set.
            results["TAP-SET"] = ""
            val dnUnitSet = getDnUnitSet(host)
            if (dnUnitSet != null && dnUnitSet != DomainUnitHelper.defaultDnUnitSet()) {
                results["TAP-SET"] = dnUnitSet
            }
        }

        // gslb
        results.putAll(gslbHandler.buildHeaders(host))

        // Route-Data
        results["Route-Data"] = buildRouteData()

        // The GSLB headers are merged after TAP-SET, so a same-named key from buildHeaders would
        // replace it. Route-Data is written last and is always present for a parsed host.
        return results
    }

    override fun isWhiteListed(host: String): Boolean {
        return whiteListManager.inWhiteList(host)
    }

    /**
     * 根据host获取DNUnit set
     *
     * @param host
     */
    override fun getDnUnitSet(host: String): String? {
        // The result is null whenever DNUnit is disabled, which getRouteHeaders treats the same as
        // having no set.
        return dnUnitController?.getDnUnitSet(host)
    }

    fun clearWhiteList() {
        // Only the white list is cleared; DNUnit and GSLB state are left untouched.
        whiteListManager.clear()
    }

    /**
     * Fetches the white list from the server again, so the server's changes reach a running app;
     * the stored list stays when the server can't be reached.
     */
    fun tryUpdateConfig() {
        whiteListManager.refresh()
    }
}
