package app.common

import android.util.Log

/**
 * The levels a [Logger] writes at; a logger drops messages below its own level.
 */
enum class LogLevel(val priority: Int) {
    /**
     * These are android.util.Log priorities, in ascending order, and Logger compares them.
     */
    LEVEL_VERBOSE(Log.VERBOSE),
    LEVEL_DEBUG(Log.DEBUG),
    LEVEL_INFO(Log.INFO),
    LEVEL_WARNING(Log.WARN),
    LEVEL_ERROR(Log.ERROR)
}
