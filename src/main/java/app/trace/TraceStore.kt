package app.trace

/** Keeps a trace of each request that HttpDns sends to its server. */
interface TraceStore {
    /**
     * success is false when no body came back; costMs is in milliseconds.
     */
    fun record(url: String, success: Boolean, costMs: Long)
}
