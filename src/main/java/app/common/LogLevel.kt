package app.common

/**
 * The levels a [Logger] writes at; a logger drops messages below its own level.
 */
enum class LogLevel(val priority: Int) {
    LEVEL_VERBOSE(2),
    LEVEL_DEBUG(3),
    LEVEL_INFO(4),
    LEVEL_WARNING(5),
    LEVEL_ERROR(6)
}
