/*
 * The five one-letter methods all funnel into write, which drops messages under the logger's
 * level, prints the rest to the Android log, then hands them to the hook.
 */
package app.common

import android.util.Log

/**
 * Writes messages at or above [level] to android.util.Log, and hands them to the hook when one is
 * set.
 */
class Logger(private val level: LogLevel) {

    fun interface LogHook {
        fun log(level: LogLevel, tag: String, msg: String)
    }

    @Volatile
    private var logHook: LogHook? = null

    fun setLogHook(hook: LogHook) {
        logHook = hook
    }

    fun v(tag: String, msg: String) = write(LogLevel.LEVEL_VERBOSE, tag, msg)

    fun d(tag: String, msg: String) = write(LogLevel.LEVEL_DEBUG, tag, msg)

    fun i(tag: String, msg: String) = write(LogLevel.LEVEL_INFO, tag, msg)

    fun w(tag: String, msg: String) = write(LogLevel.LEVEL_WARNING, tag, msg)

    fun e(tag: String, msg: String) = write(LogLevel.LEVEL_ERROR, tag, msg)

    private fun write(msgLevel: LogLevel, tag: String, msg: String) {
        // Compares android.util.Log priorities: at LEVEL_INFO (4) a d call (3) returns here and
        // reaches neither the log nor the hook.
        if (msgLevel.priority < level.priority) {
            return
        }
        Log.println(msgLevel.priority, tag, msg)
        logHook?.log(msgLevel, tag, msg)
    }
}
