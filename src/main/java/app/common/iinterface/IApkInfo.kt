package app.common.iinterface

/** The app's own package facts, a service of the host. */
interface IApkInfo {
    fun packageName(): String
    /**
     * ApkInfo returns "" when the package info can't be read.
     */
    fun versionName(): String
}
