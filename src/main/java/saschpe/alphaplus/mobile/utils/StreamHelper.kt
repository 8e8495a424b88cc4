/*
 * Turns a channel's track metadata into a playable stream URL by fetching and scanning its
 * playlist file. The playlist address comes from the metadata's stream entry, at the quality
 * chosen for the given setting. The body is read lazily, line by line, and the first line that
 * names a stream wins, so the rest is never read.
 */
package saschpe.alphaplus.mobile.utils

import android.support.v4.media.MediaMetadataCompat

import java.io.IOException
import java.net.URL

import saschpe.alphaplus.mobile.media.getSomaStream
import saschpe.log4k.Log

object StreamHelper {
    /**
     * Applies to both connecting and reading. A stalled server therefore ends the call with an
     * IOException after about ten seconds in either phase.
     */
    private const val TIMEOUT_MS = 10_000

    /**
     * Reads the channel's playlist (.pls or .m3u) for the quality and returns the first stream URL
     * it names, or null when there is none. Does network I/O, so it must not run on the main thread.
     */
    fun fromMediaMetadata(track: MediaMetadataCompat?, quality: String?): String? {
        // Null metadata, a missing stream entry or no URL for the quality all return null before
        // any network access.
        val playlistUrl = track?.getSomaStream("__SOURCE__")?.getHighestQuality(quality) ?: return null
        return try {
            val connection = URL(playlistUrl).openConnection()
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.getInputStream().bufferedReader().useLines { lines ->
                lines.map { it.trim() }.mapNotNull { line ->
                    when {
                        // PLS: "File1=http://..."
                        line.startsWith("File", ignoreCase = true) && line.contains('=') -> line.substringAfter('=').trim()
                        // M3U: a line that is a URL, comments start with '#'
                        line.startsWith("http://") || line.startsWith("https://") -> line
                        else -> null
                    }
                }.firstOrNull()
            }
        } catch (e: IOException) {
            // A malformed playlist URL raises MalformedURLException, which is an IOException, so
            // it also ends here and returns null.
            Log.error("Could not read playlist $playlistUrl: $e")
            null
        }
    }
}
