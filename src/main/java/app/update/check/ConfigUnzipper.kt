package app.update.check

import sdk.core.cloud.config.download.DownloadState
import java.io.File
import java.util.zip.ZipInputStream

/** Stores a downloaded type-2 config: the one file in its zip, at the config's file path. */
class ConfigUnzipper(
    private val dirConfig: LocalConfigStore,
    private val result: DownloadResult,
    private val state: DownloadState
) {
    fun save() {
        val info = result.configInfo!!
        val file = File(dirConfig.buildConfigPath(info.configId, info.version, 2))
        file.parentFile?.mkdirs()
        // Needs exactly one non-directory entry; an empty or multi-file zip throws and nothing is
        // stored.
        file.writeBytes(entries(result).single().second)
        stored(dirConfig, result, state)
    }

    /**
     * In entries, folder parts of names are dropped, so "a/b.txt" comes back as "b.txt".
     */
    companion object {
        /** The files in a downloaded zip, by name. */
        fun entries(result: DownloadResult): List<Pair<String, ByteArray>> =
            ZipInputStream(File(result.filePath).inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.filter { !it.isDirectory }
                    .map { File(it.name).name to zip.readBytes() }.toList()
            }

        /** The config now stands at its new version; the download is dropped. */
        fun stored(dirConfig: LocalConfigStore, result: DownloadResult, state: DownloadState) {
            val info = result.configInfo!!
            // The new version is set before the download is deleted and the state marked a
            // success.
            dirConfig.setConfigVersion(info.configId, info.version)
            File(result.filePath).delete()
            // Reached only after the config is stored, so a throw anywhere earlier leaves it
            // unset.
            state.isSuccess = true
        }
    }
}
