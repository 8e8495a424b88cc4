/*
 * Supplies channel metadata to MusicProvider, which consumes the iterator once and reads errors
 * when it reports a failed load.
 */
package saschpe.alphaplus.mobile.media

import android.support.v4.media.MediaMetadataCompat

/**
 * Where MusicProvider gets its channels from.
 */
interface MusicProviderSource {
    /**
     * Messages of the errors met while loading.
     */
    fun errors(): List<String>

    suspend fun metadataIterator(): Iterator<MediaMetadataCompat>
}
