/*
 * Shows the playable children of one media id as cards in a five-column leanback grid, and starts
 * playback when a card is clicked. The host activity supplies the MediaBrowserCompat through
 * MediaFragmentListener, which is attached in onAttach and cleared in onDetach. setMediaId swaps
 * the subscription, and each load reported by the subscription callback refills the grid's
 * adapter. onStop unsubscribes and forgets the id. Clicks go through the activity's
 * MediaControllerCompat and open TvPlaybackActivity with a shared-element transition.
 */
package saschpe.alphaplus.mobile.leanback.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.text.TextUtils
import androidx.core.app.ActivityOptionsCompat
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import saschpe.alphaplus.mobile.leanback.widget.CardPresenter
import saschpe.alphaplus.mobile.utils.MediaIDHelper
import saschpe.log4k.Log

class TvVerticalGridFragment : VerticalGridSupportFragment() {

    /**
     * Id of the current subscription; null before the first setMediaId and after onStop.
     */
    private var mediaId: String? = null
    private var mediaFragmentListener: MediaFragmentListener? = null

    /**
     * Holds MediaBrowserCompat.MediaItem objects drawn by CardPresenter; onCreate binds the grid
     * to this instance.
     */
    private var adapter = ArrayObjectAdapter(CardPresenter())
    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            // Each load replaces the whole contents rather than appending.
            adapter.clear()
            for (item in children) {
                // Browsable items are dropped, so five children with two folders show three cards.
                if (!item.isPlayable) {
                    Log.error("onChildrenLoaded: Cannot show non-playable items. Ignoring mediaId=${item.mediaId}")
                    continue
                }
                adapter.add(item)
            }
            adapter.notifyArrayItemRangeChanged(0, children.size)
        }

        override fun onError(id: String) {
            Log.error("onError: id=$id")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host doesn't implement MediaFragmentListener.
        mediaFragmentListener = context as MediaFragmentListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val presenter = VerticalGridPresenter()
        presenter.numberOfColumns = 5
        gridPresenter = presenter
        setAdapter(adapter)
        onItemViewClickedListener = ItemClickListener()
    }

    override fun onDetach() {
        super.onDetach()
        mediaFragmentListener = null
    }

    override fun onStop() {
        val mediaBrowser = mediaFragmentListener?.mediaBrowser
        mediaId?.let {
            // Unsubscribing is attempted only on a connected browser.
            if (mediaBrowser != null && mediaBrowser.isConnected) {
                mediaBrowser.unsubscribe(it)
            }
        }
        // The next start subscribes again, also to the same id
        mediaId = null
        super.onStop()
    }

    @JvmName("subscribeMediaId") // the private mediaId property's setter takes setMediaId
    fun setMediaId(mediaId: String?) {
        Log.debug("mediaId=$mediaId")

        // TextUtils.equals treats two nulls as equal, so repeating the same id, or null after
        // null, leaves the subscription untouched.
        if (TextUtils.equals(this.mediaId, mediaId)){
            return
        }
        val mediaBrowser = mediaFragmentListener?.mediaBrowser
        // Drops the previous subscription before switching ids.
        this.mediaId?.let {
            if (mediaBrowser != null) {
                mediaBrowser.unsubscribe(it)
            }
        }
        // A null id falls back to the browser root, so an intent without MEDIA_ID lists the root's
        // children.
        this.mediaId = mediaId ?: mediaBrowser?.root

        if (mediaBrowser != null) {
            // Results arrive asynchronously in subscriptionCallback.onChildrenLoaded.
            mediaBrowser.subscribe(this.mediaId!!, subscriptionCallback)
        }
    }

    /**
     * Implemented by the host activity, which must have created the browser before the fragment
     * reads it.
     */
    interface MediaFragmentListener {
        val mediaBrowser: MediaBrowserCompat
    }

    private inner class ItemClickListener : OnItemViewClickedListener {
        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any,
                rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
            // Null while the activity has no controller, for example before the connection
            // completes; the click then does nothing.
            val mediaController = MediaControllerCompat.getMediaController(requireActivity())
            if (mediaController != null) {
                val controls = mediaController.transportControls
                // Cast holds because the adapter only ever receives MediaItems from
                // onChildrenLoaded.
                val mediaItem = item as MediaBrowserCompat.MediaItem
                // Only start playback if the clicked item isn't playing already
                if (!MediaIDHelper.isMediaItemPlaying(requireActivity(), mediaItem)) {
                    controls.playFromMediaId(mediaItem.mediaId, null)
                }
                // Starts TvPlaybackActivity
                val intent = Intent(activity, TvPlaybackActivity::class.java)
                // The card's main image becomes the shared element, matched by SHARED_ELEMENT_NAME
                // in the target activity.
                val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(),
                        (itemViewHolder.view as ImageCardView).mainImageView,
                        TvVerticalGridActivity.SHARED_ELEMENT_NAME).toBundle()
                activity?.startActivity(intent, bundle)
            }
        }
    }
}
