/*
 * Runs as the media browser service. Clients browse the channel tree through onLoadChildren and
 * control playback through the media session. The session's callbacks load the channels, set the
 * queue in QueueManager and then drive the current Playback. LocalPlayback is swapped for
 * CastPlayback while a cast session is connected, carrying over the media id and the playing
 * state. Every change funnels into updatePlaybackState, which publishes the state to the session
 * and then updates the notification and foreground status.
 */
package saschpe.alphaplus.mobile.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.FullScreenPlayerActivity
import saschpe.alphaplus.mobile.app.SettingsActivity
import saschpe.alphaplus.mobile.data.AlphaPlayerDatabase
import saschpe.alphaplus.mobile.data.Favorite
import saschpe.alphaplus.mobile.data.FavoriteRepository
import saschpe.alphaplus.mobile.media.MusicProvider
import saschpe.alphaplus.mobile.media.SomaMusicProviderSource
import saschpe.alphaplus.mobile.playback.CastPlayback
import saschpe.alphaplus.mobile.playback.LocalPlayback
import saschpe.alphaplus.mobile.playback.Playback
import saschpe.alphaplus.mobile.playback.QueueManager
import saschpe.alphaplus.mobile.utils.MediaIDHelper
import saschpe.log4k.Log

/**
 * The media browser service every screen connects to: serves the channel tree, owns the media
 * session and plays its queue locally or on a cast device.
 */
class MusicService : MediaBrowserServiceCompat(), QueueManager.MetadataUpdateListener, Playback.Callback {
    companion object {
        // Sent by LocalPlayback when headphones get unplugged
        const val ACTION_COMMAND = "ACTION_COMMAND"
        const val EXTRA_COMMAND = "EXTRA_COMMAND"
        const val COMMAND_PAUSE = "COMMAND_PAUSE"
        /**
         * Custom session action that toggles the current channel as a favourite.
         */
        const val CUSTOM_ACTION_THUMBS_UP = "saschpe.alphaplus.THUMBS_UP"
        /**
         * Session extras key for the cast device name; the extras are emptied when the cast
         * session ends.
         */
        const val EXTRA_CAST_NAME = "CAST_NAME"
        // Broadcast by the sleep timer
        const val ACTION_STOP = "stop"
        private const val NOTIFICATION_ID = 412
        private const val NOTIFICATION_CHANNEL_ID = "saschpe.alphaplus.PLAYBACK"
    }

    /**
     * A SupervisorJob on the main dispatcher, so one failed child coroutine does not cancel the
     * others; onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var session: MediaSessionCompat
    /**
     * Opens the full-screen player from the session and from the notification.
     */
    private lateinit var sessionActivity: PendingIntent
    private lateinit var musicProvider: MusicProvider
    private lateinit var queueManager: QueueManager
    private lateinit var localPlayback: LocalPlayback
    /**
     * The active playback, either localPlayback or a CastPlayback; every request goes through this
     * reference.
     */
    private lateinit var playback: Playback
    private lateinit var favoriteRepository: FavoriteRepository
    private var castSessionManager: SessionManager? = null
    /**
     * Last metadata given to the session, needed to rebuild the notification.
     */
    private var metadata: MediaMetadataCompat? = null
    /**
     * Last state published to the session, which updateNotification reads.
     */
    private var state = PlaybackStateCompat.STATE_NONE
    // Kept as the session's state until the next play or stop request
    private var lastError: String? = null
    /**
     * True once started with startService; handlePlayRequest starts the service only while this is
     * false.
     */
    private var started = false

