/*
 * Streams one queue item at a time through ExoPlayer and manages the Android resources around it:
 * audio focus, the becoming-noisy receiver and a Wi-Fi lock. play() records the media id, requests
 * focus, then resolves the stream URL from the music provider on an IO coroutine and, on the main
 * thread, creates or reuses the player, attaches a metadata output, prepares the source and
 * applies the focus state. ICY metadata from the stream rewrites the track metadata and starts
 * Discogs lookups, whose results are published only while currentMediaId still matches. Focus
 * changes pass through audioFocusState into applyAudioFocus, which pauses, ducks or restores
 * volume. pause() keeps the player, while stop() destroys it and republishes the provider's own
 * track metadata.
 */
package saschpe.alphaplus.mobile.playback

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.icy.IcyHeaders
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Response

import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.media.MusicProvider
import saschpe.alphaplus.mobile.service.MusicService
import saschpe.alphaplus.mobile.utils.MediaIDHelper
import saschpe.alphaplus.mobile.utils.PreferenceHelper
import saschpe.alphaplus.mobile.utils.StreamHelper
import saschpe.discogs.Discogs
import saschpe.discogs.model.database.Search
import saschpe.discogs.model.release.Release
import saschpe.log4k.Log

/**
 * coroutineScope runs both the stream load in play() and the Discogs lookups; every player call
 * and every listener publication from those coroutines is switched to Dispatchers.Main.
 */
