package app.core.config.cloud.util

import java.security.MessageDigest

/**
 * Hashes the text's UTF-8 bytes. Each of the 16 bytes gives two hex digits, 32 characters in all.
 */
object ConfigHasher {
    /** The MD5 of [text] in hex. */
    fun hash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
