/*
 * Robolectric tests of HttpDnsCore against an HttpDnsServer that loads
 * stubs/httpdns/server/dns-data.txt on a free port. build makes a new HeyCenter and core for each
 * call, with the direct executor, so work the core posts is finished by the time the call returns.
 * The tests reach the core through the center's request headers, its response handling and its
 * lookups, and also call it directly. They cover route headers, TAP-GSLB commands and their
 * versions, the white list, DN unit sets, IP failure counts, lookup types and the allnet lookup
 * and report path.
 */
package app.httpdns.core

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Base64
import app.common.LogLevel
import app.common.Logger
import app.common.iinterface.IDeviceInfo
import app.common.iinterface.INetworkService
import app.common.impl.DeviceInfo
import app.httpdns.common.model.CacheType
import com.heytap.httpdns.serverHost.ServerHost
import com.heytap.nearx.tap.bo
import com.heytap.nearx.taphttp.core.HeyCenter
import dns.allnet.AllnetDnsConfig
import dns.allnet.AllnetHttpDnsCore
import httpdns.server.HttpDnsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Paths
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit

/** Runs posted work at once, so that each job's effect can be read right after it. */
val direct = object : AbstractExecutorService() {
    // The command runs on the caller's thread before execute returns.
    override fun execute(command: Runnable) = command.run()
    // Shutdown calls are ignored and the executor never reports itself as shut down or terminated,
    // so one instance serves every test.
    override fun shutdown() = Unit
    override fun shutdownNow() = emptyList<Runnable>()
    override fun isShutdown() = false
    override fun isTerminated() = false
    override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
}

