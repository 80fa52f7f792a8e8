package app.trace

/** Where the traces of one product's requests are kept. */
interface TraceDao {
    /**
     * time is the wall-clock time of recording in milliseconds; costMs is the request's duration.
     */
    fun insert(url: String, success: Boolean, costMs: Long, time: Long)
}
