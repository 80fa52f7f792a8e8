package app.httpdns.core

import app.httpdns.core.dnunit.DnUnitController
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.nearx.taphttp.core.HeyCenter

/** Reads the white list, from the server when none is stored. */
class InitTask(private val core: HttpDnsCore) : Runnable {
    override fun run() {
        core.whiteListManager.load()
    }
}

/** Logs how the host's IPs did. */
class ReportTask(
    private val core: HttpDnsCore,
    private val isSuccess: Boolean,
    private val addressInfo: AddressInfo,
    private val dnUnitSet: String
) : Runnable {
    override fun run() {
        // Only logged, at debug level; an IP counts as failed once failCount is above 0.
        val failed = addressInfo.ipList.count { it.failCount > 0 }
        core.dnsContext.logger.d(
            "ReportTask", "${addressInfo.host} set:$dnUnitSet success:$isSuccess, failed ips:$failed/${addressInfo.ipList.size}"
        )
    }
}

/** Refreshes the host's DN unit off the caller's thread. */
class RefreshTask(
    private val controller: DnUnitController,
    private val core: HttpDnsCore,
    private val refreshSync: Boolean,
    private val host: String
) : Runnable {
    override fun run() {
        core.dnsContext.logger.d("RefreshTask", "refresh $host, sync:$refreshSync")
        // useCache false always asks the server, and resetSet true lets it choose the set.
        // refreshSync is only logged.
        controller.refreshDnUnit(host, false, true, true)
    }
}

/** Resets the white list; with [refreshSync] it is fetched again at once, else on next use. */
class ResetWhiteListTask(private val core: HttpDnsCore, private val refreshSync: Boolean) {
    fun invoke(): Boolean {
        if (refreshSync) {
            // The sync path returns the refresh's result; clearing always returns true.
            return core.whiteListManager.refresh()
        }
        core.clearWhiteList()
        return true
    }
}

/**
 * Runs the reset on whatever thread runs it and drops its result.
 */
class RunTask(private val task: ResetWhiteListTask) : Runnable {
    override fun run() {
        task.invoke()
    }
}

/** Adds the core's route headers to requests. */
class RequestHeaderHandleImpl(private val core: HttpDnsCore) : HeyCenter.RequestHeaderHandle {
    /**
     * Asked afresh for each url.
     */
    override fun headers(url: String): Map<String, String> = core.getRouteHeaders(url)
}

/** Hands responses' TAP-GSLB headers to the core. */
class ResponseHeaderInterceptorImpl(private val core: HttpDnsCore) : HeyCenter.ResponseHeaderInterceptor {
    /**
     * The lambda reads one header at a time; a missing header reads as null.
     */
    override fun intercept(url: String, headers: Map<String, String>) = core.applyGslbHeader(url) { headers[it] }
}
