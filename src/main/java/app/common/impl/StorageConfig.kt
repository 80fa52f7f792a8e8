package app.common.impl

import android.content.Context
import app.common.Logger

/**
 * Names of the stack's storage: the prefs file is kept per appId, the database name is shared and
 * takes its appId suffix from DnsDatabase.create.
 */
class StorageConfig(context: Context, logger: Logger, private val appId: String) {

    /**
     * An empty appId gives "httpdns_config"; appId "a1" gives "httpdns_config_a1".
     */
    fun spName(): String = if (appId.isEmpty()) SP_NAME else "${SP_NAME}_$appId"

    fun dbName(): String = DB_NAME

    companion object {
        private const val SP_NAME = "httpdns_config"
        private const val DB_NAME = "httpdns"
    }
}
