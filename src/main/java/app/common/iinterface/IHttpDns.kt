/*
 * Declares the HttpDns calls the network host makes: reporting IP and all-network results, DN unit
 * checks and lookups, host refreshes and white-list queries.
 */
package app.common.iinterface

/** What the network host asks of HttpDns. */
interface IHttpDns {
    fun evictHost(host: String)
    fun markIpResult(host: String, port: Int?, connIp: String, isSuccess: Boolean, errorMsg: String)
    fun reportAllnetResult(url: String, ip: String, cacheType: Int, isSuccess: Boolean, isHttpDns: Boolean, error: String)
    /**
     * Takes the same arguments as DnUnitController.updateDnUnitSet, where did is an expiry time in
     * ms.
     */
    fun checkIpInUnit(host: String, dnUnitSet: String, did: Long, type: String, isBackupIp: Boolean): Boolean
    fun refreshHost(host: String, refreshSync: Boolean): Boolean
    fun executeOrPost(refreshSync: Boolean, wait: Boolean): Boolean
    fun getLookupType(host: String): Int
    fun checkHostFlag(host: String, shouldExist: Boolean): Boolean
    fun isWhiteListed(host: String): Boolean
    fun getDnUnitSet(host: String): String?
}
