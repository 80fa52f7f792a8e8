package app.trace

/** Keeps each request's trace in the dao, stamped with the time it was recorded. */
class TraceStoreImpl(private val dao: TraceDao) : TraceStore {
    /**
     * The stamp is the time of recording, not of the request's start.
     */
    override fun record(url: String, success: Boolean, costMs: Long) =
        dao.insert(url, success, costMs, System.currentTimeMillis())
}
