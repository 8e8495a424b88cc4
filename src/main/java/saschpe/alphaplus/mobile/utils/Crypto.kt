/*
 * A single MD5 helper. Each of the 16 digest bytes becomes two hex digits, 32 characters in all,
 * and negative bytes are formatted the same way.
 */
package saschpe.alphaplus.mobile.utils

import java.security.MessageDigest

object Crypto {
    /**
     * MD5 of the UTF-8 bytes as lowercase hex, e.g. for Gravatar URLs.
     */
    fun md5(string: String): String =
        MessageDigest.getInstance("MD5").digest(string.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }
}
