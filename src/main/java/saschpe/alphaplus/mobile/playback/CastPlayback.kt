/*
 * Implements Playback on a cast device. play resolves the channel's stream URL on the IO
 * dispatcher and asks the receiver to load it as a live audio stream. Receiver status comes back
 * through a RemoteMediaClient callback, registered in start and removed in stop. Each status is
 * mapped to a PlaybackStateCompat state and passed to the Playback.Callback. The local state and
 * position fields answer queries when the client or session is gone. The media id is kept so the
 * service can hand it over when it switches playback.
 */
package saschpe.alphaplus.mobile.playback

import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import saschpe.alphaplus.mobile.media.MusicProvider
import saschpe.alphaplus.mobile.utils.MediaIDHelper
import saschpe.alphaplus.mobile.utils.PreferenceHelper
import saschpe.alphaplus.mobile.utils.StreamHelper
import saschpe.log4k.Log

/**
 * Plays on a cast device through the cast session's RemoteMediaClient.
 */
class CastPlayback(context: Context,
                   private val musicProvider: MusicProvider,
                   private val castSession: CastSession,
                   private val coroutineScope: CoroutineScope) : Playback {

    /**
     * Only the application context is kept, for reading the quality preference inside the
     * coroutine in play.
     */
    private val context: Context = context.applicationContext
    /**
     * Read from the session on every use; a null client makes each command do nothing.
     */
    private val remoteMediaClient: RemoteMediaClient?
        get() = castSession.remoteMediaClient
    private var callback: Playback.Callback? = null
    private var currentMediaId: String? = null
    /**
     * Mirrors the receiver's player state, so getState answers without asking the client.
     */
    private var state = PlaybackStateCompat.STATE_NONE
    /**
     * Position used while disconnected; it is updated on pause, on seek and by
     * updateLastKnownStreamPosition.
     */
    private var currentPosition = 0L

    private val remoteMediaClientCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            val client = remoteMediaClient ?: return
            Log.debug("playerState=${client.playerState}")
            // Player states not listed here are ignored.
            when (client.playerState) {
                // Only a finished stream counts as completion; other idle reasons change neither
                // the state nor the callback.
                MediaStatus.PLAYER_STATE_IDLE -> if (client.idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                    callback?.onCompletion()
                }
                MediaStatus.PLAYER_STATE_BUFFERING -> setStateAndNotify(PlaybackStateCompat.STATE_BUFFERING)
                MediaStatus.PLAYER_STATE_PLAYING -> setStateAndNotify(PlaybackStateCompat.STATE_PLAYING)
                MediaStatus.PLAYER_STATE_PAUSED -> setStateAndNotify(PlaybackStateCompat.STATE_PAUSED)
            }
        }
    }

    private fun setStateAndNotify(newState: Int) {
        // The state is stored before notifying, so MusicService's updatePlaybackState reads the
        // new value through getState.
        state = newState
        callback?.onPlaybackStatusChanged(state)
    }

    override fun start() {
        // Must run before play so the receiver's status reaches the callback; MusicService calls
        // it in switchToPlayback.
        remoteMediaClient?.registerCallback(remoteMediaClientCallback)
    }

    override fun stop(notifyListeners: Boolean) {
        remoteMediaClient?.unregisterCallback(remoteMediaClientCallback)
        // The state becomes stopped whether or not listeners are told.
        state = PlaybackStateCompat.STATE_STOPPED
        // Only a stop asked for by the user stops the receiver, not one for a switch of playback
        if (notifyListeners) {
            remoteMediaClient?.stop()
            callback?.onPlaybackStatusChanged(state)
        }
    }

    override fun setState(state: Int) {
        this.state = state
    }

    override fun getState() = state

    override fun isConnected() = castSession.isConnected

    /**
     * Returns false while disconnected, even if the client still reports playing.
     */
    override fun isPlaying() = isConnected() && remoteMediaClient?.isPlaying == true

    override fun getCurrentStreamPosition(): Long =
        if (isConnected()) remoteMediaClient?.approximateStreamPosition ?: currentPosition else currentPosition

    override fun updateLastKnownStreamPosition() {
        currentPosition = getCurrentStreamPosition()
    }

    override fun play(item: MediaSessionCompat.QueueItem) {
        // A queue item without a media id, or whose channel is not loaded, is ignored without
        // changing the state.
        val mediaId = item.description.mediaId ?: return
        val track = musicProvider.getMusic(MediaIDHelper.extractMusicIDFromMediaID(mediaId)) ?: return
        currentMediaId = mediaId
        // Buffering is reported at once, before the URL lookup finishes; the receiver's own status
        // updates replace it later.
        setStateAndNotify(PlaybackStateCompat.STATE_BUFFERING)
        // Runs in the service's scope, so cancelling that scope abandons a pending load.
        coroutineScope.launch(Dispatchers.Main) {
            // The receiver gets the stream itself, the playlist is read here
            val url = withContext(Dispatchers.IO) {
                StreamHelper.fromMediaMetadata(track, PreferenceHelper.getMobileStreamingQuality(context))
            }
            if (url == null) {
                // Reported through the callback; MusicService answers onError with a stop carrying
                // this message.
                callback?.onError("No stream for $mediaId")
                return@launch
            }
            val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
                // A null title or subtitle becomes an empty string.
                putString(MediaMetadata.KEY_TITLE, track.description.title?.toString() ?: "")
                putString(MediaMetadata.KEY_SUBTITLE, track.description.subtitle?.toString() ?: "")
                track.description.iconUri?.let { addImage(WebImage(it)) }
            }
            // Described as a live audio stream, so the receiver does not expect a fixed duration.
            val mediaInfo = MediaInfo.Builder(url)
                .setContentType("audio/mpeg")
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setMetadata(metadata)
                .build()
            // Autoplay starts playback as soon as the receiver has loaded the stream.
            remoteMediaClient?.load(MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setAutoplay(true).build())
        }
    }

    override fun pause() {
        remoteMediaClient?.pause()
        // The position is read right after the pause request, not after the receiver confirms it.
        updateLastKnownStreamPosition()
    }

    override fun seekTo(position: Long) {
        remoteMediaClient?.seek(position)
        // Stored at once, so getCurrentStreamPosition has the target even while disconnected.
        currentPosition = position
    }

    override fun setCallback(callback: Playback.Callback) {
        this.callback = callback
    }

    override fun setCurrentMediaId(mediaId: String?) {
        // Only records the id; nothing loads until play.
        currentMediaId = mediaId
    }

    override fun getCurrentMediaId() = currentMediaId
}
