package app.update.check

import sdk.core.cloud.config.download.DownloadState
import java.io.File

/** Stores a downloaded type-3 config: the files of its zip in the config's plugin directory. */
class PluginConfigSaver(
    private val dirConfig: LocalConfigStore,
    private val result: DownloadResult,
    private val state: DownloadState
) {
    fun save() {
        val info = result.configInfo!!
        val dir = File(dirConfig.buildConfigPath(info.configId, info.version, 3))
        dir.mkdirs()
        // Names come without folders, so every file lands directly in dir; a repeated name
        // overwrites the earlier file.
        ConfigUnzipper.entries(result).forEach { (name, bytes) -> File(dir, name).writeBytes(bytes) }
        ConfigUnzipper.stored(dirConfig, result, state)
    }
}
