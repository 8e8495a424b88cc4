/*
 * Pairs a fixed track ID with metadata that can be replaced later.
 */
package saschpe.alphaplus.mobile.media

import android.support.v4.media.MediaMetadataCompat

data class MutableMediaMetadata(
    val trackId: String,
    var metadata: MediaMetadataCompat
)
