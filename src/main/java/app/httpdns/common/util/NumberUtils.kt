/*
 * Null fallbacks: a missing Int becomes 0, a missing String becomes empty.
 */
package app.httpdns.common.util

object NumberUtils {
    fun orZero(value: Int?): Int = value ?: 0
}

fun String?.toNonNullString(): String = this ?: ""
