/*
 * Builds a leanback playback screen with one controls row that holds the current channel's
 * metadata and a single play/pause action. The host pushes changes in through updateMetadata and
 * updatePlaybackState: the first replaces the row and loads its art, the second flips the action's
 * icon. Pressing the action reads the activity's media controller and sends stop or play through
 * its transport controls. The icon therefore changes only when the session reports a new state
 * back.
 */
package saschpe.alphaplus.mobile.leanback.app

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ControlButtonPresenterSelector
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackControlsRowPresenter

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import saschpe.alphaplus.mobile.glide.module.GlideApp
import saschpe.log4k.Log

/**
 * Playback controls of [TvPlaybackActivity]: title, subtitle and art of the playing channel and a
 * play/stop action that drives the activity's media session.
 */
class TvPlaybackFragment : PlaybackSupportFragment() {

    /**
     * Holds exactly one row, always at position 0, which updateMetadata replaces.
     */
    private lateinit var rowsAdapter: ArrayObjectAdapter
    /**
     * Shared by every row createRow builds, so the action and its current icon carry over when the
     * row is replaced.
     */
    private lateinit var primaryActionsAdapter: ArrayObjectAdapter
    private lateinit var playPauseAction: PlaybackControlsRow.PlayPauseAction

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the controls overlay on screen instead of hiding it after a timeout.
        setControlsOverlayAutoHideEnabled(false)

        playPauseAction = PlaybackControlsRow.PlayPauseAction(requireContext())
        primaryActionsAdapter = ArrayObjectAdapter(ControlButtonPresenterSelector())
        primaryActionsAdapter.add(playPauseAction)

        val presenter = PlaybackControlsRowPresenter(DescriptionPresenter())
        presenter.onActionClickedListener = OnActionClickedListener { action ->
            if (action === playPauseAction) {
                togglePlayback()
            }
        }
        rowsAdapter = ArrayObjectAdapter(presenter)
        // Starts with a row without metadata, so the controls show before any metadata arrives.
        rowsAdapter.add(createRow(null))
        adapter = rowsAdapter
    }

    fun updateMetadata(metadata: MediaMetadataCompat?) {
        Log.debug("metadata=$metadata")
        // Null metadata leaves the current row and its art as they are.
        if (metadata == null) {
            return
        }
        // The row's item is fixed, so each new metadata gets a new row with the same actions.
        val row = createRow(metadata)
        rowsAdapter.replace(0, row)
        // Without an icon URI the new row has no image.
        metadata.description.iconUri?.let { artUri ->
            GlideApp.with(this).load(artUri).centerCrop().into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    row.imageDrawable = resource
                    // Changing the drawable of a row already shown only redraws once the adapter
                    // is told that position 0 changed.
                    rowsAdapter.notifyArrayItemRangeChanged(0, 1)
                }

                // The row keeps its drawable; no placeholder is set.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
    }

    fun updatePlaybackState(state: PlaybackStateCompat?) {
        Log.debug("state=$state")
        if (state == null) {
            return
        }
        // An error is only logged; the icon below then shows play, because the state is not
        // playing.
        if (state.state == PlaybackStateCompat.STATE_ERROR) {
            Log.error("updatePlaybackState: errorMessage=${state.errorMessage}")
        }
        // Shows pause only while playing; for example, STATE_BUFFERING still shows play.
        playPauseAction.index = if (state.state == PlaybackStateCompat.STATE_PLAYING) {
            PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE
        } else {
            PlaybackControlsRow.PlayPauseAction.INDEX_PLAY
        }
        // The action is changed in place, so the adapter must be told to rebind position 0.
        primaryActionsAdapter.notifyArrayItemRangeChanged(0, 1)
    }

    private fun createRow(metadata: MediaMetadataCompat?) = PlaybackControlsRow(metadata).apply {
        primaryActionsAdapter = this@TvPlaybackFragment.primaryActionsAdapter
    }

    private fun togglePlayback() {
        MediaControllerCompat.getMediaController(requireActivity())?.let { mediaController ->
            val state = mediaController.playbackState?.state ?: PlaybackStateCompat.STATE_NONE
            Log.debug("Play/pause pressed, in state=$state")
            when (state) {
                // Buffering and connecting count as active, so a press during start-up sends stop
                // rather than play again.
                PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING,
                PlaybackStateCompat.STATE_CONNECTING -> mediaController.transportControls.stop()
                else -> mediaController.transportControls.play()
            }
        }
    }

    private class DescriptionPresenter : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(vh: AbstractDetailsDescriptionPresenter.ViewHolder, item: Any?) {
            // The as? cast yields null for the initial row, which clears title and subtitle.
            val description = (item as? MediaMetadataCompat)?.description
            vh.title.text = description?.title
            vh.subtitle.text = description?.subtitle
        }
    }
}
