/*
 * Shows a browsable media list in a single fragment slot and turns the user's choices into
 * playback through the activity's media controller. A browsable item replaces the fragment with
 * one for the chosen media ID and pushes the change on the back stack. A playable item is played
 * by its ID and logged as an analytics view event. A voice search intent parks its extras until
 * the controller connects, then starts playback from the query once. The fragment's media ID is
 * saved with the instance state and restored when the activity is recreated, and the search is not
 * repeated then.
 */
package saschpe.alphaplus.mobile.app

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.text.TextUtils
import com.google.firebase.analytics.FirebaseAnalytics
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.base.BaseActivity
import saschpe.log4k.Log

class MediaBrowserActivity : BaseActivity(), BaseActivity.MediaItemSelectedListener {
    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Holds a search intent's extras from intent handling until onMediaControllerConnected can
     * pass them to the controller.
     */
    private var pendingSearchExtras: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the fragment transaction, because the transaction places
        // the fragment in R.id.list_container.
        setContentView(R.layout.activity_player)

        initializeToolbar()

        // Start inside of MediaBrowserFragment
        initializeFromIntent(savedInstanceState, intent)

        // This runs only on a fresh start, so a recreated activity, for example after rotation,
        // does not act on the launch intent again.
        if (savedInstanceState == null) {
            startFullScreenActivityIfNeeded(intent)
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    override fun onMediaControllerConnected() {
        if (pendingSearchExtras != null) {
            val searchQuery = pendingSearchExtras!!.getString(SearchManager.QUERY)
            val controller = MediaControllerCompat.getMediaController(this)
            controller.transportControls.playFromSearch(searchQuery, pendingSearchExtras)
            // Clearing the extras after use means a later reconnection does not replay the same
            // search.
            pendingSearchExtras = null
        }
        findBrowserFragment()?.onConnected()
    }

    override fun onMediaItemSelected(item: MediaBrowserCompat.MediaItem) {
        // Playability is checked first, so an item that is both playable and browsable is played,
        // not opened.
        if (item.isPlayable) {
            val controller = MediaControllerCompat.getMediaController(this)
            controller.transportControls.playFromMediaId(item.mediaId, null)

            // Do some Analytics:
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item.mediaId)
            firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
        } else if (item.isBrowsable) {
            showMediaFragment(item.mediaId, true)
        } else {
            Log.warn("onMediaItemSelected: Ignoring MediaItem that is neither browsable nor playable: mediaId=${item.mediaId}")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Passing a null state makes a new search intent always count as pending, and any other
        // intent shows the root list.
        initializeFromIntent(null, intent)
        startFullScreenActivityIfNeeded(intent)
    }

    private fun initializeFromIntent(savedInstanceState: Bundle?, intent: Intent) {
        var mediaId: String? = null
        // A search intent leaves mediaId null, so the root list is shown while playback waits for
        // the controller. A recreated activity restores its saved ID and plays no search again.
        if (savedInstanceState == null && intent.action == MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) {
            pendingSearchExtras = intent.extras
            Log.debug("initializeFromParams: Starting from voice search query=${pendingSearchExtras?.getString(SearchManager.QUERY) ?: ""}")
        } else {
            if (savedInstanceState != null) {
                // If there is a saved media ID, use it
                mediaId = savedInstanceState.getString(SAVED_MEDIA_ID)
            }
        }
        showMediaFragment(mediaId, false)
    }

    private fun showMediaFragment(mediaId: String?, addToBackStack: Boolean) {
        Log.debug("mediaId=$mediaId")

        // Only replace the fragment when it is missing or shows another media ID:
        var fragment: MediaBrowserFragment? = findBrowserFragment()
        // TextUtils.equals treats two nulls as equal, so an existing root list is kept when the
        // root is asked for again. For example, when ID A is shown and B is selected, a new
        // fragment is built, and with the back stack entry, Back returns to A.
        if (fragment == null || !TextUtils.equals(fragment.mediaId, mediaId)) {
            fragment = MediaBrowserFragment()
            if (mediaId != null) {
                fragment.mediaId = mediaId
            }
            val transaction = supportFragmentManager.beginTransaction()
            // Forward moves slide in from the right, and popping the back stack slides the other
            // way.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            transaction.replace(R.id.list_container, fragment, FRAGMENT_TAG)
            if (addToBackStack) {
                transaction.addToBackStack(null)
            }
            transaction.commit()
        }
    }

    private fun findBrowserFragment(): MediaBrowserFragment? {
        // Returns null when no fragment carries the tag. The tag must match the one used in
        // replace.
        return supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as MediaBrowserFragment?
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null ID is not written, so a restore finds no key and shows the root list.
        if (findBrowserFragment()?.mediaId != null) {
            outState.putString(SAVED_MEDIA_ID, findBrowserFragment()?.mediaId)
        }
        super.onSaveInstanceState(outState)
    }

    companion object {
        private const val SAVED_MEDIA_ID = "saschpe.alphaplus.MEDIA_ID"
        private const val FRAGMENT_TAG = "alphaplus_list_container"
    }
}
