package sdk.core.cloud.config.retry

/** Keeps the failed checks, and how often a download is tried. */
interface RetryPolicy {
    /**
     * The time is passed as a String, so its format is up to the caller.
     */
    fun recordFailTime(time: String)

    fun reset()

    fun getRetryLimit(): Long
}
