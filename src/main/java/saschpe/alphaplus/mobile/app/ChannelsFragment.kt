/*
 * Shows one channel list (by name, by genre and name, or favorites) from a MediaBrowser
 * subscription in a RecyclerView that can switch between grid and list layouts. onCreate picks the
 * media root from the arguments and the layout from saved state or per-root preferences, then
 * builds the adapter. onViewCreated attaches the matching layout manager and restores the scroll
 * position. onStart subscribes once the browser is connected and registers two broadcast
 * receivers; the subscription callback feeds children to the adapter and reapplies any filter
 * query. Media controller callbacks and connectivity broadcasts refresh the adapter and the error
 * card, and onStop and onDestroyView undo the registrations and persist position and layout.
 */
package saschpe.alphaplus.mobile.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.adapter.MediaItemRecyclerAdapter
import saschpe.alphaplus.mobile.app.base.BaseActivity
import saschpe.alphaplus.mobile.service.MusicService
import saschpe.alphaplus.mobile.utils.MediaIDHelper
import saschpe.alphaplus.mobile.utils.NetworkHelper
import saschpe.alphaplus.mobile.utils.putEnum
import saschpe.android.utils.widget.SpacesItemDecoration
import saschpe.log4k.Log

class ChannelsFragment : Fragment() {
    /**
     * Created in onCreate and reused across view recreation, so it outlives any single
     * RecyclerView it is attached to.
     */
    private var adapter: MediaItemRecyclerAdapter? = null
    /**
     * Built in onViewCreated with the span count for the current screen width; null before that.
     */
    private var gridLayoutManager: GridLayoutManager? = null
    /**
     * Both spacing decorations are added only in grid mode and removed when switching to list, so
     * the same instances must be used for add and remove.
     */
    private lateinit var gridHorizontalSpacesDecoration: SpacesItemDecoration
    private lateinit var gridVerticalSpacesDecoration: SpacesItemDecoration
    private var mediaId: String? = null // The mediaId to be used for subscribing for children using the MediaBrowser.
    private var mediaItemSelectedListener: BaseActivity.MediaItemSelectedListener? = null

    /**
     * Current layout; it drives which menu toggle is visible and which layout the fade-out
     * listener switches to.
     */
    private var viewLayout: MediaItemRecyclerAdapter.Layout? = null
    /**
     * Chosen once in onCreate and used to pick the subscription id and the favorites-specific
     * empty handling.
     */
    private var mediaRoot: MediaRoot? = null
    private var fadeInAnimation: Animation? = null
    private var fadeOutAnimation: Animation? = null

    // Storing position & type of view
    private var sharedPreferences: SharedPreferences? = null

    private val connectivityChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Starts false, so the first online broadcast after registration counts as a change and
        // refreshes the list.
        private var lastOnlineState = false

