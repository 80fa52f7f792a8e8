/*
 * SQLite store for HttpDns with three tables: IPs keyed by host, carrier, type, IP and port, with
 * expiry and failure fields; the host white list; and each host's DN unit set with its expiry.
 * Every data method is synchronized on the instance, and multi-row writes run through
 * inTransaction, so they land whole or roll back. IP and DN unit reads drop expired rows by
 * comparing against TimeUtils.currentTime.
 */
package app.httpdns.core

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.common.LogLevel
import app.common.Logger
import app.common.iinterface.IDeviceInfo
import app.httpdns.common.model.CacheType
import app.httpdns.common.util.TimeUtils
import okhttp3.httpdns.IpInfo
import java.util.concurrent.ExecutorService

typealias EnvConfig = DnsDatabase.EnvConfig
typealias EnvType = DnsDatabase.EnvType

fun DnsDatabase.EnvType.isTestEnv() = this == DnsDatabase.EnvType.TEST

/** HttpDns's store: the IPs of hosts, the white list and the hosts' DN unit sets. */
class DnsDatabase private constructor(context: Context, private val logger: Logger, name: String) :
    SQLiteOpenHelper(context, name, null, 1) {

    enum class EnvType { RELEASE, TEST }

    /** The server environment and region; HttpDns serves only where a region is set. */
    class EnvConfig(val env: EnvType, val region: String) {
        fun isEnabled() = region.isNotBlank()
    }

    class HttpDnsConfig(
        private val enable: Boolean,
        private val region: String,
        private val enableDnUnit: Boolean,
        private val bizId: String,
        private val urlScheme: String,
        private val appId: String
    ) {
        fun isEnabled() = enable
        fun region() = region
        fun enableDnUnit() = enableDnUnit
        fun bizId() = bizId
        fun urlScheme() = urlScheme
        fun appId() = appId
    }

    class DeviceResource(
        val context: Context,
        val logger: Logger,
        val spConfig: SharedPreferences,
        val deviceInfo: IDeviceInfo,
        val ioExecutor: ExecutorService
    )

    /**
     * The ip_info key spans host, carrier, type, ip and port, so one IP stored for two carriers is
     * two rows, while a write matching all five replaces the row.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE ip_info (host TEXT, carrier TEXT, type INTEGER, ip TEXT, port INTEGER, ttl INTEGER," +
                " expire_at INTEGER, fail_count INTEGER, fail_time INTEGER, fail_msg TEXT," +
                " PRIMARY KEY (host, carrier, type, ip, port))"
        )
        db.execSQL("CREATE TABLE white_list (host TEXT PRIMARY KEY)")
        /**
         * An expire_at of 0 means the set never expires, as loadDnUnitSet reads it.
         */
        db.execSQL("CREATE TABLE dn_unit (host TEXT PRIMARY KEY, dn_unit_set TEXT, expire_at INTEGER)")
    }

    /**
     * The version stays 1 and upgrades do nothing, so a schema change here would not reach
     * databases already created.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Upserts in one transaction; unlike replaceIpInfo, stored rows missing from list are kept.
     */
    @Synchronized
    fun updateIpInfoList(list: List<IpInfo>) = inTransaction { insertIpInfo(it, list) }

    private fun insertIpInfo(db: SQLiteDatabase, list: List<IpInfo>) = list.forEach { ip ->
        val values = ContentValues().apply {
            put("host", ip.host); put("carrier", ip.carrier); put("type", ip.type); put("ip", ip.ip)
            put("port", ip.port); put("ttl", ip.ttl); put("expire_at", ip.expireAt)
            put("fail_count", ip.failCount); put("fail_time", ip.failTime); put("fail_msg", ip.failMsg)
        }
        // CONFLICT_REPLACE makes a repeated key overwrite the stored row, refreshing its TTL,
        // expiry and failure fields.
        db.insertWithOnConflict("ip_info", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The stored IPs of a type that have not expired, keyed by host + carrier. */
    @Synchronized
    fun loadIpInfoMap(cacheType: CacheType): Map<String, List<IpInfo>> {
        val map = mutableMapOf<String, MutableList<IpInfo>>()
        // Only rows of the type whose expire_at is still in the future come back; expired rows
        // stay in the table.
        readableDatabase.query(
            "ip_info", null, "type = ? AND expire_at > ?",
            arrayOf(cacheType.value.toString(), TimeUtils.currentTime().toString()), null, null, null
        ).use { c ->
            while (c.moveToNext()) {
                // Columns follow the CREATE TABLE order (0 host, 1 carrier, 2 type, 3 ip, 5 ttl),
                // handed over as host, type, ttl, carrier, ip, the order DnUnitController also
                // uses.
                val ip = IpInfo(c.getString(0), c.getInt(2), c.getInt(5), c.getString(1), c.getString(3))
                ip.port = c.getInt(4)
                ip.expireAt = c.getLong(6)
                ip.failCount = c.getInt(7)
                ip.failTime = c.getLong(8)
                ip.failMsg = c.getString(9)
                // The key is host and carrier strung together, the same key DnUnitController
                // builds for its memory cache.
                map.getOrPut(ip.host + ip.carrier) { mutableListOf() }.add(ip)
            }
        }
        return map
    }

    /** Puts [list] in place of the host's IPs of the type for the carrier. */
    @Synchronized
    fun replaceIpInfo(host: String, carrier: String, type: Int, list: List<IpInfo>) = inTransaction {
        // Delete and insert share one transaction, so a failure leaves the old IPs; an empty list
        // clears the host for that carrier and type.
        it.delete("ip_info", "host = ? AND carrier = ? AND type = ?", arrayOf(host, carrier, type.toString()))
        insertIpInfo(it, list)
    }

    @Synchronized
    fun loadWhiteList(): Set<String> =
        readableDatabase.query("white_list", arrayOf("host"), null, null, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }

    /** Puts [hosts] in place of the stored white list. */
    @Synchronized
    fun saveWhiteList(hosts: Collection<String>) = inTransaction { db ->
        db.delete("white_list", null, null)
        // A duplicate in hosts breaks the primary key; insert then returns without throwing and
        // the other hosts still land.
        hosts.forEach { db.insert("white_list", null, ContentValues().apply { put("host", it) }) }
    }

    @Synchronized
    fun deleteWhiteHost(host: String) {
        writableDatabase.delete("white_list", "host = ?", arrayOf(host))
    }

    /** The host's DN unit set, while it has not expired (0: never). */
    @Synchronized
    fun loadDnUnitSet(host: String): String? = readableDatabase.query(
        "dn_unit", arrayOf("dn_unit_set", "expire_at"), "host = ?", arrayOf(host), null, null, null
    ).use { c ->
        if (c.moveToNext() && (c.getLong(1) == 0L || c.getLong(1) > TimeUtils.currentTime())) c.getString(0) else null
    }

    @Synchronized
    fun saveDnUnitSet(host: String, dnUnitSet: String?, expireAt: Long) {
        // A null set deletes the row instead of storing null, so loadDnUnitSet then returns null
        // for the host.
        if (dnUnitSet == null) {
            writableDatabase.delete("dn_unit", "host = ?", arrayOf(host))
            return
        }
        val values = ContentValues().apply { put("host", host); put("dn_unit_set", dnUnitSet); put("expire_at", expireAt) }
        writableDatabase.insertWithOnConflict("dn_unit", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * An exception in block is logged and swallowed; setTransactionSuccessful is then skipped, so
     * endTransaction rolls every write back and the caller gets Unit either way.
     */
    private fun inTransaction(block: (SQLiteDatabase) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            block(db)
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            logger.e("DnsDatabase", "write failed: ${e.message}")
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * The file name is dbName plus suffix, for example allnet_httpdns with suffix _2 gives
         * allnet_httpdns_2, so stores with different suffixes stay apart.
         */
        fun create(
            context: Context,
            logger: Logger = Logger(LogLevel.LEVEL_WARNING),
            dbName: String = "allnet_httpdns",
            suffix: String = ""
        ) = DnsDatabase(context, logger, "$dbName$suffix")
    }
}
