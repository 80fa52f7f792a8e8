/*
 * Applies GSLB commands that arrive in a response header and reports the applied versions back in
 * request headers. onHeaderReceived splits the header value on ";" and queues a GslbCommandTask on
 * the I/O executor, unless the host already has an entry in pendingHosts. processCommands parses
 * each entry as "command,version,args...", sorts the commands, and lets GslbCommandSet pick global
 * and host commands against the stored versions. Global commands run under a lock, and host
 * commands need the host to be whitelisted. Versions and a per-host force-local-DNS flag live in
 * SharedPreferences.
 */
package httpdns.gslb

import app.httpdns.common.model.CacheType
import app.httpdns.common.util.NumberUtils
import app.httpdns.common.util.TimeUtils
import android.content.SharedPreferences
import android.net.Uri
import app.httpdns.core.HttpDnsCore
import java.util.concurrent.ConcurrentHashMap

class GslbCommandHandler(internal val httpDnsCore: HttpDnsCore) {
    private val deviceResource = httpDnsCore.dnsContext
    private val logger = deviceResource.logger
    private val executor = deviceResource.ioExecutor
    /**
     * Keyed by host. While a host has an entry, onHeaderReceived drops new headers for it.
     */
    internal val pendingHosts = ConcurrentHashMap<String, String>()
    private val preferences = deviceResource.spConfig
    private val lock = Any()

    companion object {
        private val GLOBAL_VERSION_KEY = "gslb_cmd_ver_global"
        // The host version key is this prefix followed by the host, so each host keeps its own
        // version.
        private val HOST_VERSION_KEY_PREFIX = "gslb_cmd_ver_host_"
        private const val EXEC_TIME_KEY = "gslb_cmd_ver_global_exec_time"

        // Used only in log lines. An unknown code prints as its number, for example 7 gives "7".
        private fun getCommandName(command: Int) = when (command) {
            1 -> "CMD_RESET_DN_UNIT_SET_1"
            2 -> "CMD_FORCE_LOCAL_DNS_2"
            3 -> "CMD_RESET_IP_LIST_3"
            4 -> "CMD_DIRECT_DN_UNIT_SET_4"
            5 -> "CMD_RESET_DN_LIST_5"
            6 -> "CMD_RESUME_HTTP_DNS_6"
            else -> command.toString()
        }
    }

    fun onHeaderReceived(url: Uri, headerValue: String) {
        // A Uri without a host becomes "" and stops here.
        val host = url.host ?: ""
        val list = headerValue.split(";")
        if (list.isEmpty() || host.isEmpty()) {
            logger.d("Glsb Command Handler", "gslb headerValue or host is null or empty ")
            return
        }
        if (pendingHosts.containsKey(host)) {
            val gslbCmd = pendingHosts[host]
            logger.d("Glsb Command Handler", "$host gslb cmd:$gslbCmd is running")
            return
        }
        executor.execute(GslbCommandTask(this, host, headerValue, url, list))
    }

    val globalVersion: Long
        get() {
            return preferences.getLong(GLOBAL_VERSION_KEY, 0)
        }

    fun getHostVersion(host: String) = preferences.getLong(HOST_VERSION_KEY_PREFIX + host, 0)