        override fun onReceive(context: Context, intent: Intent) {
            // Ignores connectivity changes until subscribeToMediaRoot has set a media id.
            if (mediaId != null) {
                val online = NetworkHelper.isOnline(context)
                if (online != lastOnlineState) { // Avoid multiple on/offline events
                    lastOnlineState = online

                    // Passing false means the card shows only for being offline or a playback
                    // error, not a load failure.
                    updateErrorView(false)
                    if (online) {
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    private val mediaControllerConnectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action != null) {
                when (intent.action) {
                    // Covers the case where the browser was not yet connected in onStart, so
                    // subscribing is deferred until this broadcast arrives.
                    BaseActivity.ACTION_MEDIA_CONTROLLER_CONNECTED -> subscribeToMediaRoot()
                }
            }
        }
    }

    private val mediaControllerCallback: MediaControllerCompat.Callback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat) {
            val description = metadata.description
            Log.debug("Received metadata change to mediaId=${description.mediaId}")

            adapter?.notifyDataSetChanged() // TODO: Maybe better do a notifyItemChanged(MediaId) here
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            Log.debug("Received state=${state}")

            updateErrorView(false)

            // In favorites, a thumbs-up action whose icon is the empty star hides the
            // empty-favorites message.
            if (mediaRoot == MediaRoot.FAVORITE) {
                for (customAction in state.customActions) {
                    if (customAction.action == MusicService.CUSTOM_ACTION_THUMBS_UP) {
                        Log.debug("Received custom action=${customAction.action}")

                        if (customAction.icon == R.drawable.ic_star_border) {
                            val view = requireView().findViewById<TextView>(R.id.favorite_message)
                            view.visibility = View.GONE
                        }
                    }
                }
            }
            adapter?.notifyDataSetChanged()
        }
    }

    enum class MediaRoot {
        FAVORITE, ALPHABETICAL, GENRE
    }

    // Receive callbacks from the MediaBrowser when the station children have been loaded
    private val subscriptionCallback: MediaBrowserCompat.SubscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            try {
                Log.debug("parentId=${parentId}, size=${children.size}")

                // An empty result is treated as a load error except in favorites, where an empty
                // list is normal and the favorite message is shown instead.
                updateErrorView(children.isEmpty() && mediaRoot != MediaRoot.FAVORITE)

                if (mediaRoot == MediaRoot.FAVORITE) {
                    val view = requireView().findViewById<TextView>(R.id.favorite_message)
                    view.visibility = if (children.isEmpty()) View.VISIBLE else View.GONE
                }
                // The flag tells the adapter whether the children come from the genre root.
                adapter?.initialize(children, mediaRoot == MediaRoot.GENRE) // Pass children to the adapter
                // The search query of the arguments applies to the children, also when they come
                // after it
                arguments?.getString(EXTRA_FILTER_QUERY)?.let { adapter?.filter?.filter(it) }
            } catch (e: Throwable) {
                // Catches everything, including the IllegalStateException from requireView when
                // children arrive after the view is gone.
                Log.error("onChildrenLoaded: throwable=${e}, for parentId=${parentId}")
            }
        }

        override fun onError(id: String) {
            Log.error("onError: id=${id}")
            // The Snackbar is skipped when there is no view, but the error card is still updated.
            view?.let {
                Snackbar.make(it, R.string.error_loading_media, Snackbar.LENGTH_LONG).show()
            }
            updateErrorView(true)
        }
    }

    /**
     * Make sure the error message is displayed only when needed.
     */
    private fun updateErrorView(forceError: Boolean) {
        // Precedence: offline wins, then a playback error with a message (only when metadata is
        // present), then forceError; otherwise the card is hidden. Without an attached activity
        // nothing changes.
        activity?.let {
            val online = NetworkHelper.isOnline(it)
            var showError = false

            if (!online) {
                requireView().findViewById<TextView>(R.id.error_message).setText(R.string.error_no_connection)
                showError = true
            } else {
                val mediaController = MediaControllerCompat.getMediaController(it)
                if (mediaController?.metadata != null
                        && mediaController.playbackState != null
                        && mediaController.playbackState.state == PlaybackStateCompat.STATE_ERROR
                        && mediaController.playbackState.errorMessage != null) {
                    requireView().findViewById<TextView>(R.id.error_message).text = mediaController.playbackState.errorMessage
                    showError = true
                } else if (forceError) {
                    requireView().findViewById<TextView>(R.id.error_message).setText(R.string.error_loading_media)
                    showError = true
                }
            }
            val layout = requireView().findViewById<CardView>(R.id.playback_error)
            layout.visibility = if (showError) View.VISIBLE else View.GONE
            Log.debug("forceError=$forceError, showError=$showError, isOnline=${NetworkHelper.isOnline(it)}")
        }
    }

    /**
     * Called from the fade-out animation end; adds the spacing decorations and grid manager, tells
     * the adapter the new view type, and rebuilds the menu so the toggle flips.
     */
    private fun setGridLayout() {
        viewLayout = MediaItemRecyclerAdapter.Layout.GRID

        val view = requireView()
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)

        recyclerView.addItemDecoration(gridHorizontalSpacesDecoration)
        recyclerView.addItemDecoration(gridVerticalSpacesDecoration)
        recyclerView.setLayoutManager(gridLayoutManager)
        viewLayout?.let {
            adapter?.setViewType(it)
        }
        activity?.invalidateOptionsMenu()
    }

    /**
     * Mirror of setGridLayout: removes the grid spacing before switching to a plain vertical list.
     */
    private fun setListLayout() {
        viewLayout = MediaItemRecyclerAdapter.Layout.LIST

        val view = requireView()
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)

        recyclerView.removeItemDecoration(gridHorizontalSpacesDecoration)
        recyclerView.removeItemDecoration(gridVerticalSpacesDecoration)
        recyclerView.setLayoutManager(LinearLayoutManager(context))
        viewLayout?.let { adapter?.setViewType(it) }
        activity?.invalidateOptionsMenu()
    }

    /**
     * Example: a 400dp-wide screen fails 720 and 600 but passes 360, giving 3 columns; with no
     * activity the width is -1, giving 2.
     */
    private val spanCount: Int
        get() = if (isScreenWidthAtLeast(720)) 5 else if (isScreenWidthAtLeast(600)) 4 else if (isScreenWidthAtLeast(360)) 3 else 2

    private fun isScreenWidthAtLeast(dp: Int): Boolean {
        val screenWidthDp: Int = activity?.resources?.configuration?.screenWidthDp ?: -1
        return screenWidthDp >= dp
    }

    /**
     * Called when the MediaBrowser is connected.
     */
    private fun subscribeToMediaRoot() {
        Log.debug("!")
        // Guards against subscribing after the fragment is detached, since the connected broadcast
        // can arrive late.
        if (isDetached) {
            return
        }

        // Maps each root to its browse id; every enum value is covered, so mediaId is set after
        // this when mediaRoot is non-null.
        when (mediaRoot) {
            MediaRoot.ALPHABETICAL -> mediaId = MediaIDHelper.MEDIA_ID_CHANNELS_BY_NAME
            MediaRoot.GENRE -> mediaId = MediaIDHelper.MEDIA_ID_CHANNELS_BY_GENRE_AND_NAME
            MediaRoot.FAVORITE -> mediaId = MediaIDHelper.MEDIA_ID_CHANNELS_FAVORITES
        }

        val mediaBrowser = mediaItemSelectedListener?.mediaBrowser
        // Unsubscribing first clears an earlier subscription for the same id, as this runs from
        // both onStart and the connected broadcast.
        mediaId?.let {
            mediaBrowser?.unsubscribe(it)
            mediaBrowser?.subscribe(it, subscriptionCallback)
        }

        activity?.let {
            MediaControllerCompat.getMediaController(requireActivity())?.registerCallback(mediaControllerCallback)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the listener; otherwise the cast throws
        // ClassCastException.
        mediaItemSelectedListener = context as BaseActivity.MediaItemSelectedListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Default when there are no arguments. With arguments but no media-root key, getInt
        // returns 0, so the first value (FAVORITE) is chosen.
        mediaRoot = MediaRoot.ALPHABETICAL
        arguments?.let {
            val mediaRootIndex = it.getInt(EXTRA_MEDIA_ROOT)
            if (mediaRootIndex >= 0) {
                mediaRoot = MediaRoot.values()[mediaRootIndex]
            }
        }

        // The file name includes the media root, so each list keeps its own scroll position and
        // layout.
        sharedPreferences = context?.getSharedPreferences(ChannelsFragment::class.java.name + ":" + mediaRoot, Context.MODE_PRIVATE)

        // Converts 2dp to pixels; on a display with density 3.0 this gives 6.
        val space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt()
        gridHorizontalSpacesDecoration = SpacesItemDecoration(space, RecyclerView.HORIZONTAL)
        gridVerticalSpacesDecoration = SpacesItemDecoration(space, RecyclerView.VERTICAL)

        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out)
        fadeOutAnimation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            // The actual layout switch happens here, hidden behind the fade-out, then the list
            // fades back in.
            override fun onAnimationEnd(animation: Animation) {
                when (viewLayout) {
                    MediaItemRecyclerAdapter.Layout.LIST -> setGridLayout()
                    MediaItemRecyclerAdapter.Layout.GRID -> setListLayout()
                }
                // Start the fade in animation
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
                recyclerView.startAnimation(fadeInAnimation)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })

        var layout: MediaItemRecyclerAdapter.Layout? = null

        // Restore state
        savedInstanceState?.let {
            val viewLayoutIndex = it.getInt("view_type")
            layout = if (viewLayoutIndex >= 0) {
                MediaItemRecyclerAdapter.Layout.values()[viewLayoutIndex]
            } else {
                MediaItemRecyclerAdapter.Layout.GRID
            }
        }

        if (layout == null) {
            sharedPreferences?.let {
                val viewLayoutIndex = it.getInt("view_type", -1)
                layout = if (viewLayoutIndex >= 0) {
                    MediaItemRecyclerAdapter.Layout.values()[viewLayoutIndex]
                } else {
                    MediaItemRecyclerAdapter.Layout.GRID
                }
            }
        }
        viewLayout = layout ?: MediaItemRecyclerAdapter.Layout.GRID

        // viewLayout is non-null here because the previous line always falls back to GRID.
        adapter = MediaItemRecyclerAdapter(requireContext(), viewLayout!!)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.station_list, menu)

        // Explicitly set the hint for the SearchView
        val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView
        searchView.setInputType(InputType.TYPE_CLASS_TEXT)
        searchView.setQueryHint(getString(R.string.search))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(text: String): Boolean {
                Log.debug("text=${text}")
                // A single character is ignored; two or more filter, and clearing the field resets
                // the filter with an empty query.
                if (text.length >= 2) {
                    adapter?.filter?.filter(text) // Triggers a request do perform a filter
                } else if (text.length == 0) {
                    adapter?.filter?.filter("")
                }
                // Returning false leaves the default SearchView handling in place.
                return false
            }
        })

        // Prefill the search query from the arguments
        arguments?.let {
            val filterQuery = it.getString(EXTRA_FILTER_QUERY, null)
            if (filterQuery != null) {
                // Submitting the prefilled query runs the listener, so the filter also applies to
                // the already loaded items.
                searchView.setQuery(filterQuery, true)
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_channels, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Save the position and the view type for the next time
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager: RecyclerView.LayoutManager? = recyclerView.layoutManager
        if (layoutManager != null && sharedPreferences != null) {
            sharedPreferences?.edit()?.putInt(
                    "position",
                    (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
            )?.putEnum("view_type", viewLayout)?.apply()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so later calls do not reach the detached activity; every use of it is null-safe.
        mediaItemSelectedListener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Only a real change starts the fade-out; its end listener performs the switch.
            R.id.view_grid -> if (viewLayout !== MediaItemRecyclerAdapter.Layout.GRID) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).startAnimation(fadeOutAnimation)
            }
            R.id.view_list -> if (viewLayout !== MediaItemRecyclerAdapter.Layout.LIST) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).startAnimation(fadeOutAnimation)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val listItem = menu.findItem(R.id.view_list)
        // Exactly one toggle is visible: the one for the layout not currently shown.
        listItem.setVisible(viewLayout !== MediaItemRecyclerAdapter.Layout.LIST)

        val gridItem = menu.findItem(R.id.view_grid)
        gridItem.setVisible(viewLayout === MediaItemRecyclerAdapter.Layout.LIST)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key that onCreate reads back on recreation.
        outState.putEnum("view_type", viewLayout)
    }

    override fun onStart() {
        super.onStart()
        val mediaBrowser = mediaItemSelectedListener?.mediaBrowser
        // If the browser is not connected yet, the connected broadcast triggers the subscription
        // instead.
        if (mediaBrowser != null && mediaBrowser.isConnected) {
            subscribeToMediaRoot()
        }

        activity?.let {
            it.registerReceiver(mediaControllerConnectedReceiver, IntentFilter(BaseActivity.ACTION_MEDIA_CONTROLLER_CONNECTED))
            // Both receivers are unregistered in onStop, so registration is tied to the started
            // state.
            it.registerReceiver(connectivityChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    override fun onStop() {
        super.onStop()

        // Remove any existing mediaBrowser subscription
        val mediaBrowser = mediaItemSelectedListener?.mediaBrowser
        // Unsubscribing needs a connected browser and a media id set by an earlier subscription.
        if (mediaBrowser != null && mediaBrowser.isConnected && mediaId != null) {
            mediaBrowser.unsubscribe(mediaId!!)
        }

        activity?.let {
            // Removes the callback added in subscribeToMediaRoot so it stops touching this
            // fragment's view.
            MediaControllerCompat.getMediaController(it)?.unregisterCallback(mediaControllerCallback)

            it.unregisterReceiver(connectivityChangeReceiver)
            it.unregisterReceiver(mediaControllerConnectedReceiver)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A click clears a stale error card before handing the item to the host activity.
        adapter?.setOnClickListener { mediaItem: MediaBrowserCompat.MediaItem ->
            updateErrorView(false)
            mediaItemSelectedListener?.onMediaItemSelected(mediaItem)
        }

        gridLayoutManager = GridLayoutManager(context, spanCount)
        // The adapter provides the span size lookup, so individual items can span a different
        // number of columns.
        gridLayoutManager?.let { it.setSpanSizeLookup(adapter?.getSpanSizeLookup(it)) }

        // Mirrors setGridLayout and setListLayout for the first layout, without the menu rebuild.
        when (viewLayout) {
            MediaItemRecyclerAdapter.Layout.LIST -> requireView().findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(LinearLayoutManager(context))
            MediaItemRecyclerAdapter.Layout.GRID -> {
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
                recyclerView.addItemDecoration(gridHorizontalSpacesDecoration)
                recyclerView.addItemDecoration(gridVerticalSpacesDecoration)
                recyclerView.setLayoutManager(gridLayoutManager)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)

        // Restore position

        requireView().findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(sharedPreferences?.getInt("position", 0) ?: 0)

        // Swaps the loading indicator for the list once the adapter is attached.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
    }

    companion object {
        const val EXTRA_MEDIA_ROOT = "media_root"
        const val EXTRA_FILTER_QUERY = "filter_query"

        /**
         * Create a new fragment with the given arguments
         */
        fun newInstance(mediaRoot: MediaRoot, filterQuery: String?): ChannelsFragment {
            val channelFragment = ChannelsFragment()

            // Add input arguments to the Bundle
            val bundle = Bundle()
            // Read back in onCreate with getInt and used as an index into MediaRoot values.
            bundle.putEnum(EXTRA_MEDIA_ROOT, mediaRoot)
            // A null query is stored as well; readers treat it as no filter.
            bundle.putString(EXTRA_FILTER_QUERY, filterQuery)
            channelFragment.arguments = bundle

            return channelFragment
        }
    }
}
