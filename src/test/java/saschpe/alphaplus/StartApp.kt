/*
 * Two smoke tests that start the app the way a launcher would and report the first screen. The
 * phone test binds the music service, starts the channel list, skips onboarding if it was started,
 * and waits for channel rows. The TV test starts the launcher and opens the grid activity it asked
 * for. Both go through show, which writes a screenshot and prints the visible texts.
 */
package saschpe.alphaplus

import android.content.Intent
import android.support.v4.media.session.MediaControllerCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import saschpe.alphaplus.mobile.app.ChannelsActivity
import saschpe.alphaplus.mobile.app.OnBoardingActivity
import saschpe.alphaplus.mobile.leanback.app.TvLauncherActivity
import saschpe.alphaplus.mobile.leanback.app.TvVerticalGridActivity
import java.io.File

/**
 * The app's starts, as a person starts them, in Robolectric: `mvn test -Dtest=StartApp#phone` (or
 * `#tv`) prints what the screen shows and writes a PNG of it to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun phone() {
        AppHost.bindMusicService()
        // setup runs create, start and resume and makes the window visible, so any startActivity
        // made during that is already recorded.
        val channels = Robolectric.buildActivity(ChannelsActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        // A new user first sees the onboarding on top; Skip leads to the channels.
        val onBoardingIntent = shadowOf(channels.get()).nextStartedActivity
        // nextStartedActivity takes the recorded intent, or null when none was started. A
        // returning user gets no onboarding, and this branch is skipped.
        if (onBoardingIntent?.component?.className == OnBoardingActivity::class.java.name) {
            val onBoarding = Robolectric.buildActivity(OnBoardingActivity::class.java, onBoardingIntent).setup()
            show("Onboarding", onBoarding.get(), "onboarding")
            onBoarding.get().findViewById<android.view.View>(R.id.skip).performClick()
        }
        AppHost.idleUntil {
            // Parsed as (itemCount ?: 0) > 0, so a missing list or adapter counts as empty. The
            // result is not checked, so the screen is shown even after a timeout.
            channels.get().findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount ?: 0 > 0
        }
        show("Channels", channels.get(), "phone")
    }

    @Test
    fun tv() {
        AppHost.bindMusicService()
        val launcher = Robolectric.buildActivity(TvLauncherActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        // The grid is built from the intent the launcher started, extras included.
        val gridIntent = shadowOf(launcher.get()).nextStartedActivity
        val grid = Robolectric.buildActivity(TvVerticalGridActivity::class.java, gridIntent).setup()
        // With no condition, this runs the looper for 5 000 ms (100 steps) so loading can settle
        // before the screenshot.
        AppHost.idleUntil(5_000)
        show("TV", grid.get(), "tv")
    }

    private fun show(title: String, activity: android.app.Activity, name: String) {
        // The path is relative to the working directory, so under Maven the file lands in the
        // module's target folder.
        val file = File("target/start-$name.png")
        AppHost.screenshot(activity, file)
        println("== $title (${activity.javaClass.simpleName}), picture: ${file.path}")
        AppHost.screenText(activity).forEach { println("  $it") }
        // Prints the marker only when a media controller is attached to the activity.
        MediaControllerCompat.getMediaController(activity)?.let { println("  [session connected]") }
    }
}
