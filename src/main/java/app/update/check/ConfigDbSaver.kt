package app.update.check

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import sdk.core.cloud.config.download.DownloadState
import java.io.File
import java.util.Properties

/**
 * Stores a downloaded type-1 config: the key=value lines of its zip as the rows of table config
 * (key, value) in a database at the config's database path.
 */
class ConfigDbSaver(
    private val dirConfig: LocalConfigStore,
    private val result: DownloadResult,
    private val state: DownloadState
) {
    fun save() {
        // Needs a result with configInfo; a null one throws.
        val info = result.configInfo!!
        val file = File(dirConfig.buildConfigPath(info.configId, info.version, 1))
        file.parentFile?.mkdirs()
        // The zip must hold exactly one file; none or several throw before the database is opened.
        val rows = Properties().apply { load(ConfigUnzipper.entries(result).single().second.inputStream().reader()) }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS config (key TEXT PRIMARY KEY, value TEXT)")
            // Same-key rows are replaced; keys not in this file keep their rows.
            rows.forEach { (key, value) ->
                db.insertWithOnConflict("config", null, ContentValues().apply {
                    put("key", key.toString())
                    put("value", value.toString())
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
        // The version is recorded only after every row is written.
        ConfigUnzipper.stored(dirConfig, result, state)
    }
}
