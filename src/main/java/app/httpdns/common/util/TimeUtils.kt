/*
 * Wall-clock ms, the clock DnsDatabase compares expire_at columns against.
 */
package app.httpdns.common.util

object TimeUtils {
    fun currentTime(): Long = System.currentTimeMillis()
}
