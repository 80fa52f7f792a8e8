/*
 * Fetches a config item's url, checks the body's signature, and writes the body to a download path
 * built from the item's code and version. Each failed attempt, whether it threw, was not 200 or
 * had a mismatched signature, replaces the failure text, so only the last one reaches the state.
 */
package app.update.check

import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import sdk.core.cloud.config.download.DownloadState
import sdk.core.cloud.http.HttpClient
import java.io.File
import java.security.MessageDigest

/**
 * Downloads a config item to a temp file, trying up to [retryLimit] times, and keeps it only
 * when its signature (SHA-256 of the key and the content) is the item's.
 */
class ConfigDownloader(
    private val dirConfig: LocalConfigStore,
    private val httpClient: HttpClient,
    private val state: DownloadState,
    private val item: ConfigItem,
    private val signatureKey: String,
    private val retryLimit: Int
) {
    fun download(): DownloadResult {
        val info = ConfigInfo(item.configCode, item.configType ?: 0, item.version ?: 0)
        val path = dirConfig.buildConfigPath(info.configId, info.version, 0, "download")
        var failure = "no download tried"
        // A retry limit of zero or less still makes one attempt.
        repeat(maxOf(retryLimit, 1)) {
            val response = runCatching { httpClient.request(item.url.orEmpty(), emptyMap(), null) }
                .getOrElse { e -> failure = e.toString(); return@repeat }
            failure = when {
                response.code != 200 -> "HTTP ${response.code}"
                sign(response.body) != item.sign -> "signature mismatch"
                else -> return DownloadResult(true, info, path.also { File(it).writeBytes(response.body) })
            }
        }
        // This is reached only when every attempt failed, and nothing was written to the path.
        state.errorCode = -4
        state.errorMessage = "download of ${item.url} failed: $failure"
        return DownloadResult(false, info, path)
    }

    /**
     * Hashes the key bytes, then the content, into lowercase hex with two digits per byte.
     */
    private fun sign(content: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .apply { update(signatureKey.toByteArray()) }.digest(content).joinToString("") { "%02x".format(it) }
}
