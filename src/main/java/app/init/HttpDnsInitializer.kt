/*
 * Builds and wires the networking center from a config object. initialize creates a HeyCenter with
 * a logger, registers shared services and components, and returns the center; it returns null when
 * no config is given. Along the way it opens the DNS database and preferences keyed by the app id,
 * installs a single trace interceptor on the caller's OkHttp builder when tracing is on, and
 * creates the HTTP DNS core only when a DNS config is enabled. The DNS config update and
 * HeyCenterInitTask run in the background on the configured thread pool or the center's IO pool.
 * createCloudClient separately builds a cloud config controller for a product id and hooks its
 * header handlers into the center, using createRequestBuilder for the shared builder settings.
 */
package app.init

import android.content.Context
import app.cloud.control.ApkBuildInfo
import app.cloud.control.CloudConfigCtrl
import app.cloud.control.DefaultConfigParser
import app.cloud.control.Env
import app.common.LogLevel
import app.common.Logger
import app.common.iinterface.IApkInfo
import app.common.iinterface.IDeviceInfo
import app.common.iinterface.IHttpDns
import app.common.iinterface.INetworkService
import app.common.iinterface.IRequestHandler
import app.common.iinterface.setDefUserAgent
import app.common.iinterface.setUnexpectedCallback
import app.common.impl.ApkInfo
import app.common.impl.DeviceInfo
import app.common.impl.StorageConfig
import app.httpdns.common.util.toNonNullString
import app.httpdns.core.DnsDatabase
import app.httpdns.core.EnvConfig
import app.httpdns.core.EnvType
import app.httpdns.core.HttpDnsCore
import app.httpdns.core.isTestEnv
import app.monitor.AlarmCenter
import app.trace.TraceDao
import app.trace.TraceStore
import app.trace.TraceStoreImpl
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.bo
import com.heytap.nearx.tap.bx
import com.heytap.nearx.tap.el
import com.heytap.nearx.tap.z
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

object HttpDnsInitializer {

    private const val HTTP_DNS_TAG = "Httpdns"

    /**
     * Fixed names returned by getGslb and getRetryUrl; nothing in this object reassigns either
     * one.
     */
    private var gslb = "GSLB"

    private var retryUrl = "RetryUrl"

    /**
     * Gathers the settings that every cloud client shares: product id, default parser,
     * environment, log level, build info, a statistics handler with its sample ratio, an HTTP
     * client backed by the center, and a request handler. The environment maps to only two values:
     * any test env type becomes Env.TEST and every other type becomes Env.RELEASE. The request
     * handler wraps the IRequestHandler taken from HeyCenter's service registry, so initialize
     * must have registered that service before this runs.
     */
    private fun createRequestBuilder(
        cloudProductId: String,
        cloudRegion: String,
        apiEnv: EnvType,
        channelId: String,
        builderNum: String,
        logLevel: LogLevel,
        heyCenter: HeyCenter,
        httpStatConfig: HttpStatConfig
    ): CloudConfigCtrl.Builder {
        val cloudParamInterceptor = HeyCenter.getService(IRequestHandler::class.java) as IRequestHandler
        val requestHandler = CloudRequestHandler(cloudParamInterceptor)
        return CloudConfigCtrl.Builder().productId(cloudProductId)
            .configParser(DefaultConfigParser())
            .apiEnv(if (apiEnv.isTestEnv()) Env.TEST else Env.RELEASE)
            .logLevel(logLevel)
            .buildInfo(ApkBuildInfo(channelId, builderNum, cloudRegion))
            .statisticHandler(HttpStatHandler(httpStatConfig), httpStatConfig.sampleRatio)
            .httpClient(CloudHttpClient(heyCenter))
            .requestHandler(requestHandler)
    }

