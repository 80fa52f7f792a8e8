package app.cloud.control

/** The build that asks for configs; its configs are kept apart from other builds'. */
data class ApkBuildInfo(val channelId: String, val builderNum: String, val region: String)