/** Each job through HttpDnsCore as the initializer builds it, against the HttpDns server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HttpDnsCoreTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpDnsServer
    /**
     * Collects each (url, result) pair that the allnet config's report callback receives.
     */
    private val reports = mutableListOf<Pair<String, DnsResult>>()

    @Before
    fun setUp() {
        server = HttpDnsServer(Paths.get("stubs/httpdns/server/dns-data.txt"), 0)
        System.setProperty(ServerHost.ADDRESS_PROPERTY, server.address())
        // Clears the static instance field of AllnetHttpDnsCore, so no test starts with a
        // singleton left by an earlier one.
        AllnetHttpDnsCore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * allnet feeds the first argument of AllnetDnsConfig and dnUnit the third of HttpDnsConfig;
     * the database is always the one named httpdns with the suffix _test.
     */
    private fun build(allnet: Boolean = false, dnUnit: Boolean = true): Pair<HeyCenter, HttpDnsCore> {
        val logger = Logger(LogLevel.LEVEL_VERBOSE)
        val center = HeyCenter(app, logger)
        center.regComponent(IDeviceInfo::class.java, DeviceInfo(app, logger, "biz"))
        // addService is called on HeyCenter itself rather than on center, so it is repeated on
        // every build.
        HeyCenter.addService(INetworkService::class.java, bo())
        val core = HttpDnsCore(
            center, EnvConfig(EnvType.TEST, "cn"),
            DnsDatabase.HttpDnsConfig(true, "cn", dnUnit, "bizId", "https", "game-app"),
            AllnetDnsConfig(allnet, "cn", "game-app", "game-secret") { url, _, r -> reports.add(url to r) },
            DnsDatabase.create(app, logger, "httpdns", "_test"),
            app.getSharedPreferences("httpdns_test", Context.MODE_PRIVATE), null, direct
        )
        return center to core
    }

    private fun gslb(center: HeyCenter, host: String, value: String) =
        center.handleResponse("https://$host/a", mapOf("TAP-GSLB" to value))

    private fun headers(center: HeyCenter, host: String) = center.requestHeaders("https://$host/a")

    @Test
    fun routeHeaders() {
        val (center, core) = build()
        // With true the refresh happens in the call; pay.game.test gets set1 and api.game.test
        // none, which is sent as an empty TAP-SET.
        core.refreshHost("pay.game.test", true)
        core.refreshHost("api.game.test", true)
        val h = headers(center, "pay.game.test")
        assertEquals("set1", h["TAP-SET"])
        assertEquals("", headers(center, "api.game.test")["TAP-SET"])
        // With no GSLB command applied yet, TAP-GSLB reads 0,0.
        assertEquals("0,0", h["TAP-GSLB"])
        val info = DeviceInfo(app, Logger(LogLevel.LEVEL_ERROR), "biz")
        assertEquals(
            listOf("1", info.netType(), "bizId", "biz", info.appVersion(), "https", "game-app"),
            String(Base64.decode(h["Route-Data"], Base64.NO_WRAP)).split("\u0001")
        )
        // After command 2 at version 1, the host's headers no longer carry TAP-SET.
        gslb(center, "pay.game.test", "2,1")
        val forced = headers(center, "pay.game.test")
        assertFalse(forced.containsKey("TAP-SET"))
    }

    @Test
    fun gslbCommandsActAndStoreVersions() {
        val (center, core) = build()
        // The header value is command,version with any arguments after it, and commands are split
        // on ';'; command 1 sets the host's unit set, here to set1.
        gslb(center, "pay.game.test", "1,1")
        assertEquals("set1", core.getDnUnitSet("pay.game.test"))
        gslb(center, "pay.game.test", "4,2,set2,x,y;3,3;5,7")
        assertEquals("set2", core.getDnUnitSet("pay.game.test"))
        // After 4 at version 2, 3 at 3 and 5 at 7 the header reads 3,7, with the version of
        // command 3 first and that of command 5 second.
        assertEquals("3,7", headers(center, "pay.game.test")["TAP-GSLB"])
        assertEquals("127.0.0.3", center.lookup("pay.game.test")[0].hostAddress)
        gslb(center, "pay.game.test", "2,4")
        // Command 2 at version 4 makes requests carry LOCAL-DNS=1; command 6 at version 6 then
        // removes it and moves the first number to 6, while 7 stays.
        assertEquals("1", headers(center, "pay.game.test")["LOCAL-DNS"])
        gslb(center, "pay.game.test", "6,6")
        assertEquals("6,7", headers(center, "pay.game.test")["TAP-GSLB"])
        assertNull(headers(center, "pay.game.test")["LOCAL-DNS"])
    }

    @Test
    fun gslbRules() {
        val (center, core) = build()
        // Versions only move forward, and a command that is rejected leaves the header's numbers
        // unchanged.
        gslb(center, "pay.game.test", "4,5,set2,x,y")
        gslb(center, "pay.game.test", "1,4")
        assertEquals("older version ignored", "set2", core.getDnUnitSet("pay.game.test"))
        gslb(center, "pay.game.test", "4,6,set1")
        assertEquals("too few args", "5,0", headers(center, "pay.game.test")["TAP-GSLB"])
        // Command 2 at version 7 moves the first number to 7, and then a command 1 at version 8
        // has no effect.
        gslb(center, "pay.game.test", "2,7")
        gslb(center, "pay.game.test", "1,8")
        assertEquals("only 6 acts while local", "set2", core.getDnUnitSet("pay.game.test"))
        assertEquals("7,0", headers(center, "pay.game.test")["TAP-GSLB"])
        gslb(center, "ad.game.test", "2,1")
        assertEquals("off the white list", "0,0", headers(center, "ad.game.test")["TAP-GSLB"])
        // Command 6 at 10 is applied; with the server down, 1 at 11 and 5 at 12 both fail, so the
        // header stays at 10,0.
        gslb(center, "pay.game.test", "6,10")
        server.stop()
        gslb(center, "pay.game.test", "1,11")
        gslb(center, "pay.game.test", "5,12")
        assertEquals("failing steps", "10,0", headers(center, "pay.game.test")["TAP-GSLB"])
    }

    @Test
    fun whiteList() {
        val (_, core) = build()
        // The white list comes from the server; evictHost takes api off, and clearWhiteList makes
        // it listed again, which errorPaths shows fails while the server is down.
        assertTrue(core.isWhiteListed("api.game.test"))
        assertFalse(core.isWhiteListed("ad.game.test"))
        core.evictHost("api.game.test")
        assertFalse(core.isWhiteListed("api.game.test"))
        core.clearWhiteList()
        assertTrue(core.isWhiteListed("api.game.test"))
    }

    @Test
    fun dnUnits() {
        val (_, core) = build()
        // No unit set is known before a refresh.
        assertNull(core.getDnUnitSet("pay.game.test"))
        assertTrue(core.refreshHost("pay.game.test", true))
        assertEquals("set1", core.getDnUnitSet("pay.game.test"))
        // The first call with set2 returns true, and a repeat with the same set returns false.
        assertTrue(core.checkIpInUnit("pay.game.test", "set2", 0, "1", false))
        assertFalse("same set", core.checkIpInUnit("pay.game.test", "set2", 0, "1", false))
        // With false the refresh is posted and returns false, but the direct executor still runs
        // it, so the set is set1 afterwards.
        assertFalse("posted", core.refreshHost("pay.game.test", false))
        assertEquals("set1", core.getDnUnitSet("pay.game.test"))
        // With true, only the host whose set is known passes; with false, an unknown host passes
        // too.
        assertTrue(core.checkHostFlag("pay.game.test", true))
        assertFalse(core.checkHostFlag("no.game.test", true))
        assertTrue(core.checkHostFlag("no.game.test", false))
        assertTrue(core.executeOrPost(true, true))
        assertFalse(core.executeOrPost(false, false))
        assertTrue(DnsDatabase.create(app, Logger(LogLevel.LEVEL_ERROR), "httpdns", "_test").loadWhiteList().isEmpty())
    }

    @Test
    fun markIpResult() {
        val (_, core) = build()
        val db = DnsDatabase.create(app, Logger(LogLevel.LEVEL_ERROR), "httpdns", "_test")
        fun fails() = db.loadIpInfoMap(CacheType.TYPE_HTTP)["api.game.test"]!!.first { it.ip == "127.0.0.1" }.failCount
        core.refreshHost("api.game.test", true)
        // A failure on port 443 counts once, while failures on port 80 or for an IP that is not
        // stored leave the count at 1.
        core.markIpResult("api.game.test", 443, "127.0.0.1", false, "timeout")
        assertEquals(1, fails())
        core.markIpResult("api.game.test", 80, "127.0.0.1", false, "other port")
        core.markIpResult("api.game.test", 443, "127.0.0.9", false, "other ip")
        assertEquals(1, fails())
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // With a different carrier name, a success leaves the count at 1; with the name empty
        // again, a success with a null port resets it to 0.
        shadowOf(tm).setNetworkOperatorName("other")
        core.markIpResult("api.game.test", null, "127.0.0.1", true, "")
        assertEquals("other carrier", 1, fails())
        shadowOf(tm).setNetworkOperatorName("")
        core.markIpResult("api.game.test", null, "127.0.0.1", true, "")
        assertEquals(0, fails())
    }

    @Test
    fun lookupType() {
        val (_, core) = build(allnet = true)
        // A white-listed host gives 1, an IP literal gives 0, and a host off the list gets the
        // allnet enabled value, which is 1 while allnet is on.
        assertEquals(1, core.getLookupType("api.game.test"))
        assertEquals(0, core.getLookupType("127.0.0.1"))
        assertEquals(AllnetHttpDnsCore.getEnabledValue(), core.getLookupType("ad.game.test"))
        assertEquals(1, AllnetHttpDnsCore.getEnabledValue())
        // With DN units off even api gives 0, and without allnet ad gives 0.
        assertEquals(0, build(allnet = true, dnUnit = false).second.getLookupType("api.game.test"))
        assertEquals(0, build().second.getLookupType("ad.game.test"))
    }

    @Test
    fun lookupThroughInterceptors() {
        val (center, _) = build(allnet = true)
        assertEquals("127.0.0.2", center.lookup("pay.game.test")[0].hostAddress)
        assertTrue(center.lookup("ad.game.test").any { it.hostAddress == "127.0.0.1" })
        val (plain, _) = build()
        assertTrue(plain.lookup("localhost").any { it.isLoopbackAddress })
    }

    @Test
    fun allnetLookupAndReport() {
        val (_, core) = build(allnet = true)
        // A null first argument makes getOrCreate return null.
        assertNull(AllnetHttpDnsCore.getOrCreate(null, "cn", "x", "y", direct))
        // lookup gives a list for a named host with either flag, and null for an IP literal or an
        // empty host.
        assertTrue(AllnetHttpDnsCore.lookup("ad.game.test", "https://ad.game.test/a", false)!!.any { it.ip == "127.0.0.1" })
        assertTrue(AllnetHttpDnsCore.lookup("ad.game.test", "https://ad.game.test/a", true)!!.isNotEmpty())
        assertNull(AllnetHttpDnsCore.lookup("127.0.0.1", "https://127.0.0.1/a", false))
        assertNull(AllnetHttpDnsCore.lookup("", "https:///a", false))
        // Only the result whose type value is TYPE_HTTP_ALLNET reaches the report callback; the
        // TYPE_HTTP one does not.
        core.reportAllnetResult("https://ad.game.test/a", "127.0.0.1", CacheType.TYPE_HTTP_ALLNET.value, true, false, "")
        core.reportAllnetResult("https://ad.game.test/b", "127.0.0.1", CacheType.TYPE_HTTP.value, true, false, "")
        assertEquals(listOf("https://ad.game.test/a"), reports.map { it.first })
        assertTrue(reports[0].second.success)
    }

    @Test
    fun errorPaths() {
        val (_, core) = build(allnet = true)
        // These two hosts come back as empty lists rather than null, while with the server down a
        // lookup returns null.
        assertTrue(AllnetHttpDnsCore.lookup("zero.game.test", "https://zero.game.test", false)!!.isEmpty())
        assertTrue(AllnetHttpDnsCore.lookup("noret.game.test", "https://noret.game.test", false)!!.isEmpty())
        server.stop()
        assertNull(AllnetHttpDnsCore.lookup("other.game.test", "https://other.game.test", false))
        // Clearing the white list while the server is down leaves api unlisted.
        core.clearWhiteList()
        assertFalse(core.isWhiteListed("api.game.test"))
    }
}