    private val favoritesObserver = Observer<List<Favorite>> { favorites ->
        musicProvider.favorites = favorites.map { it.name }.toSet()
        notifyChildrenChanged(MediaIDHelper.MEDIA_ID_CHANNELS_FAVORITES)
        updatePlaybackState()
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.debug("action=${intent.action}")
            when (intent.action) {
                // A timer stop is handled like a user stop, without an error.
                ACTION_STOP -> handleStopRequest(null)
                // Playback reads the quality setting when it loads the stream, so reload it
                SettingsActivity.ACTION_STREAMING_QUALITY_CHANGED -> if (playback.isPlaying()) {
                    queueManager.currentMusic?.let {
                        // stop(false) keeps the restart quiet, so listeners see no stop between
                        // the two calls.
                        playback.stop(false)
                        playback.play(it)
                    }
                }
            }
        }
    }

    private val castSessionManagerListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(castSession: CastSession, sessionId: String) = onCastSessionConnected(castSession)
        override fun onSessionResumed(castSession: CastSession, wasSuspended: Boolean) = onCastSessionConnected(castSession)
        override fun onSessionEnded(castSession: CastSession, error: Int) {
            // Removes the cast device name from the session extras.
            session.setExtras(Bundle())
            // With resumePlaying false, local playback does not start by itself when casting ends.
            switchToPlayback(localPlayback, false)
        }
        // Remembers the position while the ending cast session can still be read.
        override fun onSessionEnding(castSession: CastSession) = playback.updateLastKnownStreamPosition()
        override fun onSessionStarting(castSession: CastSession) {}
        override fun onSessionStartFailed(castSession: CastSession, error: Int) {}
        override fun onSessionResuming(castSession: CastSession, sessionId: String) {}
        override fun onSessionResumeFailed(castSession: CastSession, error: Int) {}
        override fun onSessionSuspended(castSession: CastSession, reason: Int) {}
    }

    override fun onCreate() {
        super.onCreate()
        // The source gets the service scope, so its work is cancelled together with the service.
        musicProvider = MusicProvider(SomaMusicProviderSource(serviceScope))
        queueManager = QueueManager(musicProvider, resources, this)
        localPlayback = LocalPlayback(this, musicProvider, this, serviceScope)
        localPlayback.setCallback(this)
        playback = localPlayback

        val mediaButtonReceiver = ComponentName(this, MediaButtonReceiver::class.java)
        // Points media buttons at MediaButtonReceiver; Android S and later require an explicit
        // mutability flag on a PendingIntent.
        val mediaButtonIntent = PendingIntent.getBroadcast(this, 0, Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        session = MediaSessionCompat(this, "MusicService", mediaButtonReceiver, mediaButtonIntent)
        @Suppress("DEPRECATION")
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        session.setCallback(SessionCallback())
        sessionActivity = PendingIntent.getActivity(this, 0, Intent(this, FullScreenPlayerActivity::class.java), immutableFlag())
        session.setSessionActivity(sessionActivity)
        session.setExtras(Bundle())
        // Publishing the token lets connected browsers build a controller for this session.
        sessionToken = session.sessionToken
        // Publishes an initial state before any client acts.
        updatePlaybackState()

        favoriteRepository = FavoriteRepository(AlphaPlayerDatabase.getDatabase(this).favoriteDao())
        // observeForever has no lifecycle, so onDestroy removes the observer itself.
        favoriteRepository.favorites.observeForever(favoritesObserver)

        val filter = IntentFilter(ACTION_STOP).apply { addAction(SettingsActivity.ACTION_STREAMING_QUALITY_CHANGED) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported on Android 13 and later, so broadcasts from other apps do not reach it.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the playback notification silent.
            getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(
                NOTIFICATION_CHANNEL_ID, getString(R.string.notification_channel_playback), NotificationManager.IMPORTANCE_LOW))
        }

        // Throws without Play services
        try {
            // Stays null without Play services, and then cast listeners are never added or
            // removed.
            castSessionManager = CastContext.getSharedInstance(this).sessionManager.apply {
                addSessionManagerListener(castSessionManagerListener, CastSession::class.java)
            }
        } catch (e: RuntimeException) {
            Log.error("No cast context: $e")
        }
    }

    override fun onStartCommand(startIntent: Intent?, flags: Int, startId: Int): Int {
        started = true
        // A pause command sent by LocalPlayback; any other command is ignored.
        if (startIntent?.action == ACTION_COMMAND) {
            if (startIntent.getStringExtra(EXTRA_COMMAND) == COMMAND_PAUSE) {
                handlePauseRequest()
            }
        } else {
            // Every other start intent, including a null one, goes to the media button handling.
            MediaButtonReceiver.handleIntent(session, startIntent)
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stops playback and leaves the foreground before the session is released.
        handleStopRequest(null)
        castSessionManager?.removeSessionManagerListener(castSessionManagerListener, CastSession::class.java)
        favoriteRepository.favorites.removeObserver(favoritesObserver)
        unregisterReceiver(receiver)
        serviceScope.cancel()
        session.release()
        super.onDestroy()
    }

    /**
     * Every client gets the same root, with no check of the package.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
        BrowserRoot(MediaIDHelper.MEDIA_ID_ROOT, null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        Log.debug("parentId=$parentId")
        // detach lets the result be sent later, from the coroutine, once the channels are loaded.
        result.detach()
        serviceScope.launch {
            musicProvider.retrieveMedia()
            // An unknown parent id gets an empty list.
            result.sendResult(musicProvider.getChildren(parentId, resources).toMutableList())
        }
    }

    override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
        this.metadata = metadata
        session.setMetadata(metadata)
        updateNotification()
    }

    override fun onCompletion() = handleStopRequest(null)

    override fun onPlaybackStatusChanged(state: Int) = updatePlaybackState()

    override fun onError(error: String) = handleStopRequest(error)

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() = withMusic {
            // Plays the current item, or a random channel when nothing is queued; if there are no
            // channels at all, stops with the load error.
            if (queueManager.currentMusic != null || queueManager.setRandomQueue()) handlePlayRequest() else handleStopRequest(loadError())
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) = withMusic {
            // A missing or unknown media id ends in a stop with an error.
            if (mediaId != null && queueManager.setQueueFromMusic(mediaId)) handlePlayRequest() else handleStopRequest(noChannelError())
        }

        override fun onPlayFromSearch(query: String?, extras: Bundle?) = withMusic {
            // A null or blank query plays a random channel.
            val found = if (query.isNullOrBlank()) queueManager.setRandomQueue() else queueManager.setQueueFromSearch(query)
            if (found) handlePlayRequest() else handleStopRequest(noChannelError())
        }

        override fun onPause() = handlePauseRequest()

        override fun onStop() = handleStopRequest(null)

        override fun onSkipToNext() {
            // With an empty queue, skipping does nothing.
            if (queueManager.skipQueuePosition(1)) handlePlayRequest()
        }

        override fun onSkipToPrevious() {
            if (queueManager.skipQueuePosition(-1)) handlePlayRequest()
        }

        override fun onCustomAction(action: String, extras: Bundle?) {
            if (action == CUSTOM_ACTION_THUMBS_UP) {
                // Without a current channel the action is ignored.
                val musicId = currentMusicId() ?: return
                serviceScope.launch {
                    favoriteRepository.toggle(musicId)
                    // The set is flipped here as well, so the star reflects the toggle before the
                    // observer delivers the stored list.
                    musicProvider.favorites = musicProvider.favorites.let { if (musicId in it) it - musicId else it + musicId }
                    notifyChildrenChanged(MediaIDHelper.MEDIA_ID_CHANNELS_FAVORITES)
                    updatePlaybackState()
                }
            }
        }
    }

    /**
     * Runs block once the channels are loaded.
     */
    private fun withMusic(block: () -> Unit) {
        serviceScope.launch {
            musicProvider.retrieveMedia()
            // The block runs on the main thread after retrieveMedia, so queue calls see the loaded
            // map.
            block()
        }
    }

    /**
     * Uses the source's first error, or a generic message when it reported none.
     */
    private fun loadError() = musicProvider.errors.firstOrNull() ?: getString(R.string.error_loading_media)

    /**
     * An empty provider means loading failed, so its error takes precedence over the no-channel
     * message.
     */
    private fun noChannelError() = if (musicProvider.isEmpty) loadError() else getString(R.string.no_channel_found)

    /**
     * Strips the category path, leaving the id that the provider and the favourites use.
     */
    private fun currentMusicId() = queueManager.currentMusic?.description?.mediaId?.let { MediaIDHelper.extractMusicIDFromMediaID(it) }

    private fun handlePlayRequest() {
        val item = queueManager.currentMusic ?: return
        Log.debug("mediaId=${item.description.mediaId}")
        // A new play request clears any error still shown.
        lastError = null
        if (!started) {
            // Keeps playing when the screens unbind
            startService(Intent(applicationContext, MusicService::class.java))
        }
        session.isActive = true
        session.setQueue(queueManager.queue)
        // Metadata is pushed only when the channel changes, for example not when play is pressed
        // again on the channel the playback already holds.
        if (item.description.mediaId != playback.getCurrentMediaId()) {
            queueManager.updateMetadata()
        }
        // play runs before updatePlaybackState, so the published state already includes what play
        // reported, such as buffering.
        playback.play(item)
        updatePlaybackState()
    }

    private fun handlePauseRequest() {
        playback.pause()
        updatePlaybackState()
    }

    private fun handleStopRequest(error: String?) {
        Log.debug("error=$error")
        // true lets the playback stop its output and tell the callback.
        playback.stop(true)
        lastError = error
        session.isActive = false
        updatePlaybackState()
        // Cleared so the next play request starts the service again.
        started = false
        stopSelf()
    }

    private fun onCastSessionConnected(castSession: CastSession) {
        // Clients read the cast device name from these extras.
        session.setExtras(Bundle().apply { putString(EXTRA_CAST_NAME, castSession.castDevice?.friendlyName) })
        switchToPlayback(CastPlayback(this, musicProvider, castSession, serviceScope), true)
    }

    private fun switchToPlayback(newPlayback: Playback, resumePlaying: Boolean) {
        // Read before stop, which changes the old playback's state.
        val wasPlaying = playback.isPlaying()
        val mediaId = playback.getCurrentMediaId()
        playback.stop(false)
        newPlayback.setCallback(this)
        // The media id moves over, so handlePlayRequest can tell whether a later request is for
        // the same channel.
        newPlayback.setCurrentMediaId(mediaId)
        // start comes before play, so a CastPlayback has its status callback registered when the
        // load is sent.
        newPlayback.start()
        playback = newPlayback
        queueManager.currentMusic?.let {
            // Resumes only when asked and when the old playback was playing.
            if (resumePlaying && wasPlaying) playback.play(it)
        }
        updatePlaybackState()
    }

    private fun updatePlaybackState() {
        val error = lastError
        // A stored error overrides the playback's own state.
        state = if (error != null) PlaybackStateCompat.STATE_ERROR else playback.getState()
        // Play/pause, stop and the two play-from actions are always offered. Pause or play is
        // added depending on whether playback is playing, and skipping only with more than one
        // queued item.
        var actions = PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
        actions = actions or if (playback.isPlaying()) PlaybackStateCompat.ACTION_PAUSE else PlaybackStateCompat.ACTION_PLAY
        if (queueManager.queue.size > 1) {
            actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        }
        val builder = PlaybackStateCompat.Builder().setActions(actions)
        currentMusicId()?.let {
            // The star shows whether the current channel is a favourite.
            val icon = if (musicProvider.isFavorite(it)) R.drawable.ic_star else R.drawable.ic_star_border
            builder.addCustomAction(CUSTOM_ACTION_THUMBS_UP, getString(R.string.favorite_channel), icon)
        }
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, error)
        }
        // Lets clients highlight the current queue entry by its position id.
        queueManager.currentMusic?.let { builder.setActiveQueueItemId(it.queueId) }
        // Speed 1.0 and the current elapsed time let clients extrapolate the position from this
        // update.
        builder.setState(state, playback.getCurrentStreamPosition(), 1.0f, SystemClock.elapsedRealtime())
        session.setPlaybackState(builder.build())
        updateNotification()
    }

    /**
     * In the foreground with a media notification while playing, notification only while paused.
     */
    private fun updateNotification() {
        val metadata = metadata
        when {
            // With no metadata, or a state other than playing, buffering or paused, the service
            // leaves the foreground and removes the notification; playing and buffering fall
            // through to startForeground.
            metadata == null || (state != PlaybackStateCompat.STATE_PLAYING && state != PlaybackStateCompat.STATE_BUFFERING
                    && state != PlaybackStateCompat.STATE_PAUSED) -> {
                @Suppress("DEPRECATION")
                stopForeground(true)
                NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
            }
            // Paused leaves the foreground but keeps the notification, so its play action stays
            // available.
            state == PlaybackStateCompat.STATE_PAUSED -> {
                @Suppress("DEPRECATION")
                stopForeground(false)
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification(metadata, false))
            }
            else -> startForeground(NOTIFICATION_ID, buildNotification(metadata, true))
        }
    }

    /**
     * The single action is stop while playing and play while paused, and the compact view shows it
     * at index 0; dismissing the notification sends a stop key.
     */
    private fun buildNotification(metadata: MediaMetadataCompat, playing: Boolean) =
        NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setStyle(MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(0))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(metadata.description.title)
            .setContentText(metadata.description.subtitle)
            .setContentIntent(sessionActivity)
            .setDeleteIntent(mediaButtonPendingIntent(KeyEvent.KEYCODE_MEDIA_STOP))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .addAction(if (playing) {
                NotificationCompat.Action(R.drawable.ic_stop_48dp, getString(R.string.play_stop), mediaButtonPendingIntent(KeyEvent.KEYCODE_MEDIA_STOP))
            } else {
                NotificationCompat.Action(R.drawable.ic_play_arrow_48dp, getString(R.string.play_stop), mediaButtonPendingIntent(KeyEvent.KEYCODE_MEDIA_PLAY))
            })
            .build()

    /**
     * The key code doubles as the request code, so the stop and play intents, which differ only in
     * extras, do not replace each other.
     */
    private fun mediaButtonPendingIntent(keyCode: Int) = PendingIntent.getBroadcast(this, keyCode,
        Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(ComponentName(this, MediaButtonReceiver::class.java))
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), immutableFlag())

    /**
     * FLAG_IMMUTABLE exists only from Android M on; earlier versions get no flag.
     */
    private fun immutableFlag() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
}
