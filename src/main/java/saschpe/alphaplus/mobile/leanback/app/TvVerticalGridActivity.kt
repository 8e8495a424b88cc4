/*
 * Hosts the TV grid fragment and owns the MediaBrowserCompat connection to MusicService, which the
 * fragment reads through MediaFragmentListener. The browser is built in onCreate, connected in
 * onStart and disconnected in onStop. Once the connection succeeds, a MediaControllerCompat is
 * attached to the activity, and the intent's media id and title are handed to the fragment, which
 * subscribes for that id. The fragment's click handler later uses this controller.
 */
package saschpe.alphaplus.mobile.leanback.app

import android.content.ComponentName
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import androidx.fragment.app.FragmentActivity
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.service.MusicService
import saschpe.log4k.Log

class TvVerticalGridActivity : FragmentActivity(),
        TvVerticalGridFragment.MediaFragmentListener {

    companion object {
        /**
         * Transition name used by the fragment's click handler to animate the card image into the
         * playback screen.
         */
        const val SHARED_ELEMENT_NAME = "hero"
    }

    /**
     * Assigned in onCreate, so it exists before onStart calls connect and before the fragment
     * reads it.
     */
    override lateinit var mediaBrowser: MediaBrowserCompat

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            Log.debug("session token=${mediaBrowser.sessionToken}")

            try {
                val mediaController = MediaControllerCompat(this@TvVerticalGridActivity,
                        mediaBrowser.sessionToken)
                MediaControllerCompat.setMediaController(this@TvVerticalGridActivity,
                        mediaController)
                // Called only after connecting, so the fragment subscribes with a live browser; a
                // missing MEDIA_ID extra arrives as null.
                applyIntentToFragment()
            } catch (e: RemoteException) {
                Log.error("onConnected: could not connect media controller", e)
            }
        }

        override fun onConnectionFailed() {
            Log.error("onConnectionFailed:")
        }

        override fun onConnectionSuspended() {
            Log.debug("onConnectionSuspended")
            // With the controller cleared, the fragment's click handler finds null and ignores
            // clicks until a reconnect.
            MediaControllerCompat.setMediaController(
                    this@TvVerticalGridActivity, null)
        }
    }

    private fun applyIntentToFragment() {
        val fragment = supportFragmentManager.findFragmentById(R.id.vertical_grid_fragment)
                as TvVerticalGridFragment
        fragment.setMediaId(intent.getStringExtra("saschpe.alphaplus.MEDIA_ID"))
        fragment.title = intent.getStringExtra("saschpe.alphaplus.BROWSE_TITLE")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_vertical_grid_tv)

        mediaBrowser = MediaBrowserCompat(this,
                ComponentName(this, MusicService::class.java), connectionCallback, null)
    }

    override fun onStart() {
        super.onStart()
        Log.debug("mediaBrowser connect")
        mediaBrowser.connect()
    }

    override fun onStop() {
        // Pairs with connect in onStart, so the service connection only exists while the activity
        // is visible.
        mediaBrowser.disconnect()
        super.onStop()
    }
}
