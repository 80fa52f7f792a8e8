package app.init

import app.cloud.control.CloudConfigCtrl
import com.heytap.ipswitcher.config.g
import com.heytap.nearx.okhttp.extension.AppTraceConfig
import com.heytap.nearx.okhttp.extension.IPv6Config

/** No host settings stand for any config class. */
class DefaultConfigProvider : CloudConfigCtrl.ConfigProvider {
    /**
     * Always null.
     */
    override fun provide(service: Class<*>): Any? = null
}

/** The host's IPv6 settings stand for the IP switcher config. */
class Ipv6ConfigProvider(private val ipv6Config: IPv6Config) : CloudConfigCtrl.ConfigProvider {
    /**
     * Matches only g's class itself, not a subclass.
     */
    override fun provide(service: Class<*>): Any? = ipv6Config.takeIf { service == g::class.java }
}

/** The host's trace settings stand for the trace config. */
class TraceConfigProvider(private val traceConfig: AppTraceConfig) : CloudConfigCtrl.ConfigProvider {
    /**
     * Matches only b's class itself, not a subclass.
     */
    override fun provide(service: Class<*>): Any? =
        traceConfig.takeIf { service == com.heytap.nearx.okhttp.trace.b::class.java }
}

/** Both the IPv6 and the trace settings. */
class Ipv6TraceConfigProvider(ipv6Config: IPv6Config, traceConfig: AppTraceConfig) : CloudConfigCtrl.ConfigProvider {
    private val ipv6 = Ipv6ConfigProvider(ipv6Config)
    private val trace = TraceConfigProvider(traceConfig)

    /**
     * IPv6 is asked first; the trace provider is asked only when it gives null.
     */
    override fun provide(service: Class<*>): Any? = ipv6.provide(service) ?: trace.provide(service)
}
