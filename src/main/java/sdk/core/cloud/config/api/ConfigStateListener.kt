package sdk.core.cloud.config.api

/** Told how each config code's check and download go. */
interface ConfigStateListener {
    /**
     * Only the code is passed here; type and version come with the later calls.
     */
    fun onConfigChecking(configCode: String)

    fun onConfigDownloading(configType: Int, configCode: String, version: Int)

    fun onConfigDeleted(configType: Int, configCode: String, version: Int, path: String)

    fun onConfigLoadFailed(configType: Int, configCode: String, errorCode: Int, error: Throwable)
}
