package com.heytap.nearx.cloudconfig.bean

/** A config asked about in an update check, with the version kept locally. */
data class ConfigRequestItem(val configCode: String, val version: Int)

/**
 * The server's state of one config: its type (1 database, 2 file, 3 plugin), its version (-1
 * discarded, -2 illegal, 0 disabled), netType 1 for Wi-Fi only, and where and how it is signed.
 */
data class ConfigItem(
    val configCode: String,
    val configType: Int?,
    val version: Int?,
    val netType: Int?,
    val url: String?,
    val sign: String?
)

/** The answer to an update check: the status code, the product version and the items. */
class CheckUpdateResponse(val code: Int?, val maxVersion: Int?, val items: List<ConfigItem>?)

/** A config kept on the device. */
data class ConfigInfo(@get:JvmName("getConfigCode") val configId: String, val type: Int, val version: Int)
