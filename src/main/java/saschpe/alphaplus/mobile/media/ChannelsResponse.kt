/*
 * Mirrors the channel list JSON for kotlinx.serialization; a channel's largeimage may be missing
 * and then defaults to null, while every other field has no default.
 */
package saschpe.alphaplus.mobile.media

import kotlinx.serialization.Serializable

/**
 * The channel list as the channel API serves it in channels.json.
 */
@Serializable
data class ChannelsResponse(val channels: List<Channel>) {
    @Serializable
    data class Channel(
        val id: String,
        val title: String,
        val description: String,
        val genre: String,
        val largeimage: String? = null,
        val playlists: List<Playlist>
    )

    @Serializable
    data class Playlist(val url: String, val format: String, val quality: String)
}
