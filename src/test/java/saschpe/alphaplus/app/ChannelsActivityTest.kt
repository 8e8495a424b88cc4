/*
 * Robolectric tests of the channel screen: onboarding on first start, the three tabs with their
 * sorting, the grid/list toggle, search and genre grouping, the error card, search and shortcut
 * intents, and what a tap on a row does. Each test binds a fresh MusicService before it runs and
 * destroys it afterwards. Every test starts ChannelsActivity through start(), which marks
 * onboarding as finished unless told not to, so most tests land straight on the tabs. A page is
 * found by the tag FragmentPagerAdapter gives it. Row checks read the laid-out children of that
 * page's RecyclerView and wait through AppHost.idleUntil until they match.
 */
package saschpe.alphaplus.app

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.provider.MediaStore
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import saschpe.alphaplus.AppHost
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.ChannelsActivity
import saschpe.alphaplus.mobile.app.FullScreenPlayerActivity
import saschpe.alphaplus.mobile.app.OnBoardingActivity
import saschpe.alphaplus.mobile.service.MusicService
import saschpe.alphaplus.mobile.utils.PreferenceHelper

/**
 * The screen is 1000dp high because rows() reads only children the RecyclerView has laid out, so
 * every expected row has to fit on screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChannelsActivityTest {
    /**
     * Application context, used to read and write the onboarding flag and to look up expected
     * strings.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Bound again before each test and destroyed after it; errorCardWhenOfflineOrServerDown swaps
     * it for a new one partway through, which is why it is reassigned.
     */
    private lateinit var service: ServiceController<MusicService>
    /**
     * All six channel names in the order the Alphabetic tab lists them, used as the expected rows
     * in list mode.
     */
    private val byName = listOf("Blue Hour", "Deep Drift", "Fuzz Box", "Garage Days", "Night Lounge", "Still Water")

    @Before
    fun bind() {
        service = AppHost.bindMusicService()
    }

    @After
    fun unbind() {
        service.destroy()
    }

    /**
     * The onboarding flag is set inside also, after the activity is built but before setup(), so
     * onCreate already sees it. Passing onBoarded = false leaves the flag as it was, which lets
     * onBoardingOnFirstStartOnly check both a first and a second start.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN), onBoarded: Boolean = true) =
        Robolectric.buildActivity(ChannelsActivity::class.java, intent)
            .also { if (onBoarded) PreferenceHelper.setOnBoardingFinished(app, true) }.setup()

    /**
     * Looks up page i by the tag FragmentPagerAdapter uses, "android:switcher:<pager
     * id>:<position>", and fails on the !! if that page has not been created yet.
     */
    private fun Activity.page(i: Int) = (this as FragmentActivity).supportFragmentManager
        .findFragmentByTag("android:switcher:${R.id.view_pager}:$i")!!.requireView()

    private fun Activity.list(i: Int) = page(i).findViewById<RecyclerView>(R.id.recycler_view)
    private fun Activity.menu() = findViewById<Toolbar>(R.id.toolbar).menu
    private fun Activity.pager() = findViewById<ViewPager>(R.id.view_pager)

    /** Header or channel name of each row on screen (grid cells show no name). */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }
        .filter { rv.getChildAdapterPosition(it) >= 0 }.sortedBy { rv.getChildAdapterPosition(it) }
        .map { (it.findViewById<TextView?>(R.id.header) ?: it.findViewById<TextView?>(R.id.name))?.text?.toString() ?: "" }

    /**
     * Waits until the list shows exactly the expected rows, then returns what it shows, so a
     * timeout shows up as an assertEquals diff instead of a bare false.
     */
    private fun showsRows(rv: RecyclerView, expected: List<String>): List<String> {
        AppHost.idleUntil { rows(rv) == expected }
        return rows(rv)
    }

    @Test
    fun onBoardingOnFirstStartOnly() {
        // With the flag not set, the first start of the channel screen must launch
        // OnBoardingActivity.
        val channels = start(onBoarded = false)
        val intent = shadowOf(channels.get()).nextStartedActivity
        assertEquals(OnBoardingActivity::class.java.name, intent.component?.className)
        // Reuses the captured intent, so the onboarding screen starts exactly as the channel
        // screen asked for it.
        val ob = Robolectric.buildActivity(OnBoardingActivity::class.java, intent).setup().get()
        val pager = ob.findViewById<ViewPager>(R.id.pager)
        // Lists which of the three dots has the selected drawable, in order; on the first page
        // this is [true, false, false].
        fun indicators() = listOf(R.id.indicator_one, R.id.indicator_two, R.id.indicator_three)
            .map { shadowOf(ob.findViewById<ImageView>(it).background).createdFromResId == R.drawable.indicator_selected }
        assertEquals(listOf(true, false, false), indicators())
        ob.findViewById<View>(R.id.next).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(listOf(false, true, false), indicators())
        assertEquals(ContextCompat.getColor(ob, R.color.primary), (pager.background as ColorDrawable).color)
        ob.findViewById<View>(R.id.next).performClick()
        assertEquals(listOf(false, false, true), indicators())
        assertEquals(View.GONE, ob.findViewById<View>(R.id.next).visibility)
        // Paging through does not set the flag; the done tap below does.
        assertFalse(PreferenceHelper.hasOnBoardingFinished(app))
        ob.findViewById<View>(R.id.done).performClick()
        assertTrue(ob.isFinishing)
        assertTrue(PreferenceHelper.hasOnBoardingFinished(app))
        assertEquals(ChannelsActivity::class.java.name, shadowOf(ob).nextStartedActivity.component?.className)

        // Skip on the first page finishes it too
        PreferenceHelper.setOnBoardingFinished(app, false)
        val skipped = Robolectric.buildActivity(OnBoardingActivity::class.java, intent).setup().get()
        skipped.findViewById<View>(R.id.skip).performClick()
        assertTrue(skipped.isFinishing && PreferenceHelper.hasOnBoardingFinished(app))
        assertEquals(ChannelsActivity::class.java.name, shadowOf(skipped).nextStartedActivity.component?.className)

        // A second start shows no onboarding
        assertNull(shadowOf(start(onBoarded = false).get()).nextStartedActivity)
    }

    @Test
    fun tabsSortGroupSearchAndRemember() {
        // Kept as the controller rather than the activity, so it can be torn down later for the
        // restart check.
        val first = start()
        var a = first.get()
        val tabs = a.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Favorites", "Alphabetic", "Genre"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        // On a first start the Alphabetic tab is current.
        assertEquals(1, a.pager().currentItem)
        // The six channels arrive asynchronously from the service, and grid is the starting
        // layout.
        assertTrue(AppHost.idleUntil { a.list(1).adapter!!.itemCount == 6 })
        assertTrue(a.list(1).layoutManager is GridLayoutManager)
        // Switches the current page to a list, so every row carries a name and can be compared
        // with byName.
        a.menu().performIdentifierAction(R.id.view_list, 0)
        assertEquals(byName, showsRows(a.list(1), byName))
        assertFalse(a.list(1).layoutManager is GridLayoutManager)

        // Search filters title and description from two characters on
        val search = a.menu().findItem(R.id.search).actionView as SearchView
        // Still Water has no "dr" in its name, so it matches through its description.
        search.setQuery("dr", false)
        assertEquals(listOf("Deep Drift", "Still Water"), showsRows(a.list(1), listOf("Deep Drift", "Still Water")))
        // One character is below the threshold, so the earlier filter stays; idling a full second
        // first shows that no late update replaces it.
        search.setQuery("n", false)
        AppHost.idleUntil(1_000)
        assertEquals(listOf("Deep Drift", "Still Water"), rows(a.list(1)))
        // An empty query brings back every channel.
        search.setQuery("", false)
        assertEquals(byName, showsRows(a.list(1), byName))

        // Genre grouped under headers, still a grid
        assertTrue(a.list(2).layoutManager is GridLayoutManager)
        // In grid mode channel cells show no name, so each genre header is followed by one empty
        // string per channel: three genres of two channels each give nine rows.
        val grid = listOf("AMBIENT", "", "", "JAZZ", "", "", "ROCK", "", "")
        assertEquals(grid, showsRows(a.list(2), grid))

        // Favourites: empty message
        tabs.getTabAt(0)!!.select()
        // With no favourites, the page shows its message.
        assertEquals(View.VISIBLE, a.page(0).findViewById<View>(R.id.favorite_message).visibility)

        // Restart: genre tab and each tab's layout come back
        tabs.getTabAt(2)!!.select()
        // Destroys the activity without an instance-state bundle, so the tab and layouts that come
        // back must have been stored persistently.
        first.pause().stop().destroy()
        a = start().get()
        assertEquals(2, a.pager().currentItem)
        // Alphabetic keeps the list layout chosen earlier and Genre keeps its grid, so the layout
        // is remembered per tab.
        assertFalse(a.list(1).layoutManager is GridLayoutManager)
        assertTrue(a.list(2).layoutManager is GridLayoutManager)
        // The toggle now acts on Genre, the current page, so each header is followed by the names
        // of its channels.
        a.menu().performIdentifierAction(R.id.view_list, 0)
        val grouped = listOf("AMBIENT", "Deep Drift", "Still Water", "JAZZ", "Blue Hour", "Night Lounge", "ROCK", "Fuzz Box", "Garage Days")
        assertEquals(grouped, showsRows(a.list(2), grouped))
    }

    @Test
    fun errorCardWhenOfflineOrServerDown() {
        // Returns the error text if the card is still visible after an extra second of idling, and
        // null otherwise, so a card that shows briefly and then hides does not pass.
        fun card(a: Activity): String? {
            AppHost.idleUntil { a.page(1).findViewById<View>(R.id.playback_error).visibility == View.VISIBLE }
            AppHost.idleUntil(1_000)
            return a.page(1).takeIf { it.findViewById<View>(R.id.playback_error).visibility == View.VISIBLE }
                ?.findViewById<TextView>(R.id.error_message)?.text?.toString()
        }
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Saved so the finally block can restore the real network even if an assertion fails.
        val network = cm.activeNetworkInfo
        // With no active network, the screen must show the no-connection message.
        shadowOf(cm).setActiveNetworkInfo(null)
        try {
            val offline = start()
            assertEquals(app.getString(R.string.error_no_connection), card(offline.get()))
            offline.pause().stop().destroy()
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network)
        }
        // Makes the service's channel request fail; the rebind below exists so a new service loads
        // with this value.
        System.setProperty("alphaplus.channels.url", "http://127.0.0.1:1/channels.json")
        try {
            // A new service is bound so it loads with the failing URL, because the service bound
            // before the test has already loaded.
            service.destroy()
            service = AppHost.bindMusicService()
            AppHost.idleUntil(1_000) // the service has tried to load before the screen opens
            assertEquals(app.getString(R.string.error_loading_media), card(start().get()))
        } finally {
            // Restored so later tests load their channels from the test server again.
            System.setProperty("alphaplus.channels.url", AppHost.servers.channelsUrl)
        }
    }

    @Test
    fun searchAndShortcutIntents() {
        // The genres shortcut action opens the Genre tab.
        val genres = start(Intent("saschpe.alphaplus.action.GENRES"))
        assertEquals(2, genres.get().pager().currentItem)
        // Destroying it first means the FAVORITES start below shows that the intent's action
        // overrides the remembered tab.
        genres.pause().stop().destroy() // remembers the genre tab
        assertEquals(0, start(Intent("saschpe.alphaplus.action.FAVORITES")).get().pager().currentItem)

        // A search intent switches to the Alphabetic tab and filters it by the query.
        val searching = start(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "jazz"))
        val searched = searching.get()
        assertEquals(1, searched.pager().currentItem)
        // Filtered as the channels arrive, with no other step
        assertTrue(AppHost.idleUntil { searched.list(1).adapter!!.itemCount == 2 })
        // Switches to list mode so the names can be read.
        searched.menu().performIdentifierAction(R.id.view_list, 0)
        val jazz = listOf("Blue Hour", "Night Lounge")
        assertEquals(jazz, showsRows(searched.list(1), jazz))
        // The running screen takes a new search, and a new tab
        searching.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "loud"))
        // "loud" is not in the name Fuzz Box, so a search from a new intent also matches on
        // description.
        assertEquals(listOf("Fuzz Box"), showsRows(searched.list(1), listOf("Fuzz Box")))
        searching.newIntent(Intent("saschpe.alphaplus.action.GENRES"))
        assertEquals(2, searched.pager().currentItem)

        // A play-from-search intent plays the best match: "lounge" starts the channel with media
        // id nightlounge.
        val voice = start(Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "lounge"))
        assertTrue(AppHost.playing(voice.get(), "nightlounge"))
        // Stopped, then recreated (e.g. rotated): the search is not played again
        val session = MediaControllerCompat.getMediaController(voice.get())
        session.transportControls.stop()
        assertTrue(AppHost.idleUntil { session.playbackState.state == PlaybackStateCompat.STATE_STOPPED })
        val recreated = voice.recreate().get()
        // Two seconds of idling give a replayed search time to start before the state is checked.
        AppHost.idleUntil(2_000)
        assertEquals(PlaybackStateCompat.STATE_STOPPED, MediaControllerCompat.getMediaController(recreated).playbackState.state)
    }

    @Test
    fun tapPlaysOrOpensPlayer() {
        val a = start().get()
        // Also waits for the second row, because it is tapped further down.
        assertTrue(AppHost.idleUntil { a.list(1).findViewHolderForAdapterPosition(1) != null })
        a.list(1).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // With auto start not switched off, a tap on a row plays that channel.
        assertTrue(AppHost.playing(a, "bluehour"))

        // A tap on the channel that is playing leaves it be
        val session = MediaControllerCompat.getMediaController(a)
        assertTrue(AppHost.idleUntil { session.playbackState.state == PlaybackStateCompat.STATE_PLAYING })
        // Records every playback state change after playing is confirmed; a second tap on the same
        // row must add none.
        val states = mutableListOf<Int>()
        session.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat) { states += state.state }
        })
        a.list(1).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppHost.idleUntil(1_000)
        assertEquals(emptyList<Int>(), states)

        // Uses commit rather than apply, so the preference is written synchronously before the tap
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(a).edit()
            .putBoolean(a.getString(R.string.pref_auto_start_stream_key), false).commit()
        a.list(1).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val player = shadowOf(a).nextStartedActivity
        assertEquals(FullScreenPlayerActivity::class.java.name, player.component?.className)
        // The player receives the tapped item's media id: the browse prefix, a bar, then the
        // channel id.
        assertEquals("__BY_NAME__|deepdrift",
            player.getParcelableExtra<MediaBrowserCompat.MediaItem>(FullScreenPlayerActivity.EXTRA_MEDIA_ITEM)?.mediaId)
    }
}
