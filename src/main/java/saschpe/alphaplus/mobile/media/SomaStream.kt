/*
 * Holds up to four stream URLs for one channel, ranked ultra, high, medium, low. They are kept in
 * media metadata as one semicolon-joined string that putSomaStream writes and getSomaStream reads
 * back.
 */
package saschpe.alphaplus.mobile.media

import android.support.v4.media.MediaMetadataCompat

import java.util.Locale

data class SomaStream(
    internal val ultra: String?, internal val high: String?, internal val medium: String?,
    internal val low: String?
) {
    val highestQuality: String?
        get() {
            return ultra ?: high ?: medium ?: low
        }

    /**
     * Matched case-insensitively, then falls down the ranks: "HIGH" with high null and medium set
     * returns medium. A null or unknown bound gives only low.
     */
    internal fun getHighestQuality(upperBound: String?): String? {
        return when (upperBound?.toLowerCase(Locale.ROOT)) {
            "ultra" -> ultra ?: high ?: medium ?: low
            "high" -> high ?: medium ?: low
            "medium" -> medium ?: low
            "low" -> low
            else -> low
        }
    }
}

fun MediaMetadataCompat.getSomaStream(key: String): SomaStream? {
    val raw = getString(key)
    val values = raw.split(";")
    // Empty fields become null; any other part count, such as a URL containing ";", yields null.
    if (values.size == 4) {
        return SomaStream(
            values[0].let { if (it.isNotEmpty()) it else null },
            values[1].let { if (it.isNotEmpty()) it else null },
            values[2].let { if (it.isNotEmpty()) it else null },
            values[3].let { if (it.isNotEmpty()) it else null }
        )
    } else {
        return null
    }
}

fun MediaMetadataCompat.Builder.putSomaStream(
    key: String,
    somaStream: SomaStream
): MediaMetadataCompat.Builder {
    // Null URLs become empty fields, so (null, a, null, b) gives ";a;;b".
    val raw = String.format(
        "%s;%s;%s;%s",
        somaStream.ultra ?: "",
        somaStream.high ?: "",
        somaStream.medium ?: "",
        somaStream.low ?: ""
    )
    return putString(key, raw)
}
