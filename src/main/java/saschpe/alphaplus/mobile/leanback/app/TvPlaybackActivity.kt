/*
 * Connects this TV screen to MusicService through a MediaBrowserCompat and mirrors the session's
 * metadata and playback state into TvPlaybackFragment. onCreate builds the browser and looks up
 * the fragment, onStart connects, and onConnected creates a MediaControllerCompat, registers
 * mediaControllerCallback and pushes the current state. Later changes flow through that callback
 * into the fragment until onStop unregisters it and disconnects.
 */
package saschpe.alphaplus.mobile.leanback.app

import android.content.ComponentName
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.fragment.app.FragmentActivity

import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.service.MusicService
import saschpe.log4k.Log

class TvPlaybackActivity : FragmentActivity() {

    /**
     * Assigned in onCreate; onStart, onStop and onConnected rely on it being set first.
     */
    private lateinit var mediaBrowser: MediaBrowserCompat

    private var playbackFragment: TvPlaybackFragment? = null

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            try {
                val mediaController = MediaControllerCompat(this@TvPlaybackActivity, mediaBrowser.sessionToken)
                // Attaching the controller to the activity lets onConnectionSuspended and onStop
                // find it again through getMediaController to unregister the callback.
                MediaControllerCompat.setMediaController(this@TvPlaybackActivity, mediaController)
                mediaController.registerCallback(mediaControllerCallback)
                val metadata = mediaController.metadata
                // With no metadata yet, neither metadata nor playback state is pushed here; the
                // fragment waits for the callback to deliver them.
                if (metadata != null) {
                    playbackFragment?.updateMetadata(metadata)
                    playbackFragment?.updatePlaybackState(mediaController.playbackState)
                }
            } catch (e: RemoteException) {
                Log.error("onConnected: could not connect media controller", e)
            }
        }

        override fun onConnectionFailed() {
            Log.debug("!")
        }

        override fun onConnectionSuspended() {
            Log.debug("!")
            // The Service has crashed. Disable transport controls until it
            // automatically reconnects
            MediaControllerCompat.getMediaController(this@TvPlaybackActivity)?.apply {
                unregisterCallback(mediaControllerCallback)
            }
            MediaControllerCompat.setMediaController(this@TvPlaybackActivity, null)
        }
    }

    private val mediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.debug("title=${metadata?.description?.title}")
            if (playbackFragment == null) {
                return
            }
            metadata?.let {
                playbackFragment?.updateMetadata(metadata)
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            Log.debug("state=$state")
            if (playbackFragment == null) {
                return
            }

            // Buffering updates are dropped, so the fragment keeps showing the last non-buffering
            // state.
            if (state.state == PlaybackStateCompat.STATE_BUFFERING) {
                // Ignore
                return
            }
            playbackFragment?.updatePlaybackState(state)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaBrowser = MediaBrowserCompat(
            this,
            ComponentName(this, MusicService::class.java),
            connectionCallback,
            null
        )
        setContentView(R.layout.fragment_playback_controls_tv)
        // The non-nullable cast throws if the layout holds no TvPlaybackFragment under this id.
        playbackFragment =
            supportFragmentManager.findFragmentById(R.id.playback_controls_fragment) as TvPlaybackFragment
    }

    override fun onStart() {
        super.onStart()
        mediaBrowser.connect()
    }

    override fun onStop() {
        // The callback is removed before disconnecting so no updates reach the fragment while
        // stopped; the next onStart reconnects and onConnected registers it again.
        MediaControllerCompat.getMediaController(this)?.apply {
            unregisterCallback(mediaControllerCallback)
        }
        mediaBrowser.disconnect()
        super.onStop()
    }
}
