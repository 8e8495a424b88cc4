/*
 * Helpers shared by the Robolectric tests. The servers start once per JVM on first use and publish
 * their URLs as system properties, so anything that starts the app must touch them first, which
 * bindMusicService does. Tests then build activities, move time with idleUntil (which playing
 * builds on) and read the result with screenText and screenshot.
 */
package saschpe.alphaplus

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import saschpe.alphaplus.mobile.service.MusicService
import stubs.server.Servers
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The host's part under Robolectric: the replacement servers the app is pointed at, the system's
 * binding of MusicService for media browsers, and a clock that moves both the main looper and
 * the threads behind it.
 */
object AppHost {
    /**
     * Lazy, so the servers start once for the whole test JVM and are never stopped here. The
     * properties are set before the value is returned, so code reading them afterwards sees the
     * servers' URLs.
     */
    val servers: Servers by lazy {
        Servers.start().also {
            System.setProperty("alphaplus.channels.url", it.channelsUrl)
            System.setProperty("discogs.url", it.discogsUrl)
        }
    }

    /**
     * Creates MusicService and hands its binder to every media browser that binds it, as the
     * system does on a device.
     */
    fun bindMusicService(): ServiceController<MusicService> {
        // Read only to force the servers and their properties into place before the service is
        // created.
        servers
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(MusicService::class.java).create()
        // One bind with the browser service action yields a binder that is reused for every later
        // bind, so all browsers in a test reach this one service instance.
        val binder = controller.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), binder)
        return controller
    }

    /**
     * Runs the main looper in 50 ms steps, with a short real pause for the I/O threads, until the
     * condition holds or the time (main looper time) is up; returns the condition.
     */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean = { false }): Boolean {
        // Counts main-looper time, not wall time. With the default 10 000 ms, the loop runs at
        // most 200 steps and sleeps about 2 s in real time.
        var waited = 0L
        while (!condition() && waited < timeoutMs) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            // Gives background threads a real 10 ms to finish and post their results before the
            // next looper step.
            Thread.sleep(10)
            waited += 50
        }
        // Checked once more so a condition met on the last step still reports true. With the
        // default always-false condition, the call just runs the looper for the whole timeout and
        // returns false.
        return condition()
    }

    /**
     * Whether the activity's session comes to play (buffer or play) the channel with this id.
     */
    fun playing(activity: Activity, id: String) = idleUntil {
        // A null controller, metadata or state makes this null or false, and "== true" turns that
        // into false, so idleUntil keeps waiting.
        MediaControllerCompat.getMediaController(activity)?.let {
            it.metadata?.description?.mediaId == id &&
                it.playbackState?.state in listOf(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING)
        } == true
    }

    /**
     * The texts a person sees on the activity's window, top to bottom.
     */
    fun screenText(activity: Activity): List<String> = texts(activity.window.decorView)

    /**
     * Recurses depth-first in child order, and a hidden view hides its whole subtree. TextViews,
     * buttons included, give their non-blank text; other leaf views give their content description
     * when set.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOfNotNull(view.contentDescription?.toString())
    }

    /**
     * Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)).
     */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        // Needs a laid-out window, because a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
