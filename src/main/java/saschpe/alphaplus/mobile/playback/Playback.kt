/*
 * Defines the contract MusicService drives for both local and cast playback. Callback carries
 * completion, state changes and errors back to the service.
 */
package saschpe.alphaplus.mobile.playback

import android.support.v4.media.session.MediaSessionCompat

/**
 * Interface representing either local or remote (cast) playback.
 */
interface Playback {
    /**
     * Start or connect the playback.
     */
    fun start()

    /**
     * With false, stops quietly for a switch of playback; with true, also stops the output and
     * tells the callback, as CastPlayback shows.
     */
    fun stop(notifyListeners: Boolean)

    fun setState(state: Int)

    /**
     * One of PlaybackStateCompat's STATE_* values.
     */
    fun getState(): Int

    fun isConnected(): Boolean

    fun isPlaying(): Boolean

    /**
     * In milliseconds, as passed on to PlaybackStateCompat positions.
     */
    fun getCurrentStreamPosition(): Long

    /**
     * Remember the current position, e.g. before switching playback.
     */
    fun updateLastKnownStreamPosition()

    fun play(item: MediaSessionCompat.QueueItem)

    fun pause()

    fun seekTo(position: Long)

    /**
     * Lets a newly started playback know what the previous one was playing.
     */
    fun setCurrentMediaId(mediaId: String?)

    fun getCurrentMediaId(): String?

    fun setCallback(callback: Callback)

    interface Callback {
        /**
         * On current music completed.
         */
        fun onCompletion()

        /**
         * On playback status changed, with one of PlaybackStateCompat's STATE_* values.
         */
        fun onPlaybackStatusChanged(state: Int)

        fun onError(error: String)
    }
}
