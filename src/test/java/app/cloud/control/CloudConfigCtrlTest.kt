/*
 * Robolectric tests that drive CloudConfigCtrl against a CloudConfigServer, which reads each
 * product's files from a temp directory. serve lays out one product's files, ctrl builds a
 * controller for a product and channel, and check calls checkUpdate and then waits for the queued
 * work. Each test reads the outcome from the controller's store, its errorCodes map and its
 * failTimes. The expected codes are -5 when a version is already present, -2 for a negative or
 * unknown version, -3 for version 0, -8 when a code is disabled, -12 when an item waits for Wi-Fi,
 * -4 for a failed download, -101 when nothing comes back and -11 when an item is missing.
 */
package app.cloud.control

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.common.LogLevel
import app.common.Logger
import app.init.CloudHttpClient
import app.init.CloudRequestHandler
import app.init.DefaultConfigProvider
import app.init.HttpStatHandler
import app.update.check.LocalConfigStore
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import sdk.core.cloud.config.task.TaskRunner
import server.CloudConfigServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CloudConfigCtrlTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val heyCenter = HeyCenter(context, Logger(LogLevel.LEVEL_DEBUG))
    /**
     * JUnit creates a new instance for each test, so every test gets its own fresh temp root.
     */
    private val root = Files.createTempDirectory("cloud").toFile()
    private lateinit var server: CloudConfigServer

    @Before
    fun start() {
        // Port 0 lets the server pick a free port, and its address goes into the controller's host
        // property.
        server = CloudConfigServer(root, 0)
        System.setProperty(CloudConfigCtrl.HOST_PROPERTY, server.address())
    }

    @After
    fun stop() = server.stop()

    /** The codes of the four config classes: ipv6_switcher, app_trace, net_config_z, net_config_p. */
    private fun ctrl(product: String = "p1", channel: String = "c1") = CloudConfigCtrl.Builder().productId(product)
        .configParser(DefaultConfigParser())
        .apiEnv(Env.TEST)
        .logLevel(LogLevel.LEVEL_DEBUG)
        .buildInfo(ApkBuildInfo(channel, "100", "CN"))
        .statisticHandler(HttpStatHandler(HttpStatConfig(true, 100)), 100)
        .httpClient(CloudHttpClient(heyCenter))
        .requestHandler(CloudRequestHandler { mapOf("X-App" to "test") })
        .defaultConfigs(
            DefaultConfigProvider(), com.heytap.ipswitcher.config.g::class.java,
            com.heytap.nearx.okhttp.trace.b::class.java, com.heytap.nearx.tap.z::class.java,
            com.heytap.nearx.tap.p::class.java
        ).build(context)

    /** Lays out the server's files of a product: name to content, a directory for a list. */
    private fun serve(product: String, vararg files: Pair<String, Any>) {
        val dir = File(root, product)
        // Deleting the directory first lets a test serve a product again without keeping files
        // from the earlier layout.
        dir.deleteRecursively()
        dir.mkdirs()
        // A List value becomes a directory holding one file per element, each named after the
        // element and holding its text; any other value is written as a single file in its string
        // form.
        files.forEach { (name, content) ->
            if (content is List<*>) File(dir, name).apply { mkdirs() }.let { d -> content.forEach { File(d, "$it").writeText("$it") } }
            else File(dir, name).writeText("$content")
        }
    }

    private fun check(ctrl: CloudConfigCtrl) {
        // The test requires checkUpdate to return true before it waits.
        assertTrue(ctrl.checkUpdate())
        await()
    }

    private fun await() {
        val done = CountDownLatch(1)
        // TaskRunner runs tasks on one thread in order, so this latch task runs only after every
        // task queued before it, including the check.
        TaskRunner.execute { done.countDown() }
        assertTrue(done.await(30, TimeUnit.SECONDS))
    }

    /**
     * Names read code@type@version, as the asserts match them with buildConfigPath(code, version,
     * type); for example, ipv6_switcher@1@4 is stored at version 4 as type 1.
     */
    private val all = arrayOf(
        "ipv6_switcher@1@4" to "a=1\nb=2", "app_trace@2@3" to "trace", "net_config_z@3@2" to listOf("x.so", "y.so"),
        "net_config_p@2@5" to "p"
    )

    @Test
    fun updateCheckStoresEachTypeAndMovesVersionsOn() {
        serve("p1", *all)
        val ctrl = ctrl()
        check(ctrl)
        val store = ctrl.store
        // Type 1 is stored as a SQLite database whose config table holds one key/value row per
        // line of the served text, so a=1 sorts first.
        SQLiteDatabase.openDatabase(store.buildConfigPath("ipv6_switcher", 4, 1), null, 0).use { db ->
            db.rawQuery("SELECT key, value FROM config ORDER BY key", null).use {
                assertEquals(2, it.count)
                it.moveToFirst()
                assertEquals("a" to "1", it.getString(0) to it.getString(1))
            }
        }
        // Type 2 is kept as a plain file with the served content, and type 3 as a directory of the
        // listed files.
        assertEquals("trace", File(store.buildConfigPath("app_trace", 3, 2)).readText())
        assertEquals(setOf("x.so", "y.so"), File(store.buildConfigPath("net_config_z", 2, 3)).list()!!.toSet())
        // configCodes follows the order of the classes given to defaultConfigs, so the versions
        // read 4, 3, 2, 5.
        assertEquals(listOf(4, 3, 2, 5), ctrl.configCodes.map { store.getConfigVersion(it) })
        assertEquals(5, store.getProductVersion())
        // The check time is kept in a lazily created SharedPreferences, which is reached by
        // reflection through the Kotlin delegate field prefs$delegate.
        val prefs = LocalConfigStore::class.java.getDeclaredField("prefs\$delegate").apply { isAccessible = true }
        assertTrue(((prefs.get(store) as Lazy<*>).value as SharedPreferences).getLong("CheckTime", 0) > 0)
        // A fully successful round leaves the network fail state at -1 and no error codes.
        assertEquals(-1, store.getNetworkFailState())
        assertTrue(ctrl.errorCodes.isEmpty())

        // the same versions again are reported as present, and nothing moves
        check(ctrl)
        assertEquals(ctrl.configCodes.associateWith { -5 }, ctrl.errorCodes)
    }

    @Test
    fun serverVersionsBelowOneDeleteOrReport() {
        serve("p1", *all)
        val ctrl = ctrl()
        check(ctrl)
        val traceFile = File(ctrl.store.buildConfigPath("app_trace", 3, 2))
        // Each code now takes a different path: -2 is reported as is, -1 deletes the stored copy,
        // 0 gives -3, and net_config_p stays at 5.
        serve("p1", "ipv6_switcher@1@-2" to "", "app_trace@2@-1" to "", "net_config_z@3@0" to "", "net_config_p@2@5" to "p")
        check(ctrl)
        // Version -1 removes the file and sets the stored version back to 0 without an error code.
        assertFalse(traceFile.exists())
        assertEquals(0, ctrl.store.getConfigVersion("app_trace"))
        assertEquals(mapOf("ipv6_switcher" to -2, "net_config_z" to -3, "net_config_p" to -5), ctrl.errorCodes)
        // with no local copy left, -1 is reported as disabled
        check(ctrl)
        assertEquals(-8, ctrl.errorCodes["app_trace"])
    }

    @Test
    fun unknownProductIsIllegal() {
        // No directory exists for this product, and every code reports -2; an empty product
        // directory gives -101 instead.
        val ctrl = ctrl("unknown")
        check(ctrl)
        assertEquals(ctrl.configCodes.associateWith { -2 }, ctrl.errorCodes)
    }

    @Test
    fun wifiOnlyItemWaitsOffWifiAndFailedDownloadKeepsProductVersion() {
        // Makes the active network a connected mobile one rather than Wi-Fi.
        @Suppress("DEPRECATION")
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        // Next to app_trace's version 3 entry there is a version 4 entry marked wifi; only
        // app_trace then reports -12.
        serve("p1", *all, "app_trace@2@4@wifi" to "t")
        val ctrl = ctrl()
        check(ctrl)
        assertEquals(mapOf("app_trace" to -12), ctrl.errorCodes)
        // One held-back item keeps the product version at 0 and sets the network fail state to 1,
        // but records no fail time.
        assertEquals(0, ctrl.store.getProductVersion())
        assertEquals(1, ctrl.store.getNetworkFailState())
        assertTrue(ctrl.failTimes.isEmpty())

        // a download that fails (the server lists a file it cannot read) counts as a failure, and
        // the last round's want of Wi-Fi is not carried over
        serve("p1", *all)
        Files.createSymbolicLink(File(root, "p1/net_config_p@2@6").toPath(), File(root, "gone").toPath())
        // The check runs on the same controller, so next is only another name for ctrl.
        val next = ctrl.also { check(it) }
        assertEquals(-4, next.errorCodes["net_config_p"])
        // The failed version 6 leaves version 5 in place and the product version at 0, drops the
        // fail state to 0 and adds one fail time.
        assertEquals(5, next.store.getConfigVersion("net_config_p"))
        assertEquals(0, next.store.getProductVersion())
        assertEquals(0, next.store.getNetworkFailState())
        assertEquals(1, next.failTimes.size)
    }

    @Test
    fun failedEmptyOrIncompleteAnswers() {
        val ctrl = ctrl()
        // a server that can't be reached
        System.setProperty(CloudConfigCtrl.HOST_PROPERTY, CloudConfigServer(root, 0).apply { stop() }.address())
        check(ctrl)
        assertEquals(ctrl.configCodes.associateWith { -101 }, ctrl.errorCodes)
        System.setProperty(CloudConfigCtrl.HOST_PROPERTY, server.address())
        // An empty product directory also gives -101 for every code, and each of the two failed
        // rounds records one fail time.
        serve("p1")
        check(ctrl)
        assertEquals(ctrl.configCodes.associateWith { -101 }, ctrl.errorCodes)
        assertEquals(2, ctrl.failTimes.size)

        // Only app_trace is listed, so the missing codes get -11, and the test expects app_trace
        // itself to stay unstored at version 0.
        serve("p1", "app_trace@2@3" to "trace")
        check(ctrl)
        assertEquals(-11, ctrl.errorCodes["ipv6_switcher"])
        assertEquals(0, ctrl.store.getConfigVersion("app_trace"))
    }

    @Test
    fun startKeepsNewestCopyAndOnlyThisConditionSet() {
        serve("p1", *all)
        serve("p2", *all)
        // The p2 controller and the channel c0 controller for p1 fill their own stores before the
        // controller under test exists.
        val other = ctrl("p2").also { check(it) }
        val old = ctrl(channel = "c0").also { check(it) }
        // This p1/c1 store is used only to work out paths for the copies planted by hand below.
        val store = ctrl().store
        // Two type 3 directories of net_config_p, at versions 1 and 2.
        val older = File(store.buildConfigPath("net_config_p", 1, 3)).apply { mkdirs(); File(this, "a.so").writeText("1") }
        val newer = File(store.buildConfigPath("net_config_p", 2, 3)).apply { mkdirs(); File(this, "a.so").writeText("2") }
        // an older file copy of a config that is now a database
        val file = File(store.buildConfigPath("app_trace", 1, 2)).apply { writeText("1") }
        // An app_trace database of type 1 at version 2 is set beside the type 2 file at version 1.
        File(store.buildConfigPath("app_trace", 2, 1)).parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(store.buildConfigPath("app_trace", 2, 1), null).close()

        // Building the controller alone, with no check, keeps the newest copy of each code,
        // deletes the older ones and records the kept versions.
        val ctrl = ctrl()
        assertFalse(older.exists())
        assertTrue(newer.exists())
        assertEquals(2, ctrl.store.getConfigVersion("net_config_p"))
        assertFalse(file.exists())
        assertEquals(2, ctrl.store.getConfigVersion("app_trace"))
        // The c0 channel's copies of the same product are removed, while product p2's copies stay.
        assertFalse(File(old.store.buildConfigPath("app_trace", 3, 2)).exists())
        assertFalse(File(old.store.buildConfigPath("ipv6_switcher", 4, 1)).exists())
        assertTrue(File(other.store.buildConfigPath("app_trace", 3, 2)).exists())
        assertTrue(File(other.store.buildConfigPath("ipv6_switcher", 4, 1)).exists())
    }
}