class LocalPlayback(context: Context,
                    private val musicProvider: MusicProvider,
                    private val metadataUpdateListener: QueueManager.MetadataUpdateListener,
                    private val coroutineScope: CoroutineScope) : Playback {

    companion object {
        // The volume we set the media player to when we lose audio focus, but are allowed to reduce
        // the volume instead of stopping playback.
        const val VOLUME_DUCK = 0.2f

        // The volume we set the media player when we have audio focus.
        const val VOLUME_NORMAL = 1.0f
    }

    /**
     * Set to true by play() and, on a transient focus loss, to the player's playWhenReady;
     * applyAudioFocus consumes it to resume playback, and while it is true isPlaying() reports
     * true even before the player runs.
     */
    private var playOnFocusGain: Boolean = false
    private var callback: Playback.Callback? = null

    // Do we have the noisy receiver registered? Avoid registering (and unregistering) multiple times.
    private var receiverRegistered: Boolean = false

    /**
     * play() compares the incoming id against this value to decide between loading a new stream
     * and resuming; the Discogs callbacks compare against it to drop results that belong to an
     * earlier item.
     */
    private var currentMediaId: String? = null
    // The stream load of the last play(), cancelled when a later play() or stop() supersedes it
    private var loadJob: Job? = null

    // 0: no focus, 1: focus lost but ducking is allowed, 2: focused
    private var audioFocusState: Int = AudioManager.AUDIOFOCUS_NONE

    // On API 26 we use an AudioFocusRequest object instead of a call to AudioManager.requestAudioFocus.
    private var audioFocusRequest: Any? = null

    /**
     * Null before the first stream loads and again after stop(); playerReleased then separates
     * STATE_STOPPED (after a release) from STATE_NONE (never played) in getState().
     */
    private var exoPlayer: SimpleExoPlayer? = null
    private var metadataOutput: MetadataOutput? = null
    private var playerReleased = false

    /**
     * Created once in init, acquired each time play() prepares a stream, and released by every
     * releasePlayer call, whether or not the player itself is released.
     */
    private val wifiLock: WifiManager.WifiLock
    /**
     * The constructor context is narrowed to the application context; the player, receivers,
     * services and preference reads all go through this field.
     */
    private val context: Context = context.applicationContext
    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val playerEventListener = PlayerEventListener()

    // Receiver (BroadcastReceiver) that's triggered when audio output becomes "noisy", e.g. because
    // headphones got disconnected (check documentation of the "AUDIO_BECOMING_NOISY" action).
    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The pause is sent as a COMMAND_PAUSE intent to MusicService instead of calling
            // pause() here, and only when isPlaying() is true, so an idle player does not start
            // the service.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
                Log.debug("Headphones disconnected.")
                // Ask the music service to pause playback
                if (isPlaying()) {
                    val pauseIntent = Intent(context, MusicService::class.java).setAction(MusicService.ACTION_COMMAND).putExtra(MusicService.EXTRA_COMMAND, MusicService.COMMAND_PAUSE)
                    // From API 26 onward the service is started with startForegroundService; older
                    // releases use startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this@LocalPlayback.context.startForegroundService(pauseIntent)
                    } else {
                        this@LocalPlayback.context.startService(pauseIntent)
                    }
                }
            }
        }
    }

    /**
     * One user agent string is shared by the Discogs client and the ExoPlayer data source factory
     * in play().
     */
    private val userAgent: String = Util.getUserAgent(this.context, this.context.getString(R.string.app_name))
    /**
     * Client for the database search and release requests made in updateTrackFromIcyInfo.
     */
    private val discogs = Discogs(userAgent, "YOUR_DISCOGS_CONSUMER_KEY", "YOUR_DISCOGS_CONSUMER_SECRET")

    init {
        // Create the Wifi lock (this does not acquire the lock, this just creates it)
        wifiLock = (this.context.getSystemService(Context.WIFI_SERVICE) as WifiManager).createWifiLock(WifiManager.WIFI_MODE_FULL, "uAmp_lock")
    }

    /**
     * Called by AudioManager on audio focus changes.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Log.debug("focusChange=" + focusChange)
        // Example: a transient loss while playing stores playOnFocusGain = true and state NONE, so
        // the player pauses; a later GAIN sets state 2 and applyAudioFocus restarts playback. A
        // permanent LOSS does not set playOnFocusGain. Focus values not listed leave the state
        // unchanged.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> audioFocusState = 2
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Lost focus for an unbounded amount of time.
                audioFocusState = AudioManager.AUDIOFOCUS_NONE
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Lost focus for a short time, but we have to stop playback. Remember whether to
                // resume once focus is regained.
                audioFocusState = AudioManager.AUDIOFOCUS_NONE
                playOnFocusGain = exoPlayer?.playWhenReady ?: false
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level.
                audioFocusState = 1
            }
        }

        // Without a player there is nothing to adjust; the stored state is applied once play()
        // finishes loading and calls applyAudioFocus.
        if (exoPlayer != null) {
            applyAudioFocus()
        }
    }

    /**
     * Adjust playback to fit its current audio focus state.
     */
    internal fun applyAudioFocus() {
        Log.debug("currentAudioFocusState=" + audioFocusState)
        // NONE goes through pause(), which also drops the Wi-Fi lock and the noisy receiver; any
        // other state keeps playback alive, so the receiver is registered again.
        if (audioFocusState == AudioManager.AUDIOFOCUS_NONE) {
            // No focus: pause playback
            pause()
        } else {
            registerNoisyReceiver()
            if (audioFocusState == 1) {
                // We are permitted to "duck" -> just lower the volume and keep playing.
                exoPlayer?.setVolume(VOLUME_DUCK)
            } else {
                exoPlayer?.setVolume(VOLUME_NORMAL)
            }
            // If we were playing when we lost focus, we need to resume playing.
            if (playOnFocusGain) {
                exoPlayer?.playWhenReady = true
                // Cleared after use so that a later focus change does not restart playback a
                // second time.
                playOnFocusGain = false
            }
        }
    }

    /**
     * Will get possible Audio focus.
     *
     * Call this before playing exoPlayer's stream.
     */
    private fun requestAudioFocus() {
        Log.debug("!")
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ a new AudioFocusRequest is built on each call and kept so
            // abandonAudioFocus can release that same request; because delayed gain is accepted, a
            // delayed result maps to NONE here and the later GAIN callback raises the state to 2.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(audioFocusChangeListener).setAcceptsDelayedFocusGain(true).build()
            audioManager.requestAudioFocus(audioFocusRequest as AudioFocusRequest)
        } else {
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
        audioFocusState = if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) 2 else AudioManager.AUDIOFOCUS_NONE
    }

    /** Abandon audio focus. */
    private fun abandonAudioFocus() {
        Log.debug("!")
        // Before any request has been built on API 26+, abandoning falls back to the
        // listener-based call.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest as AudioFocusRequest)
            } else {
                audioManager.abandonAudioFocus(audioFocusChangeListener)
            }
        } else {
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
        // The state is cleared only when the abandon call reports success; otherwise the previous
        // focus state remains.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            audioFocusState = AudioManager.AUDIOFOCUS_NONE
    }

    /** Unregisters the noisy receiver if it is registered. */
    private fun unregisterNoisyReceiver() {
        // An IllegalArgumentException from unregistering is swallowed, and the flag is reset
        // either way, so a later register call is not skipped.
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(becomingNoisyReceiver)
            } catch (_: IllegalArgumentException) {
                // ignore
            }
            receiverRegistered = false
        }
    }

    /** Registers the noisy receiver unless it is already registered. */
    private fun registerNoisyReceiver() {
        if (!receiverRegistered) {
            context.registerReceiver(becomingNoisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            receiverRegistered = true
        }
    }

    /**
     * Will properly release possible held resources including the audio lock.
     *
     * @param releasePlayer takes care of the player itself if true
     */
    internal fun releasePlayer(releasePlayer: Boolean) {
        Log.debug("releasePlayer=" + releasePlayer)

        // pause() and the stream load in play() pass false and keep the player for reuse; only
        // stop() passes true. A release sets playerReleased so getState reports STOPPED, and
        // clears playOnFocusGain so a later focus gain cannot resume.
        if (releasePlayer) {
            exoPlayer?.let {
                it.release()
                it.removeListener(playerEventListener)
                exoPlayer = null
                playerReleased = true
                playOnFocusGain = false
            }
        }

        // The Wi-Fi lock is dropped on every call, so a paused or reloading stream does not keep
        // Wi-Fi awake until play() acquires the lock again.
        if (wifiLock.isHeld) {
            try {
                wifiLock.release()
            } catch (_: RuntimeException) {
                Log.error("releaseResources: RuntimeException in wifiLock.release()")
            }
        }
    }

    internal inner class PlayerEventListener : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // IDLE, BUFFERING and READY are reported through getState(), so READY becomes PLAYING
            // or PAUSED depending on playWhenReady; ENDED is reported as a completion instead.
            when (playbackState) {
                Player.STATE_IDLE,
                Player.STATE_BUFFERING,
                Player.STATE_READY -> callback?.onPlaybackStatusChanged(getState())
                Player.STATE_ENDED -> callback?.onCompletion()
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // The message of the exception that matches the error type is used, and a null message
            // becomes an empty string, so the report reads "onPlayerError: what=".
            val what = when (error.type) {
                ExoPlaybackException.TYPE_SOURCE -> error.sourceException.message ?: ""
                ExoPlaybackException.TYPE_RENDERER -> error.rendererException.message ?: ""
                ExoPlaybackException.TYPE_UNEXPECTED -> error.unexpectedException.message ?: ""
                else -> "Unknown: $error"
            }
            Log.error("onPlayerError: what=$what")
            callback?.onError("onPlayerError: what=$what")
        }
    }

    /**
     * Shifts the fields: the old artist becomes the album, the old title becomes the artist, and
     * the ICY title becomes the title. For example, artist "A", title "B" and ICY title "X - Y"
     * give album "A", artist "B", title "X - Y". play() passes its own track each time, so
     * repeated ICY titles do not cascade.
     */
    internal fun updateTrackFromIcyInfo(track: MediaMetadataCompat?, icyInfo: IcyInfo) {
        // Start with the last track metadata
        val builder = MediaMetadataCompat.Builder(track)
                .putText(MediaMetadataCompat.METADATA_KEY_ALBUM, track?.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, track?.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .putText(MediaMetadataCompat.METADATA_KEY_TITLE, icyInfo.title)
        // The channel website is set only for a non-blank ICY URL; otherwise any value already in
        // the track is kept.
        if (!icyInfo.url.isNullOrBlank()) {
            builder.putText("__CHANNEL_WEBSITE__", icyInfo.url)
        }
        var updatedTrack = builder.build()
        // The ICY-based metadata is published at once, before any Discogs lookup starts.
        metadataUpdateListener.onMetadataChanged(updatedTrack)
        // Discogs answers that come after another item started are not published
        val mediaId = currentMediaId

        coroutineScope.launch {
            icyInfo.title?.let { title ->
                // The ICY title is expected as "artist - track"
                val parts = title.split(" - ")
                // For "Artist - Song" the search uses artist "Artist" and track "Song"; for
                // "Artist - Song - Live" only "Song" is used as the track; a title with no " - "
                // becomes the artist, with an empty track.
                val artist = parts[0]
                val trackName = if (parts.size > 1) parts[1] else ""
                discogs.database.search(hashMapOf("artist" to artist,
                        "track" to trackName)).enqueue(object : retrofit2.Callback<Search> {
                    override fun onFailure(call: Call<Search>, t: Throwable) {
                        Log.info("onIcyMetaData: Discogs database search request error!")
                    }

                    @SuppressLint("WrongConstant")
                    override fun onResponse(call: Call<Search>, response: Response<Search>) {
                        // A null body, such as from an error response, or an empty result list
                        // ends the lookup without publishing anything further.
                        response.body()?.let { search ->
                            if (search.results.isNullOrEmpty()) {
                                // Nothing found, stop here
                                return@let
                            }
                            val result = search.results?.first()
                            // Only the first search result is used. Its URI becomes the artist
                            // website, and updatedTrack is reassigned, so the album-art step below
                            // builds on this version.
                            if (result?.uri != null) {
                                updatedTrack = MediaMetadataCompat.Builder(updatedTrack)
                                        .putText("__ARTIST_WEBSITE__", "http://www.discogs.com/${result.uri}").build()
                                coroutineScope.launch(Dispatchers.Main) {
                                    if (mediaId == currentMediaId) metadataUpdateListener.onMetadataChanged(updatedTrack)
                                }
                            }

                            // The release request uses the first result's id as a string and is
                            // sent whether or not that result had a URI.
                            discogs.release.release(result?.id.toString()).enqueue(object : retrofit2.Callback<Release> {
                                override fun onFailure(call: Call<Release>, t: Throwable) {
                                    coroutineScope.launch(Dispatchers.Main) {
                                        Log.error("onIcyMetaData: Discogs release request error!")
                                    }
                                }

                                override fun onResponse(call: Call<Release>, response: Response<Release>) {
                                    response.body()?.let { release ->
                                        if (release.images.isNullOrEmpty()) {
                                            return@let
                                        }
                                        // The first release image's resource URL becomes the album
                                        // art URI; a release with no images ends here.
                                        release.images?.first()?.let { image ->
                                            val albumArtTrack = MediaMetadataCompat.Builder(updatedTrack)
                                                    .putText(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, image.resourceUrl).build()
                                            coroutineScope.launch(Dispatchers.Main) {
                                                if (mediaId == currentMediaId) metadataUpdateListener.onMetadataChanged(albumArtTrack)
                                            }
                                        }
                                    }
                                }
                            })
                        }
                    }
                })
            }
        }
    }

    /**
     * IDLE and ENDED both count as paused, and READY depends on playWhenReady.
     */
    override fun getState(): Int {
        return exoPlayer?.let {
            when (it.playbackState) {
                Player.STATE_IDLE -> PlaybackStateCompat.STATE_PAUSED
                Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
                Player.STATE_READY -> {
                    if (it.playWhenReady) {
                        PlaybackStateCompat.STATE_PLAYING
                    } else {
                        PlaybackStateCompat.STATE_PAUSED
                    }
                }
                Player.STATE_ENDED -> PlaybackStateCompat.STATE_PAUSED
                else -> PlaybackStateCompat.STATE_NONE
            }
        } ?: if (playerReleased) {
            PlaybackStateCompat.STATE_STOPPED
        } else {
            PlaybackStateCompat.STATE_NONE
        }
    }

    /**
     * Always reports connected; no connection state is tracked.
     */
    override fun isConnected() = true

    /**
     * Also true between play() and the player actually starting, because playOnFocusGain is set
     * first.
     */
    override fun isPlaying() = playOnFocusGain || exoPlayer?.playWhenReady == true

    override fun getCurrentStreamPosition(): Long {
        // Returns 0 when no player exists.
        return exoPlayer?.currentPosition ?: 0
    }

    /**
     * No-op; the position is always read live from the player.
     */
    override fun updateLastKnownStreamPosition() {}

    @SuppressLint("WrongConstant")
    override fun play(item: MediaSessionCompat.QueueItem) {
        Log.debug("!")
        // Set before focus is requested, so the applyAudioFocus call at the end of the load starts
        // playback once focus is held.
        playOnFocusGain = true
        requestAudioFocus()
        registerNoisyReceiver()

        item.description.mediaId.let { mediaId ->
            val mediaHasChanged = !TextUtils.equals(mediaId, currentMediaId)
            // For the same item with a live player, only applyAudioFocus runs, which resumes
            // playback; the load coroutine then skips its body.
            if (mediaHasChanged) {
                currentMediaId = mediaId
            } else if (exoPlayer != null) {
                // The live player of this item only resumes
                applyAudioFocus()
            }

            // A load started by an earlier play() is cancelled, along with its main-thread child,
            // so a superseded stream is not prepared.
            loadJob?.cancel()
            loadJob = coroutineScope.launch(Dispatchers.IO) {
                if (mediaHasChanged || exoPlayer == null) {
                    // Only the Wi-Fi lock is released here; an existing player is kept and
                    // receives the new source.
                    releasePlayer(false)
                    // track is a var because IcyHeaders entries rewrite it, and later ICY titles
                    // build on that rewritten version.
                    var track = musicProvider.getMusic(MediaIDHelper.extractMusicIDFromMediaID(currentMediaId!!))
                    // The stream URL is picked from the track metadata according to the mobile
                    // streaming quality preference.
                    val source = StreamHelper.fromMediaMetadata(track,
                            PreferenceHelper.getMobileStreamingQuality(context))

                    // Without a stream URL the load ends here, and no player is created or
                    // prepared.
                    val uri = Uri.parse(source ?: return@launch)

                    // The player is created and driven on the main thread, while the provider and
                    // preference lookups above run on IO.
                    launch(Dispatchers.Main) {
                        // Create the player if there is none yet
                        if (exoPlayer == null) {
                            exoPlayer = SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context))
                                    .setTrackSelector(DefaultTrackSelector()).setLoadControl(DefaultLoadControl()).build()
                            exoPlayer?.addListener(playerEventListener)
                        }

                        // Set the audio to attributes for music playback
                        exoPlayer?.setAudioAttributes(AudioAttributes.Builder()
                                .setContentType(C.CONTENT_TYPE_MUSIC)
                                .setUsage(C.USAGE_MEDIA)
                                .build(), false)

                        // A reused player drops the previous stream's output, whose track is stale.
                        metadataOutput?.let { exoPlayer?.removeMetadataOutput(it) }
                        // Each metadata batch can hold several entries; headers and ICY info are
                        // handled separately, and other entry types are ignored.
                        metadataOutput = object : MetadataOutput {
                            override fun onMetadata(metadata: Metadata) {
                                val length = metadata.length()
                                for (i in 0 until length) {
                                    val entry = metadata[i]
                                    if (entry is IcyHeaders) {
                                        Log.debug("IcyHeaders $entry")
                                        // Keep the station website in the current track metadata
                                        track = MediaMetadataCompat.Builder(track)
                                                .putText("__CHANNEL_WEBSITE__", entry.url).build()
                                        // The station website is published immediately and kept in
                                        // track, so later ICY titles still carry it.
                                        metadataUpdateListener.onMetadataChanged(track)
                                    }
                                    if (entry is IcyInfo) {
                                        Log.debug("IcyInfo $entry")
                                        updateTrackFromIcyInfo(track, entry)
                                    }
                                }
                            }
                        }
                        // The new output is attached after the previous one was removed, so only
                        // the current stream's metadata is handled.
                        exoPlayer?.addMetadataOutput(metadataOutput!!)

                        // Prepare exoPlayer source
                        val mediaSource = ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context, userAgent)).createMediaSource(uri)
                        // Preparing with a new source replaces whatever the reused player was
                        // playing before.
                        exoPlayer?.prepare(mediaSource)

                        // Hold the Wi-Fi lock while streaming
                        wifiLock.acquire()

                        // Apply the current audio focus state
                        applyAudioFocus()
                    }
                }
            }
        }
    }

    /**
     * The player and currentMediaId are kept, so play() with the same item only resumes. The Wi-Fi
     * lock and the noisy receiver are dropped.
     */
    override fun pause() {
        Log.debug("!")
        exoPlayer?.playWhenReady = false
        releasePlayer(false)
        unregisterNoisyReceiver()
    }

    override fun seekTo(position: Long) {
        Log.debug("position=" + position)
        // Seeking needs a live player; the noisy receiver is registered again, since a pause may
        // have removed it.
        if (exoPlayer != null) {
            registerNoisyReceiver()
            exoPlayer?.seekTo(position)
        }
    }

    override fun setCallback(callback: Playback.Callback) {
        this.callback = callback
    }

    /**
     * Overwrites the id that play() compares against to decide whether to load a new stream.
     */
    override fun setCurrentMediaId(mediaId: String?) {
        currentMediaId = mediaId
    }

    /**
     * No-op; playback is started through play().
     */
    override fun start() {
        Log.debug("!")
    }

    /**
     * Order: focus is abandoned, any pending load is cancelled so it cannot create a new player,
     * and then the player is destroyed.
     */
    override fun stop(notifyListeners: Boolean) {
        Log.debug("!")
        abandonAudioFocus()
        loadJob?.cancel()
        releasePlayer(true)
        unregisterNoisyReceiver()

        // The provider's own metadata is published again, replacing the values rewritten from ICY
        // and Discogs data.
        currentMediaId?.let { mediaId ->
            val track = musicProvider.getMusic(MediaIDHelper.extractMusicIDFromMediaID(mediaId))
            metadataUpdateListener.onMetadataChanged(track)
        }
    }

    override fun getCurrentMediaId(): String? {
        return currentMediaId
    }

    /**
     * No-op; the state is always derived from the player in getState().
     */
    override fun setState(state: Int) {
        // Nothing to do for this setter
    }

}
