/*
 * Builds the queue from a browse category, a search or all channels by name, and keeps an index
 * into it that wraps when skipping. Only playable items are queued, each with its list position as
 * queue id. A new queue replaces the old one only when a start position is found. updateMetadata
 * reports the current channel's metadata to the listener, which is MusicService.
 */
package saschpe.alphaplus.mobile.playback

import android.content.res.Resources
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat

import kotlin.random.Random

import saschpe.alphaplus.mobile.media.MusicProvider
import saschpe.alphaplus.mobile.utils.MediaIDHelper

/**
 * The play queue: the channels of the category the playing one was picked from.
 */
class QueueManager(private val musicProvider: MusicProvider,
                   private val resources: Resources,
                   private val metadataUpdateListener: MetadataUpdateListener) {

    var queue: List<MediaSessionCompat.QueueItem> = emptyList()
        private set
    /**
     * Kept between 0 and queue.size - 1 by setQueue and skipQueuePosition.
     */
    private var index = 0

    val currentMusic: MediaSessionCompat.QueueItem?
        get() = queue.getOrNull(index)

    /**
     * Queues the siblings of a hierarchy-aware media id; false if it isn't among them.
     */
    fun setQueueFromMusic(mediaId: String): Boolean =
        setQueue(musicProvider.getChildren(MediaIDHelper.getParentMediaID(mediaId), resources)) { items ->
            items.indexOfFirst { it.mediaId == mediaId }
        }

    fun setQueueFromSearch(query: String): Boolean = setQueue(musicProvider.searchMusic(query).map {
        MediaIDHelper.createMediaItem(it, MediaIDHelper.createMediaID(
            it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), MediaIDHelper.MEDIA_ID_CHANNELS_BY_SEARCH))
    }) { 0 }

    fun setRandomQueue(): Boolean =
        setQueue(musicProvider.getChildren(MediaIDHelper.MEDIA_ID_CHANNELS_BY_NAME, resources)) { Random.nextInt(it.size) }

    /**
     * Moves by amount, wrapping around at either end.
     */
    fun skipQueuePosition(amount: Int): Boolean {
        if (queue.isEmpty()) {
            return false
        }
        // mod keeps the result non-negative: index 0, amount -1 and size 5 give 4.
        index = (index + amount).mod(queue.size)
        return true
    }

    fun updateMetadata() {
        val musicId = currentMusic?.description?.mediaId?.let { MediaIDHelper.extractMusicIDFromMediaID(it) }
        // A null id reaches getMusic as null and sends null metadata.
        metadataUpdateListener.onMetadataChanged(musicProvider.getMusic(musicId))
    }

    private fun setQueue(items: List<MediaBrowserCompat.MediaItem>, position: (List<MediaBrowserCompat.MediaItem>) -> Int): Boolean {
        val playable = items.filter { it.isPlayable }
        // position is only called with a non-empty list; a negative result leaves queue and index
        // unchanged.
        val newIndex = if (playable.isEmpty()) -1 else position(playable)
        if (newIndex < 0) {
            return false
        }
        queue = playable.mapIndexed { i, item -> MediaSessionCompat.QueueItem(item.description, i.toLong()) }
        index = newIndex
        return true
    }

    interface MetadataUpdateListener {
        fun onMetadataChanged(metadata: MediaMetadataCompat?)
    }
}