    internal fun processCommands(uri: Uri, list: List<String>) {
        // The host is asserted non-null; onHeaderReceived only queues work for a non-empty host.
        val host = uri.host!!
        val forceLocalDns = preferences.getBoolean("gslb_force_local_dns_$host", false)
        logger.d("Glsb Command Handler", "origin commands is $list")
        logger.d("Glsb Command Handler", "forceLocalDns status: $forceLocalDns, hostVersion:${getHostVersion(host)}, global version:$globalVersion")
        val commandSet = GslbCommandSet(getHostVersion(host), globalVersion, host, !forceLocalDns)
        // Trailing empty fields are trimmed before parsing. "1,5,," becomes ["1","5"], giving
        // command 1, version 5 and no args. Entries left with fewer than two fields are dropped. A
        // non-numeric command or version throws NumberFormatException out of this method.
        list.map { it.split(",") }
            .map { it.take(it.indexOfLast { str -> str.isNotEmpty() } + 1) }
            .map { parts ->
                if (parts.size >= 2) {
                    val command = parts[0].toInt()
                    val version = parts[1].toLong()
                    val args = parts.toMutableList()
                    args.removeAt(0)
                    args.removeAt(0)
                    GslbCommand(command, version, args)
                } else {
                    null
                }
            }.filterNotNull()
            .sortedWith(GslbCommandComparator())
            .forEach { cmd ->
                commandSet.addCommand(cmd)
            }
        // All global commands run before any host command.
        val globalCommands = commandSet.globalCommands()
        logger.d("Glsb Command Handler", "available global commands is $globalCommands")
        globalCommands.forEach {
            executeGlobalCommand(host, it)
        }
        val hostCommands = commandSet.hostCommands()
        logger.d("Glsb Command Handler", "available host commands is $hostCommands")
        hostCommands.forEach {
            executeHostCommand(host, it)
        }
    }

    /**
     * Only command 5 does anything. Its version is stored only when executeOrPost returns true, so
     * a false result leaves the stored global version unchanged.
     */
    private fun executeGlobalCommand(host: String, cmd: GslbCommand) {
        logger.d("Glsb Command Handler", "execute Global Command:${getCommandName(cmd.command)} info:$cmd")
        synchronized(lock) {
            when (cmd.command) {
                5 -> {
                    if (httpDnsCore.executeOrPost(true, true)) {
                        preferences.setGlobalVersion(cmd.version)
                    }
                }
            }
        }
    }

    /**
     * A failed check or an unknown code returns before the version is stored. Commands 2 and 6
     * always store their version.
     */
    private fun executeHostCommand(host: String, cmd: GslbCommand) {
        if (!httpDnsCore.isWhiteListed(host)) {
            logger.d("Glsb Command Handler", "ignore host cmd by not in the white list")
            return
        }
        logger.d("Glsb Command Handler", "will execute host cmd:${getCommandName(cmd.command)} info:$cmd")
        when (cmd.command) {
            1 -> {
                if (!httpDnsCore.refreshHost(host, true)) {
                    return
                }
            }
            4 -> {
                // needs at least three arguments; the first one is the unit set
                if (NumberUtils.orZero(cmd.args?.size) < 3) {
                    return
                }
                // The first argument is checked as the unit. The expiry is the current time plus
                // 3600 * 1000 ms, one hour ahead.
                if (!httpDnsCore.checkIpInUnit(
                        host,
                        cmd.args!![0],
                        TimeUtils.currentTime() + 3600 * 1000L,
                        CacheType.TYPE_HTTP.value.toString(),
                        true
                    )
                ) {
                    return
                }
            }
            3 -> {
                if (!httpDnsCore.checkHostFlag(host, true)) {
                    return
                }
            }
            2 -> {
                // Sets the flag that processCommands and buildHeaders read; command 6 clears it.
                preferences.edit()
                    .putBoolean("gslb_force_local_dns_$host", true)
                    .apply()
            }
            6 -> {
                preferences.edit()
                    .putBoolean("gslb_force_local_dns_$host", false)
                    .apply()
            }
            else -> return
        }
        preferences.setHostVersion(host, cmd.version)
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    fun SharedPreferences.setGlobalVersion(value: Long) {
        this.edit().putLong(GLOBAL_VERSION_KEY, value).apply()
    }

    fun SharedPreferences.setHostVersion(host: String, value: Long) {
        this.edit().putLong(HOST_VERSION_KEY_PREFIX + host, value).apply()
    }

    /**
     * LOCAL-DNS is sent as "1" only while the host's force flag is set, and is absent otherwise.
     */
    fun buildHeaders(host: String): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        // "hostVersion,globalVersion", e.g. "3,12", with 0 for a version never stored.
        headers["TAP-GSLB"] = "${getHostVersion(host)},${globalVersion}"

        if (preferences.getBoolean("gslb_force_local_dns_$host", false)) {
            headers["LOCAL-DNS"] = "1"
        }
        return headers
    }

}