    /**
     * Returns null when the product id is blank, and in that case builds nothing and adds no
     * header hooks. Otherwise it chooses the default config set from two flags, IPv6 switching and
     * tracing. With both on, the combined provider gets both extra config classes. With one on,
     * only that flag's class is added. With neither on, the plain default provider is used. The
     * two common classes are passed in every branch.
     */
    internal fun createCloudClient(
        heyCenter: HeyCenter,
        heyConfig: HeyConfig
    ): CloudConfigCtrl? {
        val ipv6Config = heyConfig.iPv6Config
        val appTraceConfig = heyConfig.appTraceConfig
        val httpStatConfig = heyConfig.statConfig
        val env = heyConfig.apiEnv
        val cloudProductId = heyConfig.cloudProductId
        val cloudRegion = heyConfig.cloudRegion
        val logLevel = heyConfig.logLevel
        val channelId = heyConfig.channelId
        val builderNum = heyConfig.builderNum
        val context = heyCenter.context
        val cloudClient = if (cloudProductId.isNotBlank()) {
            val httpDnsClientBuilder =
                createRequestBuilder(
                    cloudProductId,
                    cloudRegion,
                    env,
                    channelId,
                    builderNum,
                    logLevel,
                    heyCenter,
                    httpStatConfig
                )
            // The branch that needs both flags must come first, because each single-flag branch
            // would also match when both flags are set.
            when {
                ipv6Config.useIpv6Switcher && appTraceConfig.isEnabled() -> {
                    httpDnsClientBuilder.defaultConfigs(
                        Ipv6TraceConfigProvider(
                            ipv6Config, appTraceConfig
                        ),
                        com.heytap.ipswitcher.config.g::class.java,
                        com.heytap.nearx.okhttp.trace.b::class.java,
                        z::class.java,
                        com.heytap.nearx.tap.p::class.java
                    )
                }
                ipv6Config.useIpv6Switcher -> {
                    httpDnsClientBuilder.defaultConfigs(
                        Ipv6ConfigProvider(ipv6Config),
                        com.heytap.ipswitcher.config.g::class.java,
                        z::class.java,
                        com.heytap.nearx.tap.p::class.java
                    )
                }
                appTraceConfig.isEnabled() -> {
                    httpDnsClientBuilder.defaultConfigs(
                        TraceConfigProvider(appTraceConfig),
                        com.heytap.nearx.okhttp.trace.b::class.java,
                        z::class.java,
                        com.heytap.nearx.tap.p::class.java
                    )
                }
                else -> {
                    httpDnsClientBuilder.defaultConfigs(
                        DefaultConfigProvider(),
                        z::class.java,
                        com.heytap.nearx.tap.p::class.java
                    )
                }
            }
            // The controller is built with the center's context, which was read from heyCenter
            // above.
            httpDnsClientBuilder.build(context)
        } else {
            null
        }
        // Both header hooks share the same controller, and the same client is returned whether or
        // not hooks were added.
        cloudClient?.also {
            heyCenter.addResponseHeaderInterceptors(ResponseHeaderInterceptor(it, heyCenter, cloudProductId))
            heyCenter.addRequestHeaderHandle(RequestHeaderHandler(it))
        }
        return cloudClient
    }

