/*
 * Checks that the thumbs-up action in MusicService, the favorites list of its media browser and
 * FavoriteViewModel all read and write one favorites store. A MusicService bound through AppHost
 * and a MediaBrowserCompat pointed at it live for one test and are torn down after it. The test
 * plays a jazz channel, toggles it with the session's custom action and sees the action's icon,
 * the browsable favorites and the view model agree. It then toggles the channel back through the
 * view model and sees the service follow.
 */
package saschpe.alphaplus.data

import android.content.ComponentName
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import saschpe.alphaplus.AppHost
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.data.FavoriteViewModel
import saschpe.alphaplus.mobile.service.MusicService

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = AppHost.bindMusicService()
    private val browser = MediaBrowserCompat(app, ComponentName(app, MusicService::class.java), MediaBrowserCompat.ConnectionCallback(), null)

    @After
    fun destroy() {
        browser.disconnect()
        service.destroy()
    }

    /**
     * The thumbs-up custom action's icon shows the favorite state; the result is null when there
     * is no playback state or no such action.
     */
    private fun favoriteIcon(controller: MediaControllerCompat) = controller.playbackState?.customActions
        ?.firstOrNull { it.action == MusicService.CUSTOM_ACTION_THUMBS_UP }?.icon

    /** The media ids of the browser's favourites list. */
    private fun favoritesList(): List<String?> {
        var ids: List<String?> = emptyList()
        // The callback fills ids asynchronously. The function allows two seconds of idling and
        // returns whatever arrived, an empty list if nothing did.
        browser.subscribe("__FAVORITES__", object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
                ids = children.map { it.mediaId }
            }
        })
        AppHost.idleUntil(2_000)
        // Unsubscribing means each call starts its own subscription rather than reusing a stale
        // one.
        browser.unsubscribe("__FAVORITES__")
        return ids
    }

    @Test
    fun thumbsUpTogglesPlayingChannelInTheStore() {
        val model = FavoriteViewModel(app)
        // The database outlives a test in this JVM: start without the channel
        val stored = model.getAsync("bluehour")
        AppHost.idleUntil { stored.isCompleted }
        // Toggling once when the channel is found removes an earlier favorite, so the test always
        // begins from the not-favorite state.
        if (stored.getCompleted() != null) model.toggle("bluehour")

        browser.connect()
        assertTrue(AppHost.idleUntil { browser.isConnected })
        val controller = MediaControllerCompat(app, browser.sessionToken)
        // A media id joins a browse path and a channel id with a pipe. The favorites list names
        // the same channel under its own prefix.
        controller.transportControls.playFromMediaId("__BY_GENRE__/Jazz|bluehour", null)
        assertTrue(AppHost.idleUntil { favoriteIcon(controller) == R.drawable.ic_star_border })
        assertTrue("__FAVORITES__|bluehour" !in favoritesList())

        controller.transportControls.sendCustomAction(MusicService.CUSTOM_ACTION_THUMBS_UP, null)
        assertTrue(AppHost.idleUntil { favoriteIcon(controller) == R.drawable.ic_star })
        assertTrue("__FAVORITES__|bluehour" in favoritesList())
        val added = model.getAsync("bluehour")
        AppHost.idleUntil { added.isCompleted }
        assertEquals("bluehour", added.getCompleted()?.name)
        // The empty observer makes favorites active, so its value gets filled and can be polled
        // below.
        model.favorites.observeForever { }
        assertTrue(AppHost.idleUntil { model.favorites.value?.count { it.name == "bluehour" } == 1 })

        // The view model's toggle reaches the service through the same store
        model.toggle("bluehour")
        assertTrue(AppHost.idleUntil { favoriteIcon(controller) == R.drawable.ic_star_border })
        assertTrue(AppHost.idleUntil { model.favorites.value?.none { it.name == "bluehour" } == true })
        assertTrue("__FAVORITES__|bluehour" !in favoritesList())
    }
}
