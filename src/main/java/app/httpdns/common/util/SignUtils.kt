package app.httpdns.common.util

import java.security.MessageDigest

/**
 * Hashes the content's UTF-8 bytes; the result is always 64 hex characters.
 */
object SignUtils {
    /** The SHA-256 of the content, in lower-case hex. */
    fun sign(content: String): String =
        MessageDigest.getInstance("SHA-256").digest(content.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
