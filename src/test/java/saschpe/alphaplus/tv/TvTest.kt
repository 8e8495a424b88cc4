/*
 * Drives the TV flow under Robolectric: the leanback launcher entry must forward to the
 * alphabetical grid and finish, the grid's cards must load in name order, clicking one must load
 * that item into the media session and open the playback screen, and that screen's Pause and Play
 * controls must toggle the session. Each activity is built from the intent that the previous one
 * recorded as started. Loading and playback change state asynchronously, so every wait goes
 * through AppHost.idleUntil.
 */
package saschpe.alphaplus.tv

import android.app.Activity
import android.content.Intent
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import saschpe.alphaplus.AppHost
import saschpe.alphaplus.mobile.leanback.app.TvLauncherActivity
import saschpe.alphaplus.mobile.leanback.app.TvPlaybackActivity
import saschpe.alphaplus.mobile.leanback.app.TvVerticalGridActivity

@RunWith(RobolectricTestRunner::class)
class TvTest {
    /**
     * JUnit makes a fresh instance for each test, so each test gets its own service, and unbind
     * destroys it afterwards.
     */
    private val service = AppHost.bindMusicService()

    @After
    fun unbind() {
        service.destroy()
    }

    /**
     * Walks depth-first, each parent before its children: a group holding leaf A and group B with
     * child C gives [group, A, B, C], so the cards come out in layout order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Null while the activity has no media controller or no playback state yet, which just makes
     * the comparisons below fail.
     */
    private fun Activity.state() = MediaControllerCompat.getMediaController(this)?.playbackState?.state

    @Test
    fun launcherGridClickPlaysAndPlaybackScreenControlsSession() {
        val app = RuntimeEnvironment.getApplication()
        val start = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
        assertEquals(TvLauncherActivity::class.java.name, app.packageManager.resolveActivity(start, 0)?.activityInfo?.name)
        val launcher = Robolectric.buildActivity(TvLauncherActivity::class.java, start).setup().get()
        // The launcher only forwards to the grid and closes itself.
        assertTrue(launcher.isFinishing)
        val gridIntent = shadowOf(launcher).nextStartedActivity
        assertEquals(TvVerticalGridActivity::class.java.name, gridIntent.component?.className)
        assertEquals("__BY_NAME__", gridIntent.getStringExtra("saschpe.alphaplus.MEDIA_ID"))
        assertEquals("Alphabetic", gridIntent.getStringExtra("saschpe.alphaplus.BROWSE_TITLE"))

        val grid = Robolectric.buildActivity(TvVerticalGridActivity::class.java, gridIntent).setup().get()
        fun cards() = views(grid.window.decorView).filterIsInstance<ImageCardView>()
        val names = listOf("Blue Hour", "Deep Drift", "Fuzz Box", "Garage Days", "Night Lounge", "Still Water")
        // The result of idleUntil is not checked here; the assertion after it shows the titles
        // that did load.
        AppHost.idleUntil { cards().map { it.titleText } == names }
        assertEquals(names, cards().map { it.titleText })
        assertTrue(AppHost.screenText(grid).contains("Alphabetic"))

        // Index 2 is Fuzz Box, whose media id is expected to be fuzzbox.
        cards()[2].performClick()
        // Buffering counts too, since the stream may not have started yet.
        assertTrue(AppHost.idleUntil {
            MediaControllerCompat.getMediaController(grid).metadata?.description?.mediaId == "fuzzbox" &&
                grid.state() in listOf(STATE_BUFFERING, STATE_PLAYING)
        })
        val playIntent = shadowOf(grid).nextStartedActivity
        assertEquals(TvPlaybackActivity::class.java.name, playIntent.component?.className)

        val player = Robolectric.buildActivity(TvPlaybackActivity::class.java, playIntent).setup().get()
        fun title() = MediaControllerCompat.getMediaController(player)?.metadata?.description?.title?.toString()
        fun shows(control: String) = AppHost.idleUntil { AppHost.screenText(player).containsAll(listOf(title(), control)) }
        assertTrue(AppHost.idleUntil { player.state() == STATE_PLAYING })
        // The screen text is the failure message, and Pause must be shown while playing.
        assertTrue(AppHost.screenText(player).toString(), shows("Pause"))

        // Pause (the playing state's control) stops the session, the control then offers play
        views(player.window.decorView).first { it.contentDescription == "Pause" }.performClick()
        assertTrue(AppHost.idleUntil { player.state() !in listOf(STATE_BUFFERING, STATE_PLAYING) })
        assertTrue(AppHost.screenText(player).toString(), shows("Play"))
        views(player.window.decorView).first { it.contentDescription == "Play" }.performClick()
        assertTrue(AppHost.idleUntil { player.state() == STATE_PLAYING })
    }
}
