/*
 * Unlike the initializer tests, this one uses a real single-thread pool, so every step that starts
 * background work is followed by settle before anything is read. Nothing is asserted: the results
 * are only printed, and the pool and both servers are shut down at the end.
 */
package app.init

import app.cloud.control.CloudConfigCtrl
import app.common.LogLevel
import app.httpdns.core.DnsDatabase
import com.heytap.httpdns.serverHost.ServerHost
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp3.OkHttpClient
import dns.allnet.AllnetDnsConfig
import httpdns.server.HttpDnsServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.core.cloud.config.task.TaskRunner
import server.CloudConfigServer
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The network stack's example, the host's part of it: `mvn -q test -Dtest=NetworkExample`. It starts
 * the stand-in servers, initializes the stack, then looks hosts up, gets a request's headers and
 * hands in a response with a TAP-GSLB header, printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkExample {

    @Test
    fun run() {
        val dnsServer = HttpDnsServer(Paths.get("stubs/httpdns/server/dns-data.txt"), 0)
        val cloudServer = CloudConfigServer(File("stubs/server/cloudconfig"), 0)
        // Both properties are set before initialize runs.
        System.setProperty(ServerHost.ADDRESS_PROPERTY, dnsServer.address())
        System.setProperty(CloudConfigCtrl.HOST_PROPERTY, cloudServer.address())
        // Work that initialize posts runs on this thread in the background and has to be waited
        // for.
        val pool = Executors.newSingleThreadExecutor()
        val config = HeyConfig().apply {
            context = RuntimeEnvironment.getApplication()
            logLevel = LogLevel.LEVEL_ERROR
            appId = "game-app"
            cloudProductId = "cloud_demo"
            threadPool = pool
            httpDnsConfig = DnsDatabase.HttpDnsConfig(true, "cn", true, "bizId", "https", "game-app")
            extDnsConf = AllnetDnsConfig(true, "cn", "game-app", "game-secret")
        }
        val center = HttpDnsInitializer.initialize(OkHttpClient.Builder(), config)!!
        // waits for the pool's work, then for the config checks that it queued
        fun settle() {
            // get on an empty task returns only after everything submitted before it on this
            // single thread is done; the latch then waits for config checks that this work queued.
            pool.submit {}.get(30, TimeUnit.SECONDS)
            val done = CountDownLatch(1)
            TaskRunner.execute { done.countDown() }
            done.await(30, TimeUnit.SECONDS)
        }
        settle()
        println("cloud config of cloud_demo at version " +
            center.getComponent(CloudConfigCtrl::class.java).store.getProductVersion())
        for (host in listOf("pay.game.test", "ad.game.test", "localhost")) {
            println("lookup $host -> ${center.lookup(host).map { it.hostAddress }}")
        }
        val url = "https://pay.game.test/v1/pay"
        println("request headers for $url -> ${center.requestHeaders(url)}")
        // Sends command 4 at version 1 with set2 followed by command 2 at version 2, and settle
        // then waits for the work they post.
        center.handleResponse(url, mapOf("TAP-GSLB" to "4,1,set2,x,y;2,2"))
        settle()
        println("after TAP-GSLB 4,1,set2,x,y;2,2: request headers -> ${center.requestHeaders(url)}")
        println("lookup pay.game.test -> ${center.lookup("pay.game.test").map { it.hostAddress }}")
        pool.shutdown()
        dnsServer.stop()
        cloudServer.stop()
    }
}
