/*
 * Robolectric tests of the playback screens: the mini player on the browse screen, the full-screen
 * player with its favourite and website buttons and their tap targets, both screens following a
 * new media session, and the shuffle action with the sleep timer. A MusicService is bound when the
 * test instance is created and destroyed after each test; playersFollowANewSession replaces it
 * partway through. controller() waits for an activity's media controller, and await() waits up to
 * twenty seconds for a playback state. icon() reads the resource an image view's drawable came
 * from, and tapTargets() walks the view tree collecting tap target overlays.
 */
package saschpe.alphaplus.app

import android.app.AlarmManager
import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.getkeepsafe.taptargetview.TapTargetView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import saschpe.alphaplus.AppHost
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.FullScreenPlayerActivity
import saschpe.alphaplus.mobile.app.MediaBrowserActivity
import saschpe.alphaplus.mobile.service.MusicService
import saschpe.alphaplus.mobile.utils.PreferenceHelper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PlayerScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Bound in the initializer; JUnit creates a new instance for each test, so each test gets its
     * own service.
     */
    private var service = AppHost.bindMusicService()

    @After
    fun destroy() {
        service.destroy()
    }

    private fun controller(activity: Activity): MediaControllerCompat {
        // The controller is set asynchronously, so it is polled until it is non-null.
        assertTrue(AppHost.idleUntil { MediaControllerCompat.getMediaController(activity) != null })
        return MediaControllerCompat.getMediaController(activity)
    }

    private fun MediaControllerCompat.await(state: Int) =
        assertTrue("state ${playbackState?.state}", AppHost.idleUntil(20_000) { playbackState?.state == state })

    /**
     * The resource id the view's drawable was created from, compared against drawable ids.
     */
    private fun icon(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

    private fun player(intent: Intent = Intent(app, FullScreenPlayerActivity::class.java)) =
        Robolectric.buildActivity(FullScreenPlayerActivity::class.java, intent).setup().get()

    /**
     * Depth-first search of the tree; a TapTargetView's own children are not searched.
     */
    private fun tapTargets(view: View): List<TapTargetView> = when (view) {
        is TapTargetView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { tapTargets(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Data of the next activity started through the application, as a string, or null if none was
     * started.
     */
    private fun startedUrl() = shadowOf(app).nextStartedActivity?.data?.toString()

    @Test
    fun miniPlayer() {
        val activity = Robolectric.buildActivity(MediaBrowserActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val controls = activity.supportFragmentManager.findFragmentById(R.id.fragment_playback_controls)!!
        val controller = controller(activity)
        // The mini player is hidden before anything plays.
        assertTrue(controls.isHidden)
        // Offline: playback doesn't show the mini player
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = shadowOf(manager)
        @Suppress("DEPRECATION") val online = manager.activeNetworkInfo
        network.setActiveNetworkInfo(null)
        // Plays directly through the session instead of through the list.
        controller.transportControls.playFromMediaId("__BY_NAME__|garagedays", null)
        controller.await(STATE_PLAYING)
        // Even while playing, the mini player stays hidden when there is no network.
        assertTrue(controls.isHidden)

        network.setActiveNetworkInfo(online)
        controller.transportControls.stop()
        controller.await(STATE_STOPPED)
        // Back online and stopped, the mini player shows.
        assertTrue(AppHost.idleUntil { !controls.isHidden })
        val view = controls.requireView()
        // Title and artist of the session's metadata (the channel's, or the ICY title's shift)
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        assertTrue(AppHost.idleUntil { controller.metadata.description.let { text(R.id.title) == it.title && text(R.id.artist) == it.subtitle } })
        // While stopped the button shows play; while playing it shows stop.
        assertEquals(R.drawable.ic_play_arrow_48dp, icon(view.findViewById(R.id.playStop)))
        view.findViewById<View>(R.id.playStop).performClick()
        controller.await(STATE_PLAYING)
        assertEquals(R.drawable.ic_stop_48dp, icon(view.findViewById(R.id.playStop)))

        // A tap on the mini player opens the full-screen player with the current media
        // description.
        view.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenPlayerActivity::class.java.name, started.component?.className)
        assertEquals("garagedays", started.getParcelableExtra<MediaDescriptionCompat>(
            "saschpe.alphaplus.CURRENT_MEDIA_DESCRIPTION")?.mediaId)
    }

    @Test
    fun fullScreenPlayer() {
        // A playable item with a browse-prefixed media id, in the form a tapped list row passes
        // it.
        val item = MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder().setMediaId("__BY_NAME__|deepdrift")
            .setTitle("Deep Drift").build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        val activity = player(Intent(app, FullScreenPlayerActivity::class.java).putExtra(FullScreenPlayerActivity.EXTRA_MEDIA_ITEM, item))
        val controller = controller(activity)
        fun view(id: Int) = activity.findViewById<ImageView>(id)
        assertEquals("Deep Drift", activity.findViewById<TextView>(R.id.line1).text.toString())
        // Before playback, the favourite and next buttons are invisible.
        assertEquals(View.INVISIBLE, view(R.id.favorite).visibility)
        assertEquals(R.drawable.ic_play_arrow_48dp, icon(view(R.id.playStop)))
        assertEquals(View.INVISIBLE, view(R.id.next).visibility)

        view(R.id.playStop).performClick()
        controller.await(STATE_PLAYING)
        assertEquals(R.drawable.ic_stop_48dp, icon(view(R.id.playStop)))
        assertEquals(View.VISIBLE, view(R.id.next).visibility)
        assertEquals(View.VISIBLE, view(R.id.prev).visibility)
        // The favourite button's tap target, once
        assertEquals(View.VISIBLE, view(R.id.favorite).visibility)
        // At this point exactly one tap target shows, the one for the favourite button; single()
        // fails on any other count.
        val target = tapTargets(activity.window.decorView).single()
        AppHost.idleUntil(2_000)
        target.performClick()
        // Tapping the target records the favourite button as seen, and the overlay is then
        // removed.
        assertTrue(PreferenceHelper.hasSeenFavoriteButton(app))
        assertTrue(AppHost.idleUntil { tapTargets(activity.window.decorView).isEmpty() })

        // The favourite button shows the session's icon for the channel, before and after THUMBS_UP
        val stars = listOf(R.drawable.ic_star_border, R.drawable.ic_star)
        // The starting star depends on whether the channel is already a favourite, so the first
        // tap expects the other star and the second tap expects the starting one back.
        val before = icon(view(R.id.favorite))
        assertTrue(before in stars)
        view(R.id.favorite).performClick()
        assertTrue(AppHost.idleUntil { icon(view(R.id.favorite)) == stars.first { it != before } })
        view(R.id.favorite).performClick()
        assertTrue(AppHost.idleUntil { icon(view(R.id.favorite)) == before })

        // After the Discogs lookup: the artist website button and its tap target, and the channel website item (ICY url)
        assertTrue(AppHost.idleUntil(30_000) { tapTargets(activity.window.decorView).isNotEmpty() })
        assertEquals(View.VISIBLE, view(R.id.website).visibility)
        // The website button must open the URL the session metadata holds under this key.
        val artistWebsite = controller.metadata.getString("__ARTIST_WEBSITE__")
        view(R.id.website).performClick()
        assertEquals(artistWebsite, startedUrl())
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.channel_website).isVisible)
        shadowOf(activity).clickMenuItem(R.id.channel_website)
        // The channel website is the server root: the channels URL with its file name removed.
        assertEquals(AppHost.servers.channelsUrl.replace("channels.json", ""), startedUrl())

        view(R.id.playStop).performClick()
        controller.await(STATE_STOPPED)
        assertEquals(R.drawable.ic_play_arrow_48dp, icon(view(R.id.playStop)))

        // The website's tap target shows until it is seen; seen, a new player shows none
        tapTargets(activity.window.decorView).first().performClick()
        assertTrue(PreferenceHelper.hasSeenArtistWebsiteButton(app))
        // With both buttons marked as seen, a newly started player shows no tap targets.
        assertTrue(tapTargets(player().window.decorView).isEmpty())
    }

    @Test
    fun playersFollowANewSession() {
        // One full-screen player and one browse screen, both connected before the service is
        // swapped.
        val screens = listOf(FullScreenPlayerActivity::class.java, MediaBrowserActivity::class.java)
            .map { Robolectric.buildActivity(it, Intent(app, it)).setup() }
        screens.forEach { controller(it.get()) }
        // Stopped while the service and its session are made anew, then started again
        screens.forEach { it.pause().stop() }
        service.destroy()
        service = AppHost.bindMusicService()
        screens.forEach { it.start().resume() }
        val player = screens[0].get()
        AppHost.idleUntil(1_000)
        // The controller is fetched again instead of reused, so the command goes to the one the
        // player holds now.
        controller(player).transportControls.playFromMediaId("__BY_NAME__|bluehour", null)
        // The full-screen button turning to stop shows the player follows the new session's state.
        assertTrue(AppHost.idleUntil(20_000) { icon(player.findViewById(R.id.playStop)) == R.drawable.ic_stop_48dp })
        val mini = (screens[1].get() as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragment_playback_controls)!!
        // The browse screen's mini player appearing shows that screen follows the new session too.
        assertTrue(AppHost.idleUntil { !mini.isHidden })
    }

    @Test
    fun shuffleAndSleepTimer() {
        // The shuffle action is set as the intent's action, with the player class set explicitly.
        val activity = player(Intent("saschpe.alphaplus.action.SHUFFLE").setClass(app, FullScreenPlayerActivity::class.java))
        val controller = controller(activity)
        // The system hands the player's media-button intent to the service
        val started = shadowOf(app).nextStartedService
        // Robolectric only records started services, so the test hands the intent to the service
        // controller itself.
        assertEquals(MusicService::class.java.name, started.component?.className)
        service.withIntent(started).startCommand(0, 1)
        controller.await(STATE_PLAYING)
        // Shuffle has chosen a channel, so metadata is present.
        assertNotNull(controller.metadata)

        shadowOf(activity).clickMenuItem(R.id.sleep_timer)
        AppHost.idleUntil(500)
        // The sleep timer appears as a DialogFragment tagged timePicker once the looper has run.
        val picker = (activity as FragmentActivity).supportFragmentManager.findFragmentByTag("timePicker") as DialogFragment
        // One hour ahead, rolling the date over past midnight if needed; for example 21:40 becomes
        // 22:40.
        val time = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }
        (picker.dialog as TimePickerDialog).apply {
            updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // Compared in whole minutes because the picker takes only hours and minutes: a target of
        // 22:40:30 and an alarm at 22:40:00 give the same minute count.
        assertEquals(time.timeInMillis / 60_000, alarm.triggerAtTime / 60_000)
        // Firing the alarm's pending intent by hand must stop playback without leaving an error
        // message.
        alarm.operation!!.send()
        controller.await(STATE_STOPPED)
        assertNull(controller.playbackState.errorMessage)
    }
}
