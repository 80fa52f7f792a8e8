/*
 * Robolectric tests of HttpDnsInitializer.initialize against an HttpDnsServer loaded from
 * dns-data.txt and a CloudConfigServer serving stubs/server/cloudconfig. config gives every
 * HeyConfig the app context, the appId game-app and the direct pool, and each test then adds its
 * own options and inspects the center's components, the builder's interceptors and the request
 * headers. Cloud config checks run on TaskRunner's single thread, so awaitChecks drains them
 * before a test reads their results and again before the servers stop.
 */
package app.init

import android.content.Context
import app.cloud.control.CloudConfigCtrl
import app.common.LogLevel
import app.common.Logger
import app.common.iinterface.DefUserAgent
import app.common.iinterface.IHttpDns
import app.httpdns.core.DnsDatabase
import app.httpdns.core.HttpDnsCore
import app.httpdns.core.direct
import app.trace.TraceStore
import com.heytap.httpdns.serverHost.ServerHost
import com.heytap.ipswitcher.config.g
import com.heytap.nearx.okhttp.extension.AppTraceConfig
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.IPv6Config
import com.heytap.nearx.okhttp.trace.a
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.bx
import com.heytap.nearx.tap.el
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import dns.allnet.AllnetDnsConfig
import dns.allnet.AllnetHttpDnsCore
import httpdns.server.HttpDnsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.core.cloud.config.task.TaskRunner
import server.CloudConfigServer
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The initializer's jobs, as the host calls it, against both stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class HttpDnsInitializerTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var dnsServer: HttpDnsServer
    private lateinit var cloudServer: CloudConfigServer

    @Before
    fun start() {
        dnsServer = HttpDnsServer(Paths.get("stubs/httpdns/server/dns-data.txt"), 0)
        cloudServer = CloudConfigServer(File("stubs/server/cloudconfig"), 0)
        System.setProperty(ServerHost.ADDRESS_PROPERTY, dnsServer.address())
        System.setProperty(CloudConfigCtrl.HOST_PROPERTY, cloudServer.address())
        // Drops the AllnetHttpDnsCore singleton, so enabling allnet in one test does not carry
        // over to the next.
        AllnetHttpDnsCore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stop() {
        // Waits first, so no queued check is still running when the servers stop.
        awaitChecks()
        dnsServer.stop()
        cloudServer.stop()
    }

    private fun awaitChecks() {
        val done = CountDownLatch(1)
        // The latch task runs only after every task queued ahead of it on TaskRunner's one thread.
        TaskRunner.execute { done.countDown() }
        assertTrue(done.await(30, TimeUnit.SECONDS))
    }

    private fun config(block: HeyConfig.() -> Unit) = HeyConfig().apply {
        context = app
        appId = "game-app"
        // runs the pool's work at once, so that initialize has done all of it when it returns
        threadPool = direct
        block()
    }

    @Test
    fun initializeBuildsTheStack() {
        // a stale stored white list: tryUpdateConfig replaces it with the server's
        DnsDatabase.create(app, Logger(LogLevel.LEVEL_ERROR), "httpdns", "_game-app").saveWhiteList(listOf("old.game.test"))
        val builder = OkHttpClient.Builder()
        val other = Any()
        val store = object : TraceStore {
            override fun record(url: String, success: Boolean, costMs: Long) = Unit
        }
        val logger = Logger(LogLevel.LEVEL_ERROR)
        // Another object is placed between two interceptors of class a; afterwards one a is left
        // and the other object stays.
        builder.addInterceptor(a(logger, store)).addInterceptor(other).addInterceptor(a(logger, store))
        val center = HttpDnsInitializer.initialize(builder, config {
            httpDnsConfig = DnsDatabase.HttpDnsConfig(true, "cn", true, "bizId", "https", "game-app")
            statConfig = HttpStatConfig(true, 100)
            appTraceConfig = AppTraceConfig(true)
            enableQuic = true
        })!!
        // With httpDnsConfig set, the center's IHttpDns component is an HttpDnsCore.
        val core = center.getComponent(IHttpDns::class.java) as HttpDnsCore
        // The white list fetched from the server has replaced the stored old.game.test entry.
        assertTrue(core.isWhiteListed("api.game.test"))
        assertFalse(core.isWhiteListed("old.game.test"))
        assertEquals("127.0.0.1", center.lookup("api.game.test")[0].hostAddress)
        // With these options set, HttpStatHelper and el components exist, and the default user
        // agent equals what bx.a() returns.
        assertNotNull(center.getComponent(HttpStatHelper::class.java))
        assertEquals(1, builder.interceptors().count { it is a })
        assertTrue(builder.interceptors().contains(other))
        assertNotNull(center.getComponent(el::class.java))
        assertEquals(bx.a(), center.getComponent(DefUserAgent::class.java).value)
    }

    @Test
    fun initializeBranches() {
        // A null config yields null, and an empty HeyConfig throws IllegalArgumentException.
        assertNull(HttpDnsInitializer.initialize(OkHttpClient.Builder(), null))
        assertTrue(runCatching { HttpDnsInitializer.initialize(OkHttpClient.Builder(), HeyConfig()) }
            .exceptionOrNull() is IllegalArgumentException)

        val callback = HeyConfig.UnexpectedCallback { _, _ -> }
        val builder = OkHttpClient.Builder()
        val plain = HttpDnsInitializer.initialize(builder, config {
            defUserAgent = "game/1.0"
            unexpectedCallback = callback
        })!!
        // With only a user agent and a callback there is no DNS core, stat helper, el component or
        // interceptor, and both given values are registered as they are.
        assertNull(plain.getComponent(IHttpDns::class.java))
        assertNull(plain.getComponent(HttpStatHelper::class.java))
        assertNull(plain.getComponent(el::class.java))
        assertTrue(builder.interceptors().isEmpty())
        assertEquals("game/1.0", plain.getComponent(DefUserAgent::class.java).value)
        assertSame(callback, plain.getComponent(HeyConfig.UnexpectedCallback::class.java))

        val allnetOnly = HttpDnsInitializer.initialize(OkHttpClient.Builder(), config {
            extDnsConf = AllnetDnsConfig(true, "cn", "game-app", "game-secret")
        })!!
        // extDnsConf alone still creates an IHttpDns component and sets the allnet enabled value
        // to 1.
        assertNotNull(allnetOnly.getComponent(IHttpDns::class.java))
        assertEquals(1, AllnetHttpDnsCore.getEnabledValue())
    }

    @Test
    fun cloudClientThroughEachProvider() {
        val codes = listOf("ipv6_switcher", "app_trace", "net_config_z", "net_config_p")
        // Tries all four combinations of the IPv6 and trace flags.
        for ((ipv6, trace) in listOf(true to true, true to false, false to true, false to false)) {
            val ipv6Config = IPv6Config(ipv6)
            val center = HttpDnsInitializer.initialize(OkHttpClient.Builder(), config {
                cloudProductId = "cloud_demo"
                iPv6Config = ipv6Config
                appTraceConfig = AppTraceConfig(trace)
            })!!
            val ctrl = center.getComponent(CloudConfigCtrl::class.java)
            // The last two codes are always present, ipv6_switcher only with IPv6 on and app_trace
            // only with tracing on; for true,false that gives ipv6_switcher, net_config_z,
            // net_config_p.
            assertEquals(codes.filterIndexed { i, _ -> i > 1 || (i == 0 && ipv6) || (i == 1 && trace) }, ctrl.configCodes)
            // The default config for class g is the same IPv6Config that was passed in, or null
            // when IPv6 is off.
            assertEquals(if (ipv6) ipv6Config else null, ctrl.defaultConfig(g::class.java))
            // Drains this round's check before the next center is built.
            awaitChecks()
        }
    }

    @Test
    fun cloudHeaderHooksOnlyWithProductId() {
        val center = HttpDnsInitializer.initialize(OkHttpClient.Builder(), config { cloudProductId = "cloud_demo" })!!
        awaitChecks()
        val ctrl = center.getComponent(CloudConfigCtrl::class.java)
        // After the first check the stored product version is 3, and requests carry cloud_demo:3
        // in VERSION_HEADER.
        assertEquals(3, ctrl.store.getProductVersion())
        assertEquals("cloud_demo:3", center.requestHeaders("https://api.game.test/")[CloudConfigCtrl.VERSION_HEADER])
        assertTrue(ctrl.errorCodes.isEmpty())
        // A version header for another product leaves the error codes empty, while cloud_demo at 4
        // starts a check in which every code reports -5.
        center.handleResponse("https://api.game.test/", mapOf(CloudConfigCtrl.VERSION_HEADER to "other:9"))
        awaitChecks()
        assertTrue(ctrl.errorCodes.isEmpty())
        center.handleResponse("https://api.game.test/", mapOf(CloudConfigCtrl.VERSION_HEADER to "cloud_demo:4"))
        awaitChecks()
        assertEquals(ctrl.configCodes.associateWith { -5 }, ctrl.errorCodes)

        // A blank product id builds no controller and adds no request headers.
        val blank = HttpDnsInitializer.initialize(OkHttpClient.Builder(), config { cloudProductId = " " })!!
        assertNull(blank.getComponent(CloudConfigCtrl::class.java))
        assertTrue(blank.requestHeaders("https://api.game.test/").isEmpty())
    }
}