    /**
     * 初始化HeyCenter并注册各项服务
     *
     * @param builder 传入的OkHttpClient.Builder 传入进行统一处理
     * @param heyConfig 配置参数
     * @return 初始化后的HeyCenter，heyConfig为空时返回null
     */
    fun initialize(
        builder: OkHttpClient.Builder,
        heyConfig: HeyConfig?
    ): HeyCenter? {
        if (null == heyConfig) return null

        // This check runs before anything is registered, so a missing context fails without
        // leaving partial setup behind.
        if (null == heyConfig.context) {
            throw IllegalArgumentException("ensure you have set correct application Context !!")
        }

        val logger = Logger(heyConfig.logLevel)
        if (null != heyConfig.logHook) logger.setLogHook(heyConfig.logHook!!)

        val heyCenter = HeyCenter(heyConfig.context, logger)

        logger.d("HeyTap init", "config is $heyConfig")

        // addService
        HeyCenter.addService(INetworkService::class.java, bo())

        HeyCenter.addService(IRequestHandler::class.java, com.heytap.nearx.tap.q())
        HeyCenter.addService(
            IApkInfo::class.java,
            ApkInfo(heyConfig.context, logger)
        )

        // A missing id becomes a non-null string before it is passed to DeviceInfo.
        val mappingToken = heyConfig.heyTapId.toNonNullString()
        heyCenter.regComponent(
            IDeviceInfo::class.java,
            DeviceInfo(
                heyConfig.context,
                logger, mappingToken
            )
        )

        // For example, appId "news" gives the suffix "_news", while an empty appId adds no
        // separator.
        val dbFileSuffix = heyConfig.appId.let {
            if (it.isEmpty()) {
                heyConfig.appId
            } else {
                "_" + heyConfig.appId
            }
        }

        // The preferences name and the database name both come from this StorageConfig, so the
        // same app id leads back to the same storage.
        val commonSp = StorageConfig(heyConfig.context, logger, heyConfig.appId)

        val spConfig = heyConfig.context.getSharedPreferences(commonSp.spName(), Context.MODE_PRIVATE)

        val taphttpDatabase = DnsDatabase.create(
            heyConfig.context,
            heyCenter.logger,
            commonSp.dbName(),
            dbFileSuffix
        )

        val httpStat = heyConfig.statConfig

        // The stats helper is registered only when enabled, and it shares spConfig with the DNS
        // core.
        if (httpStat.enable) {
            heyCenter.regComponent(
                HttpStatHelper::class.java,
                HttpStatHelper(
                    heyCenter,
                    httpStat, spConfig
                )
            )
        }

        // A caller-supplied pool takes priority. Whichever pool is chosen runs both background
        // tasks queued below.
        val threadPool = heyConfig.threadPool ?: HeyCenter.getIOExcPool()

        val ipv6Config = heyConfig.iPv6Config
        val alarmCenter = AlarmCenter.getInstance()

        // The alarm center is attached only when IPv6 switching is on, but it is passed to
        // HeyCenterInitTask in every case.
        if (ipv6Config.useIpv6Switcher) {
            alarmCenter.attach(heyCenter)
        }

        // This stays null unless tracing is enabled, and HttpDnsCore receives it either way.
        var traceStore: TraceStore? = null
        if (heyConfig.appTraceConfig.isEnabled()) {
            val suffixProductId = heyConfig.cloudProductId

            val hawkEye =
                com.heytap.nearx.tap.a.b.a(
                    suffixProductId,
                    logger
                )
            // The object created for the product id is cast to TraceDao to back the store.
            traceStore = TraceStoreImpl(hawkEye as TraceDao)

            // drop trace interceptors added before, so only one stays installed
            builder.interceptors().iterator().apply {
                // Entries are removed through the iterator itself, so the list can change while it
                // is being scanned without a ConcurrentModificationException.
                while (hasNext()) {
                    val interceptor = next()
                    if (interceptor is com.heytap.nearx.okhttp.trace.a) {
                        remove()
                    }
                }
            }

            // traceStore was set a few lines above within this same branch, which is why it is
            // non-null at this point.
            builder.addInterceptor(
                com.heytap.nearx.okhttp.trace.a(
                    logger,
                    traceStore!!
                )
            )
        }

        val httpDnsConfig = heyConfig.httpDnsConfig
        // The core is created when either the HTTP DNS config or the external DNS config is
        // enabled. If both are off, no IHttpDns component is registered.
        if (httpDnsConfig.isEnabled() || heyConfig.extDnsConf.isEnabled()) {
            val envConfig = EnvConfig(
                heyConfig.apiEnv,
                httpDnsConfig.region()
            )

            val dnsCore = HttpDnsCore(
                heyCenter,
                envConfig, httpDnsConfig,
                heyConfig.extDnsConf,
                taphttpDatabase,
                spConfig, traceStore,
                threadPool
            )


            // The config update is queued rather than run inline, so initialize does not wait for
            // it. The core is registered right after, possibly before the update has finished.
            threadPool.execute(dnsCore::tryUpdateConfig)

            heyCenter.regComponent(IHttpDns::class.java, dnsCore)
        }

        val enableQuic = heyConfig.enableQuic

        if (enableQuic) {
            // Catching Throwable also covers errors raised while the component class is created.
            // The failure is only logged, and initialize continues without the component.
            try {
                heyCenter.regComponent(el::class.java, el())
            } catch (e: Throwable) {
                logger.e(
                    "HeyTap init",
                    e.message.toNonNullString()
                )
            }
        }

        // This task is queued only after every registration above, so the components are already
        // in place when it starts.
        threadPool.execute(HeyCenterInitTask(heyConfig, heyCenter, alarmCenter, logger))

        // isNullOrEmpty treats a null and an empty user agent the same way, and both fall back to
        // bx.a().
        val userAgent = if (heyConfig.defUserAgent.isNullOrEmpty()) {
            bx.a()
        } else {
            heyConfig.defUserAgent
        }
        heyCenter.setDefUserAgent(userAgent!!)

        // The callback is set only when the config provides one; otherwise the center keeps
        // whatever it has.
        heyConfig.unexpectedCallback?.let { heyCenter.setUnexpectedCallback(it) }

        return heyCenter
    }


    fun getRetryUrl() = retryUrl

    fun getGslb() = gslb

}
