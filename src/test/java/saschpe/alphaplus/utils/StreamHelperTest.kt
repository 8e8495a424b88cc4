/*
 * Checks that StreamHelper.fromMediaMetadata picks a stream URL for a requested quality from the
 * SomaStream in a track's metadata, reading both PLS and M3U playlists and falling back when a
 * quality is absent.
 */
package saschpe.alphaplus.utils

import android.support.v4.media.MediaMetadataCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import saschpe.alphaplus.mobile.media.SomaStream
import saschpe.alphaplus.mobile.media.putSomaStream
import saschpe.alphaplus.mobile.utils.StreamHelper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StreamHelperTest {
    /**
     * Returns a file: URI for a temp file that holds text and is removed when the JVM exits.
     */
    private fun playlist(text: String) = File.createTempFile("playlist", null).apply { writeText(text); deleteOnExit() }.toURI().toString()

    /**
     * A channel without the top quality (like the server's fuzzbox), an M3U playlist for medium
     * and one that names no stream for low.
     */
    @Test
    fun qualityFallbackAndPlaylistFormats() {
        val track = MediaMetadataCompat.Builder().putSomaStream("__SOURCE__", SomaStream(null,
            playlist("[playlist]\nNumberOfEntries=1\nFile1=http://h/high\nTitle1=High\n"),
            playlist("#EXTM3U\r\n#EXTINF:-1,Medium\r\nhttp://h/medium\r\nhttp://h/other\r\n"),
            playlist("[playlist]\nNumberOfEntries=0\n"))).build()
        // Ultra has no playlist, so the high one answers; HIGH shows that the name is matched
        // regardless of case.
        assertEquals("http://h/high", StreamHelper.fromMediaMetadata(track, "ultra"))
        assertEquals("http://h/high", StreamHelper.fromMediaMetadata(track, "HIGH"))
        assertEquals("http://h/medium", StreamHelper.fromMediaMetadata(track, "medium"))
        assertNull(StreamHelper.fromMediaMetadata(track, "low"))
        // With only the last playlist given, at an address on port 1, the result is null.
        assertNull(StreamHelper.fromMediaMetadata(MediaMetadataCompat.Builder().putSomaStream("__SOURCE__",
            SomaStream(null, null, null, "http://127.0.0.1:1/none.pls")).build(), null))
    }
}
