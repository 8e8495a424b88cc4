/*
 * Base for activities that host a playback controls fragment and show or hide it to match the
 * state of the MusicService media session. onCreate builds a MediaBrowserCompat for the service,
 * and onStart looks up the controls fragment and connects the browser. The browser exists only to
 * obtain the session token: once it connects, connectMediaController attaches a
 * MediaControllerCompat to the activity and registers a callback that re-evaluates visibility on
 * every metadata or state change. onStop undoes this by unregistering the callback and
 * disconnecting. Subclasses hear of the connection through onMediaControllerConnected and through
 * the ACTION_MEDIA_CONTROLLER_CONNECTED broadcast.
 */
package saschpe.alphaplus.mobile.app.base

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.FullScreenPlayerActivity
import saschpe.alphaplus.mobile.app.MediaBrowserProvider
import saschpe.alphaplus.mobile.app.PlaybackControlsFragment
import saschpe.alphaplus.mobile.service.MusicService
import saschpe.alphaplus.mobile.utils.NetworkHelper
import saschpe.log4k.Log

abstract class BaseActivity : ActionBarCastActivity(), MediaBrowserProvider {
    /**
     * Assigned in onStart before the browser connects, and read by the show and hide helpers, so
     * any callback must arrive after onStart.
     */
    private lateinit var controlsFragment: PlaybackControlsFragment
    override var mediaBrowser: MediaBrowserCompat? = null

    /**
     * Both handlers ignore their argument for the decision and re-read the activity's controller
     * through isPlaybackActive, so metadata and state are always judged together.
     */
    private val mediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            if (isPlaybackActive()) {
                showPlaybackControls()
            } else {
                Log.debug("hiding controls because metadata is null")
                hidePlaybackControls()
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            if (isPlaybackActive()) {
                showPlaybackControls()
            } else {
                Log.debug("hiding controls because state=${state.state}")
                hidePlaybackControls()
            }
        }
    }

    /**
     * Only a successful connection is handled; a failed or suspended connection leaves the
     * controls as they are.
     */
    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            try {
                mediaBrowser?.let { browser ->
                    connectMediaController(browser.sessionToken)
                }
            } catch (e: RemoteException) {
                Log.error("onConnected: could not connect media controller", e)
                hidePlaybackControls()
            }
        }
    }

    /**
     * Reuses the controller already attached to the activity when its token matches, otherwise
     * creates and attaches a new one. It then registers the callback, sets the initial visibility,
     * and notifies the fragment, the subclass hook and broadcast receivers, in that order.
     */
    private fun connectMediaController(token: MediaSessionCompat.Token) {
        Log.debug("token=$token")
        // For example, after a restart against the same session, the stored controller's token
        // equals the new one, so no second controller is created.
        val mediaController = MediaControllerCompat.getMediaController(this)?.takeIf { it.sessionToken == token }
                ?: MediaControllerCompat(this, token).apply {
                    MediaControllerCompat.setMediaController(this@BaseActivity, this)
                }

        mediaController.registerCallback(mediaControllerCallback)
        if (isPlaybackActive()) {
            showPlaybackControls()
        } else {
            Log.debug("hiding controls because metadata is null")
            hidePlaybackControls()
        }
        controlsFragment.onConnected()
        onMediaControllerConnected()
        // Broadcasts that the media controller is connected.
        sendBroadcast(Intent(ACTION_MEDIA_CONTROLLER_CONNECTED))
    }

    /**
     * commitAllowingStateLoss lets this run from asynchronous callbacks after the state was saved,
     * where commit would throw.
     */
    private fun hidePlaybackControls() {
        Log.debug("!")
        supportFragmentManager
                .beginTransaction()
                .hide(controlsFragment)
                .commitAllowingStateLoss()
    }

    /**
     * True only when a controller exists, its metadata is non-null and its playback state is
     * non-null and neither STATE_NONE nor STATE_ERROR. For example, paused with metadata gives
     * true, and no controller gives null == true, which is false.
     */
    private fun isPlaybackActive(): Boolean {
        Log.debug("!")

        return MediaControllerCompat.getMediaController(this)?.let {
            it.metadata != null && it.playbackState?.let { playbackState ->
                playbackState.state != PlaybackStateCompat.STATE_NONE &&
                        playbackState.state != PlaybackStateCompat.STATE_ERROR
            } == true
        } == true
    }

    private fun showPlaybackControls() {
        Log.debug("!")
        // When offline, nothing is committed, so the fragment keeps its current visibility.
        if (NetworkHelper.isOnline(this)) {
            supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(
                            R.anim.slide_in_bottom, R.anim.slide_out_bottom,
                            R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                    .show(controlsFragment)
                    .commitAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created once per activity instance; connectionCallback receives the result of each later
        // connect call.
        mediaBrowser = MediaBrowserCompat(this,
                ComponentName(this, MusicService::class.java),
                connectionCallback,
                null)
    }

    override fun onStart() {
        super.onStart()
        // The cast throws if the layout has no fragment with this id.
        controlsFragment = supportFragmentManager.findFragmentById(R.id.fragment_playback_controls) as PlaybackControlsFragment
        // Connect a media browser just to get the media session token.
        try {
            // connect is called only when the browser is not yet connected; a connect in the wrong
            // state throws IllegalStateException, which the catch absorbs.
            if (mediaBrowser == null || mediaBrowser?.isConnected?.not() == true) {
                mediaBrowser?.connect()
            }
        } catch (e: IllegalStateException) {
            // Ignored
        }
    }

    override fun onStop() {
        // Unregistering first stops the callback from committing fragment transactions once the
        // activity is stopped.
        MediaControllerCompat.getMediaController(this)?.unregisterCallback(mediaControllerCallback)
        if (mediaBrowser != null && mediaBrowser!!.isConnected) {
            mediaBrowser?.disconnect()
        }
        super.onStop()
    }

    protected fun startFullScreenActivityIfNeeded(intent: Intent?) {
        // Acts only when the extra is true, and passes the media description on as its string
        // form.
        if (intent?.getBooleanExtra(EXTRA_START_FULLSCREEN, false) == true) {
            val fullScreenIntent = Intent(this, FullScreenPlayerActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(EXTRA_CURRENT_MEDIA_DESCRIPTION,
                            intent.getParcelableExtra<Parcelable>(EXTRA_CURRENT_MEDIA_DESCRIPTION).toString())
            startActivity(fullScreenIntent)
        }
    }

    /**
     * Called after the controller is attached and the controls' visibility is set, before the
     * broadcast.
     */
    protected open fun onMediaControllerConnected() {}

    interface MediaItemSelectedListener : MediaBrowserProvider {
        fun onMediaItemSelected(item: MediaBrowserCompat.MediaItem)
    }

    companion object {
        const val ACTION_MEDIA_CONTROLLER_CONNECTED= "saschpe.alphaplus.ACTION_MEDIA_CONTROLLER_CONNECTED"
        const val EXTRA_START_FULLSCREEN = "saschpe.alphaplus.EXTRA_START_FULLSCREEN"
        const val EXTRA_CURRENT_MEDIA_DESCRIPTION = "saschpe.alphaplus.CURRENT_MEDIA_DESCRIPTION"
    }
}
