package sdk.core.cloud.config.api

/** Where configs are kept on the device. */
interface DataSource {
    /**
     * The tests pass only id, version and type, leaving endfix at its default.
     */
    fun buildConfigPath(configId: String, version: Int, type: Int, endfix: String = ""): String
}
