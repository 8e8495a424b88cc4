/*
 * Hosts a tabbed pager with one ChannelsFragment page per MediaRoot value, and routes taps on
 * media items either to playback or to a full screen player. Intents arriving in onCreate or
 * onNewIntent pick the tab, set a search filter or stash play-from-search extras, which are acted
 * on only once onMediaControllerConnected is called. The current tab survives recreation through
 * the saved state and later launches through the activity's private preferences, written in
 * onDestroy.
 */
package saschpe.alphaplus.mobile.app

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_channels.*
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.base.BaseActivity
import saschpe.alphaplus.mobile.utils.PreferenceHelper
import saschpe.log4k.Log

class ChannelsActivity : BaseActivity(), BaseActivity.MediaItemSelectedListener {

    /**
     * Holds a MediaRoot ordinal used directly as pager position, because the adapter builds page i
     * from MediaRoot.values()[i].
     */
    private var viewPagerTab = 0
    // Only used when search intent is present, otherwise null
    private var filterQuery: String? = null
    private var analytics: FirebaseAnalytics? = null
    /**
     * Kept until the media controller connects, then cleared so one search plays once.
     */
    private var pendingMediaExtras: Bundle? = null

    /**
     * Only writes fields; callers apply them to the pager. Actions other than the three matched
     * leave viewPagerTab and filterQuery as they were.
     */
    private fun handleIntent(intent: Intent) {
        // Make sure user is onboarded first
        if (!PreferenceHelper.hasOnBoardingFinished(this)) {
            // This activity does not finish here; it keeps handling the intent underneath the
            // onboarding screen.
            startActivity(Intent(this, OnBoardingActivity::class.java))
        }

        when (intent.action) {
            Intent.ACTION_SEARCH -> {
                filterQuery = intent.getStringExtra(SearchManager.QUERY)
                viewPagerTab = ChannelsFragment.MediaRoot.ALPHABETICAL.ordinal
            }
            "saschpe.alphaplus.action.GENRES" -> {
                viewPagerTab = ChannelsFragment.MediaRoot.GENRE.ordinal
            }
            "saschpe.alphaplus.action.FAVORITES" -> {
                viewPagerTab = ChannelsFragment.MediaRoot.FAVORITE.ordinal
            }
        }
        if (intent.action == MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) {
            // Played from search once the media controller is connected
            pendingMediaExtras = intent.extras
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_channels)
        initializeToolbar()

        // Restore last view pager tab, default to alphabetic channel listing
        viewPagerTab = savedInstanceState?.getInt("view_pager_tab", ChannelsFragment.MediaRoot.ALPHABETICAL.ordinal)
            ?: getPreferences(Context.MODE_PRIVATE).getInt("channels_activity:view_pager_tab", ChannelsFragment.MediaRoot.ALPHABETICAL.ordinal)

        handleIntent(intent)

        if (savedInstanceState == null) {
            // Not when the activity is killed and recreated
            startFullScreenActivityIfNeeded(intent)
        } else {
            // Nor is a search played again
            pendingMediaExtras = null
        }

        // Created after handleIntent so a search query reaches every page at construction.
        view_pager.adapter = ChannelFragmentPagerAdapter(this, supportFragmentManager, filterQuery)
        view_pager.currentItem = viewPagerTab
        tab_layout.tabMode = TabLayout.MODE_FIXED
        // Called after the adapter is set so the tabs take their labels from getPageTitle.
        tab_layout.setupWithViewPager(view_pager)

        analytics = FirebaseAnalytics.getInstance(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Remember most recently used tab
        getPreferences(Context.MODE_PRIVATE).edit()
            .putInt("channels_activity:view_pager_tab", view_pager.currentItem)
            .apply()
    }

    override fun onMediaControllerConnected() {
        pendingMediaExtras?.let {
            val query = it.getString(SearchManager.QUERY)
            val controller = MediaControllerCompat.getMediaController(this)
            // The same bundle serves as extras; the query is null if the intent carried none.
            controller.transportControls.playFromSearch(query, pendingMediaExtras)
            pendingMediaExtras = null
        }
    }

    override fun onMediaItemSelected(item: MediaBrowserCompat.MediaItem) {
        item.mediaId?.let {
            Log.debug("mediaId=$it")
            if (PreferenceHelper.hasAutoStartStream(this)) {
                if (item.isPlayable) {
                    val controller = MediaControllerCompat.getMediaController(this)
                    // The tapped item is already playing, nothing to do
                    if (controller.metadata != null && it.endsWith(
                            controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                        )
                        && controller.playbackState.state == PlaybackStateCompat.STATE_PLAYING
                    ) {
                        // Returning here also skips the analytics event below.
                        return
                    }
                    controller.transportControls.playFromMediaId(item.mediaId, null)
                } else {
                    // Reached only with auto-start on and a non-playable item.
                    Log.warn("onMediaItemSelected: Ignoring MediaItem that is neither browsable nor playable: mediaId=${item.mediaId}")
                }
            } else {
                val intent = Intent(this, FullScreenPlayerActivity::class.java)
                // SINGLE_TOP hands the intent to an existing player on top via onNewIntent instead
                // of stacking another instance.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra(FullScreenPlayerActivity.EXTRA_MEDIA_ITEM, item)
                startActivity(intent)
            }

            analytics?.let { ga ->
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item.mediaId)
                ga.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.debug("intent=$intent")
        // Makes later getIntent calls see this intent rather than the launching one.
        setIntent(intent)

        handleIntent(intent)
        // The pages take the new search query, which the menu's search view applies, and the tab
        supportFragmentManager.fragments.filterIsInstance<ChannelsFragment>()
            .forEach { it.arguments?.putString(ChannelsFragment.EXTRA_FILTER_QUERY, filterQuery) }
        invalidateOptionsMenu()
        view_pager.currentItem = viewPagerTab

        // Unlike onCreate, this runs for every new intent.
        startFullScreenActivityIfNeeded(intent)
    }

    override fun onResume() {
        super.onResume()
        title = resources.getString(R.string.channels)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Save tab state
        outState.putInt("view_pager_tab", view_pager.currentItem)
    }

    /**
     * ViewPager adapter for [ChannelsFragment] instances.
     */
    class ChannelFragmentPagerAdapter(
        context: Context,
        fragmentManager: FragmentManager,
        private val filterQuery: String?
    ) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Indexed by pager position, so the order must follow MediaRoot.values(); a root without a
         * matching title makes getPageTitle throw ArrayIndexOutOfBoundsException.
         */
        private val titles: Array<String> = arrayOf(
            context.getString(R.string.favorites),
            context.getString(R.string.alphabetic),
            context.getString(R.string.genre)
        )

        override fun getCount() = ChannelsFragment.MediaRoot.values().size

        /**
         * FragmentPagerAdapter calls this only when no fragment for the position exists yet, so
         * the filter applies just to newly created pages.
         */
        override fun getItem(position: Int): Fragment {
            return ChannelsFragment.newInstance(
                ChannelsFragment.MediaRoot.values()[position],
                filterQuery
            )
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
