package sdk.core.cloud.config.api

/** The address of the cloud config server that serves this device's area. */
interface AreaHost {
    fun getHost(): String
}
