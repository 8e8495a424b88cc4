/*
 * Renders a compact playback bar (title, artist, album art, a play/stop button and an optional
 * cast line) from the activity's MediaControllerCompat. onStart pulls the current metadata and
 * playback state through onConnected and registers mediaCallback, whose events re-render the same
 * views until onStop unregisters it. onViewCreated wires the button to the transport controls and
 * a tap on the whole bar to the full-screen player. It also creates a Billing instance whose
 * purchase result decides whether a banner ad is loaded. That instance is queried in onResume and
 * destroyed in onStop.
 */
package saschpe.alphaplus.mobile.app

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar

import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.base.BaseActivity
import saschpe.alphaplus.mobile.billing.Billing
import saschpe.alphaplus.mobile.billing.BillingConstants
import saschpe.alphaplus.mobile.glide.module.GlideApp
import saschpe.alphaplus.mobile.service.MusicService
import saschpe.alphaplus.mobile.utils.AdHelper
import saschpe.log4k.Log

class PlaybackControlsFragment : Fragment() {

    /**
     * Null until onViewCreated runs, so the safe calls in onResume and onStop do nothing before
     * then.
     */
    private var billing: Billing? = null

    /**
     * The same instance is passed to both registerCallback and unregisterCallback, so
     * unregistering removes exactly what onConnected added.
     */
    private val mediaCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // A null metadata update is ignored, so the views keep showing the last known track.
            if (metadata != null) {
                Log.debug(
                    "Received metadata state change to mediaId=${metadata.description.mediaId}"
                            + ", song=${metadata.description.title}")
                updateMetadata(metadata)
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            Log.debug("Received playback state change to state=${state.state}")
            updatePlaybackState(state)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_playback_controls, container, false)
    }

    override fun onResume() {
        super.onResume()
        // 0 is the billing client's OK response code
        if (billing?.billingClientResponseCode == 0) {
            billing?.queryPurchases()
        }
    }

    override fun onStart() {
        super.onStart()
        Log.debug("!")
        val controller = MediaControllerCompat.getMediaController(requireActivity())

        // With no controller attached yet, nothing is rendered or registered here. onConnected
        // rechecks both the activity and the controller itself, so it is also safe to call
        // directly.
        if (controller != null) {
            onConnected()
        }
    }

    /**
     * Pushes the controller's current metadata and state before registering the callback, so the
     * views are correct at once rather than only after the next change event.
     */
    fun onConnected() {
        activity?.let { fragmentActivity ->
            MediaControllerCompat.getMediaController(fragmentActivity)?.let { mediaController ->
                updateMetadata(mediaController.metadata)
                updatePlaybackState(mediaController.playbackState)
                mediaController.registerCallback(mediaCallback)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        Log.debug("!")
        val controller = MediaControllerCompat.getMediaController(requireActivity())

        if (controller != null) {
            // After unregistering, late events are no longer delivered. The activity-null guards
            // in the update methods cover callbacks that arrive after detach.
            controller.unregisterCallback(mediaCallback)
        }
        billing?.destroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.playStop).isEnabled = true

        view.findViewById<ImageButton>(R.id.playStop).setOnClickListener {
            MediaControllerCompat.getMediaController(requireActivity())?.let { mediaController ->
                val state = mediaController.playbackState?.state ?: PlaybackStateCompat.STATE_NONE

                Log.debug("Play button pressed, in state=${state}")
                mediaController.transportControls?.let { transportControls ->
                    if (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_NONE) {
                        transportControls.play()
                    } else if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_CONNECTING) {
                        transportControls.stop()
                    }
                }
            }
        }

        view.setOnClickListener {
            // The current track's description is attached only when the controller has metadata.
            // FLAG_ACTIVITY_SINGLE_TOP reuses the player activity if it is already on top instead
            // of stacking a second copy.
            val fullPlayerIntent = Intent(activity, FullScreenPlayerActivity::class.java)
            val mediaController = MediaControllerCompat.getMediaController(requireActivity())

            mediaController?.metadata?.also { metadata ->
                fullPlayerIntent.putExtra(BaseActivity.EXTRA_CURRENT_MEDIA_DESCRIPTION, metadata.description)
            }
            startActivity(fullPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }

        // Runs when purchases arrive. The ad loads only if the fragment still has a context and
        // the purchases are not premium. Every view lookup is null-safe, so a callback after the
        // view is gone does nothing.
        billing = Billing(requireActivity()) { purchases ->
            if (context != null && !BillingConstants.isPremium(requireActivity(), purchases)) {
                Log.debug("Loading banner ad...")

                this@PlaybackControlsFragment.view?.findViewById<AdView>(R.id.ad_view)?.loadAd(
                    AdHelper.defaultAdRequestBuilder.build()
                )
                // The ad view is made visible only from onAdLoaded. A failed load is just logged
                // and leaves visibility unchanged.
                this@PlaybackControlsFragment.view?.findViewById<AdView>(R.id.ad_view)?.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        this@PlaybackControlsFragment.view?.findViewById<AdView>(R.id.ad_view)?.visibility = View.VISIBLE
                    }
                    override fun onAdFailedToLoad(errorCode: Int) {
                        Log.warn("Ad failed to load, errorCode=$errorCode")
                    }
                }
            }
        }
    }

    private fun updateMetadata(metadata: MediaMetadataCompat?) {
        Log.debug("metadata=$metadata")

        // Events can still arrive after the fragment detaches, so the views are not touched
        // without an activity.
        if (activity == null) {
            Log.warn(
                "onMetadataChanged called when getActivity null, "
                        + "this should not happen if the callback was properly unregistered. Ignoring.")
            return
        }

        metadata?.let {
            requireView().findViewById<TextView>(R.id.title).text = it.description.title
            requireView().findViewById<TextView>(R.id.artist).text = it.description.subtitle

            // Album art is requested only when the description has an icon URI. While it loads,
            // the launcher icon is shown as a placeholder.
            it.description.iconUri?.let { albumArtUri ->
                GlideApp.with(this).load(albumArtUri).centerCrop()
                    .placeholder(R.mipmap.ic_launcher).into(requireView().findViewById<ImageView>(R.id.album_art))
            }
        }
    }

    private fun updatePlaybackState(state: PlaybackStateCompat?) {
        Log.debug("state=$state")

        if (activity == null) {
            Log.warn(
                "onPlaybackStateChanged called when getActivity null, "
                        + "this should not happen if the callback was properly unregistered. Ignoring.")
            return
        }
        if (state == null) {
            return
        }
        // Only PAUSED and STOPPED show the play icon. Every other state, including NONE and ERROR,
        // shows the stop icon.
        val enablePlay = when (state.state) {
            PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_STOPPED -> true
            else -> false
        }
        // In STATE_ERROR the error message is logged and shown in a long Snackbar, in addition to
        // the stop icon set below.
        if (!enablePlay && state.state == PlaybackStateCompat.STATE_ERROR) {
            Log.error("onPlaybackStateChanged: errorMessage=${state.errorMessage}")

            view?.let { view ->
                Snackbar.make(view, state.errorMessage, Snackbar.LENGTH_LONG).show()
            }
        }
        if (enablePlay) {
            requireView().findViewById<ImageButton>(R.id.playStop).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_play_arrow_48dp))
        } else {
            requireView().findViewById<ImageButton>(R.id.playStop).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_stop_48dp))
        }
        // Stays null unless the controller extras carry a cast name. For example, a cast name
        // present produces the formatted "casting to" text. With no name, the line is hidden.
        var extraInfo: String? = null
        MediaControllerCompat.getMediaController(requireActivity())?.extras?.getString(
            MusicService.EXTRA_CAST_NAME
        )?.let {
            // The returned song is being cast
            extraInfo = resources.getString(R.string.casting_to_template, it)
        }
        updateExtraInfo(extraInfo)
    }

    /**
     * GONE rather than INVISIBLE, so a hidden cast line takes up no layout space.
     */
    private fun updateExtraInfo(extraInfo: String?) {
        if (extraInfo != null) {
            requireView().findViewById<TextView>(R.id.extra_info).text = extraInfo
            requireView().findViewById<TextView>(R.id.extra_info).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.extra_info).visibility = View.GONE
        }
    }
}
