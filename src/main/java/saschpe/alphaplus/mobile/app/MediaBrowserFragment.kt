/*
 * Shows the children of one media id in a list and holds one media browser subscription for them
 * while the fragment is started. The host activity is cast to MediaItemSelectedListener in
 * onAttach. It supplies the media browser and receives taps. onConnected subscribes, either when
 * the host calls it after connecting or from onStart when the browser is already connected, and
 * onStop drops that subscription. Loaded children go into the adapter created in onCreate, which
 * onViewCreated attaches to the recycler view.
 */
package saschpe.alphaplus.mobile.app

import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.adapter.MediaItemRecyclerAdapter
import saschpe.alphaplus.mobile.app.base.BaseActivity
import saschpe.log4k.Log

/**
 * Lists the children of one media id of the host activity's media browser. A null media id
 * browses the browser's root. A tap hands the item to the host's MediaItemSelectedListener.
 */
class MediaBrowserFragment : Fragment() {
    /**
     * Created once in onCreate and reused by every view the fragment inflates, so loaded children
     * outlive a recreated view.
     */
    private var adapter: MediaItemRecyclerAdapter? = null
    /**
     * The host activity, set in onAttach and cleared in onDetach; while it is null, onConnected
     * returns early.
     */
    private var mediaItemSelectedListener: BaseActivity.MediaItemSelectedListener? = null
    /**
     * The id actually subscribed, which is the browser root when mediaId is null; onStop
     * unsubscribes exactly this id.
     */
    private var subscribedId: String? = null

    /**
     * Kept in the arguments, so a fragment restored after recreation shows the same id. Set only
     * before the fragment is added.
     */
    var mediaId: String?
        get() = arguments?.getString(ARG_MEDIA_ID)
        set(value) {
            // Reuses an existing arguments bundle, so its other entries are kept.
            arguments = (arguments ?: Bundle()).apply { putString(ARG_MEDIA_ID, value) }
        }

    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        // Runs for each delivery of the subscribed parent's children, so the list follows later
        // changes the service announces for it.
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            Log.debug("parentId=$parentId, size=${children.size}")
            adapter?.initialize(children, false)
        }

        override fun onError(id: String) {
            Log.error("onError: id=$id")
        }
    }

    /**
     * Subscribes to the children of the media id, once the host's media browser is connected.
     */
    fun onConnected() {
        // A detached fragment has no host to subscribe through.
        if (isDetached) {
            return
        }
        // Without a host or a browser there is nothing to subscribe to, and the call does nothing.
        val mediaBrowser = mediaItemSelectedListener?.mediaBrowser ?: return
        // A null mediaId falls back to the root id that the connected browser reports.
        val id = mediaId ?: mediaBrowser.root
        // Unsubscribing first leaves a single subscription when this is called more than once.
        mediaBrowser.unsubscribe(id)
        mediaBrowser.subscribe(id, subscriptionCallback)
        subscribedId = id
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement the listener.
        mediaItemSelectedListener = context as BaseActivity.MediaItemSelectedListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = MediaItemRecyclerAdapter(requireContext(), MediaItemRecyclerAdapter.Layout.LIST)
        // The listener is looked up at tap time, so a tap after onDetach is dropped.
        adapter?.setOnClickListener { item -> mediaItemSelectedListener?.onMediaItemSelected(item) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media_browser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@MediaBrowserFragment.adapter
        }
    }

    override fun onStart() {
        super.onStart()
        // A fragment shown after the browser connected gets no onConnected from the activity.
        if (mediaItemSelectedListener?.mediaBrowser?.isConnected == true) {
            onConnected()
        }
    }

    override fun onStop() {
        super.onStop()
        // A disconnected browser is not unsubscribed, but subscribedId is cleared either way, so
        // the next onStart subscribes afresh.
        val mediaBrowser = mediaItemSelectedListener?.mediaBrowser
        subscribedId?.let {
            if (mediaBrowser?.isConnected == true) {
                mediaBrowser.unsubscribe(it)
            }
        }
        subscribedId = null
    }

    override fun onDetach() {
        super.onDetach()
        mediaItemSelectedListener = null
    }

    companion object {
        private const val ARG_MEDIA_ID = "media_id"
    }
}
