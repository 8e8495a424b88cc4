/*
 * Robolectric tests of the browse screen: stepping into the browse tree, going back, surviving
 * recreation, and playing a channel from a tap or a search intent. A MusicService is bound before
 * each test and destroyed after it. list() finds the RecyclerView by its fragment tag and returns
 * null until that fragment exists. shows() therefore waits until the rows match and returns an
 * empty list instead of failing on null. tap() clicks the laid-out row whose name matches.
 */
package saschpe.alphaplus.app

import android.app.SearchManager
import android.content.Intent
import android.provider.MediaStore
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import saschpe.alphaplus.AppHost
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.MediaBrowserActivity
import saschpe.alphaplus.mobile.service.MusicService

@RunWith(RobolectricTestRunner::class)
class MediaBrowserActivityTest {
    private lateinit var service: ServiceController<MusicService>

    @Before
    fun bind() {
        service = AppHost.bindMusicService()
    }

    @After
    fun unbind() {
        service.destroy()
    }

    /**
     * Null until the browse fragment has been added, which is why the cast is nullable.
     */
    private fun list(a: MediaBrowserActivity) =
        a.supportFragmentManager.findFragmentByTag("alphaplus_list_container")?.view as RecyclerView?

    /** Names of the rows the list shows, once they are the expected ones (or the time is up). */
    private fun shows(a: MediaBrowserActivity, vararg expected: String): List<String> {
        // Reads the name of every laid-out row, in child order.
        fun names() = list(a)?.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() } }
        AppHost.idleUntil { names() == expected.toList() }
        return names().orEmpty()
    }

    /**
     * first() throws if no laid-out row has that name, so call this only after shows() has seen
     * the row.
     */
    private fun tap(a: MediaBrowserActivity, name: String) = list(a)!!.let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.name).text == name }.performClick()
    }

    @Test
    fun browseBackRecreateAndPlay() {
        val controller = Robolectric.buildActivity(MediaBrowserActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        var a = controller.get()
        // The root level lists the three browse categories.
        assertEquals(listOf("Favorites", "Genres", "Alphabetic"), shows(a, "Favorites", "Genres", "Alphabetic"))
        tap(a, "Genres")
        assertEquals(listOf("Ambient", "Jazz", "Rock"), shows(a, "Ambient", "Jazz", "Rock"))
        tap(a, "Jazz")
        assertEquals(listOf("Blue Hour", "Night Lounge"), shows(a, "Blue Hour", "Night Lounge"))
        // Back pops one level, from the Jazz channels to the genre list.
        a.onBackPressed()
        assertEquals(listOf("Ambient", "Jazz", "Rock"), shows(a, "Ambient", "Jazz", "Rock"))
        tap(a, "Rock")
        assertEquals(listOf("Fuzz Box", "Garage Days"), shows(a, "Fuzz Box", "Garage Days"))

        // After recreation the Rock level is shown again, and back still returns to the genres, so
        // the browse stack survives.
        a = controller.recreate().get()
        assertEquals(listOf("Fuzz Box", "Garage Days"), shows(a, "Fuzz Box", "Garage Days"))
        tap(a, "Garage Days")
        assertTrue(AppHost.playing(a, "garagedays"))
        a.onBackPressed()
        assertEquals(listOf("Ambient", "Jazz", "Rock"), shows(a, "Ambient", "Jazz", "Rock"))
    }

    @Test
    fun playFromSearchOnceConnected() {
        // The query "rock" plays the channel with media id fuzzbox.
        val intent = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "rock")
        val screen = Robolectric.buildActivity(MediaBrowserActivity::class.java, intent).setup()
        assertTrue(AppHost.playing(screen.get(), "fuzzbox"))
        // Stopped and browsed on, then recreated: the search is not played again, the list stays
        val session = MediaControllerCompat.getMediaController(screen.get())
        session.transportControls.stop()
        assertTrue(AppHost.idleUntil { session.playbackState.state == PlaybackStateCompat.STATE_STOPPED })
        // Waits for the root list before tapping into it.
        shows(screen.get(), "Favorites", "Genres", "Alphabetic")
        tap(screen.get(), "Genres")
        assertEquals(listOf("Ambient", "Jazz", "Rock"), shows(screen.get(), "Ambient", "Jazz", "Rock"))
        val a = screen.recreate().get()
        assertEquals(listOf("Ambient", "Jazz", "Rock"), shows(a, "Ambient", "Jazz", "Rock"))
        // Idles two seconds so a replayed search would have had time to start playing.
        AppHost.idleUntil(2_000)
        assertEquals(PlaybackStateCompat.STATE_STOPPED, MediaControllerCompat.getMediaController(a).playbackState.state)
    }
}
