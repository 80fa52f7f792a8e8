package httpdns.gslb

import android.net.Uri

/** One command of a TAP-GSLB header. */
data class GslbCommand(val command: Int, val version: Long, val args: List<String>?)

class GslbCommandComparator : Comparator<GslbCommand> {
    /**
     * Orders by version only, so two commands of the same version compare equal whatever their
     * number.
     */
    override fun compare(a: GslbCommand, b: GslbCommand) = a.version.compareTo(b.version)
}

/** Runs a header's commands for a host; the host stands in pendingHosts from now until they are done. */
class GslbCommandTask(
    private val handler: GslbCommandHandler,
    private val host: String,
    headerValue: String,
    private val url: Uri,
    private val list: List<String>
) : Runnable {
    init {
        // Set when the task is built, not when it runs, so the host is pending from construction.
        handler.pendingHosts[host] = headerValue
    }

    override fun run() {
        try {
            handler.processCommands(url, list)
        } catch (e: Exception) {
            handler.httpDnsCore.dnsContext.logger.w("GslbCommandTask", "bad gslb commands $list: $e")
        } finally {
            // Removed after a failure too, so a bad header never leaves the host pending.
            handler.pendingHosts.remove(host)
        }
    }
}

/**
 * The commands that may act on a host: only those newer than the stored versions, 5 being the
 * global one; while HttpDns is not in use for the host only 6 (resume) acts.
 */
class GslbCommandSet(
    private val hostVersion: Long,
    private val globalVersion: Long,
    host: String,
    private val httpDnsInUse: Boolean
) {
    private val commands = mutableListOf<GslbCommand>()

    fun addCommand(cmd: GslbCommand) {
        commands.add(cmd)
    }

    /**
     * Command 5 acts only when its version is above the stored global version.
     */
    fun globalCommands() = commands.filter { it.command == 5 && it.version > globalVersion }

    fun hostCommands() = commands.filter {
        // E.g. with host version 3, version 4 commands act and version 3 ones don't; 5 never
        // appears here.
        it.command != 5 && it.version > hostVersion && (httpDnsInUse || it.command == 6)
    }
}
