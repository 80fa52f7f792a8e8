package app.cloud.control

import android.content.Context
import app.common.LogLevel
import app.common.Logger
import app.common.iinterface.IRequestHandler
import app.update.check.CheckUpdateRequest
import app.update.check.ConfigLogic
import app.update.check.ConfigUpdateChecker
import app.update.check.LocalConfigStore
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import sdk.core.cloud.config.api.AreaHost
import sdk.core.cloud.config.api.ConfigStateListener
import sdk.core.cloud.config.download.DownloadState
import sdk.core.cloud.config.retry.RetryPolicy
import sdk.core.cloud.http.HttpClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

/**
 * The cloud config client of one product, built by [Builder]. It makes the product's
 * [LocalConfigStore] and [ConfigUpdateChecker], and is the checker's area host (the server address
 * in the system property [HOST_PROPERTY]), state listener, logic and retry policy.
 */
class CloudConfigCtrl private constructor(private val context: Context, private val builder: Builder) :
    AreaHost, ConfigStateListener, ConfigLogic, RetryPolicy {

    /** Names the config code of a config class. */
    fun interface ConfigParser {
        /**
         * Called once for each default config class when the controller is built, so a failure
         * here stops the build.
         */
        fun configCode(service: Class<*>): String
    }

    /** Gives the host's own settings object that stands for a config class, if it has one. */
    fun interface ConfigProvider {
        /**
         * Null when the host has no settings object for the class.
         */
        fun provide(service: Class<*>): Any?
    }

    /** Takes the stats of config downloads. */
    fun interface StatisticHandler {
        fun recordCustomEvent(context: Context, category: String, eventId: String, map: Map<String, String>)
    }

    val productId = builder.productId

    private val logger = Logger(builder.logLevel)

    /** The codes of the default config classes, the configs that [checkUpdate] asks for. */
    val configCodes = builder.configs.map { builder.configParser.configCode(it) }

    /**
     * The data class's toString names all three fields, for example "ApkBuildInfo(channelId=c,
     * builderNum=7, region=r)", so each build gets its own condition key. Enums compare by
     * declaration order, so the last argument is true only at LEVEL_VERBOSE or LEVEL_DEBUG.
     */
    val store = LocalConfigStore(
        context, builder.env, productId, "${context.applicationInfo.dataDir}${File.separator}CloudConfig",
        builder.buildInfo.toString(), logger, builder.logLevel <= LogLevel.LEVEL_DEBUG
    )

    /** The last failure code of each config code, since its last check began. */
    val errorCodes = ConcurrentHashMap<String, Int>()

    /** The times of the failed checks since the last whole success. */
    val failTimes = CopyOnWriteArrayList<Long>()

    /**
     * A client must be given to the builder before the first request, or this call throws. In a
     * map plus, the right side wins, so the handler's header replaces a caller's header of the
     * same name.
     */
    private val httpClient = HttpClient { url, headers, body ->
        builder.httpClient!!.request(url, headers + (builder.requestHandler?.requestHeaders(url) ?: emptyMap()), body)
    }

    /** Downloads are signed with the product id as the key. */
    private val checker = ConfigUpdateChecker(
        store, logger, this, httpClient, this, this, CheckUpdateRequest(httpClient), productId, this
    )

    init {
        // Only this build's condition set is kept, and the newest local copy of each config.
        store.clearOtherConditions()
        store.listConfigs().forEach { store.setConfigVersion(it.configId, it.version) }
    }

    /** Asks the server for newer versions of this product's configs, off the caller's thread. */
    fun checkUpdate(): Boolean = checker.requestUpdate(context, configCodes)

    /** The host's settings object for a config class, from the provider. */
    fun defaultConfig(service: Class<*>): Any? = builder.provider?.provide(service)

    /** With no address set, the check fails as a request that can't be made. */
    override fun getHost(): String = System.getProperty(HOST_PROPERTY, "")

    /**
     * Clears the earlier code so that errorCodes reflects only the check that is running.
     */
    override fun onConfigChecking(configCode: String) {
        errorCodes.remove(configCode)
    }

    override fun onConfigDownloading(configType: Int, configCode: String, version: Int) {
        logger.d(TAG, "downloading $configCode($configType) version $version")
    }

    override fun onConfigDeleted(configType: Int, configCode: String, version: Int, path: String) {
        logger.i(TAG, "deleted $configCode($configType) at $path")
    }

    override fun onConfigLoadFailed(configType: Int, configCode: String, errorCode: Int, error: Throwable) {
        // A later failure of the same config replaces the earlier code.
        errorCodes[configCode] = errorCode
        logger.w(TAG, "$configCode($configType) failed with $errorCode: ${error.message}")
    }

    override fun createDownloadState(item: ConfigItem) = DownloadState(item)

    override fun recordStat(context: Context, category: String, eventId: String, map: Map<String, String>) {
        // nextInt(100) is 0..99. A ratio of 0 never records, 100 or more always records, and 30
        // records about 30 of every 100 events.
        if (Random.nextInt(100) < builder.sampleRatio) {
            builder.statisticHandler?.recordCustomEvent(context, category, eventId, map)
        }
    }

    override fun onError(message: String, error: Throwable) {
        logger.e(TAG, "update check failed: $message")
    }

    override fun recordFailTime(time: String) {
        // The time must be a decimal number, or toLong throws NumberFormatException.
        failTimes.add(time.toLong())
    }

    /**
     * Clears all recorded failures, so the count of failures starts again.
     */
    override fun reset() = failTimes.clear()

    override fun getRetryLimit() = RETRY_LIMIT

    class Builder {
        internal var productId = ""
        internal var configParser: ConfigParser = DefaultConfigParser()
        internal var env = Env.RELEASE
        internal var logLevel = LogLevel.LEVEL_INFO
        internal var buildInfo = ApkBuildInfo("", "", "")
        internal var statisticHandler: StatisticHandler? = null
        /**
         * At 0 no stats are recorded until statisticHandler sets a ratio.
         */
        internal var sampleRatio = 0
        internal var httpClient: HttpClient? = null
        internal var requestHandler: IRequestHandler? = null
        internal var provider: ConfigProvider? = null
        /**
         * With no classes, configCodes is empty and checkUpdate asks for no config.
         */
        internal var configs = listOf<Class<*>>()

        fun productId(productId: String) = apply { this.productId = productId }

        fun configParser(parser: ConfigParser) = apply { configParser = parser }

        fun apiEnv(env: Env) = apply { this.env = env }

        fun logLevel(level: LogLevel) = apply { logLevel = level }

        fun buildInfo(info: ApkBuildInfo) = apply { buildInfo = info }

        /** Stats go to [handler] for [sampleRatio] percent of the downloads. */
        fun statisticHandler(handler: StatisticHandler, sampleRatio: Int) = apply {
            statisticHandler = handler
            this.sampleRatio = sampleRatio
        }

        fun httpClient(client: HttpClient) = apply { httpClient = client }

        /** Adds the handler's headers to each request to the server. */
        fun requestHandler(handler: IRequestHandler) = apply { requestHandler = handler }

        /** The config classes to keep up to date, and the provider of the host's settings for them. */
        fun defaultConfigs(provider: ConfigProvider, vararg configs: Class<*>) = apply {
            this.provider = provider
            this.configs = configs.toList()
        }

        /**
         * Config codes, the store and the init block all run here, on the caller's thread.
         */
        fun build(context: Context) = CloudConfigCtrl(context, this)
    }

    companion object {
        /**
         * Read on each getHost call, so a change takes effect on the next check.
         */
        const val HOST_PROPERTY = "cloudconfig.host"

        /** The header that tells a product's config version: "productId:version". */
        const val VERSION_HEADER = "Cloud-Config-Version"

        private const val TAG = "CloudConfig"
        private const val RETRY_LIMIT = 3L
    }
}
