/*
 * Drives MusicService end to end through its media session, as a screen would, against the servers
 * AppHost provides. controller() binds a fresh service, connects a media browser, builds a
 * controller from its session token and records every playback state into states. await() waits
 * for a given state, id() reads the current media id, and streamUri() reaches through the private
 * localPlayback and exoPlayer fields to the URI the player is loading. The tests cover playing,
 * skipping through a category queue and stopping; pausing via a noisy-audio broadcast, media
 * buttons and audio focus; quality changes that reload the stream; now-playing metadata from the
 * stream title and Discogs; and errors from an unreachable stream or channel list.
 */
package saschpe.alphaplus.service

import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING
import android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.view.KeyEvent
import androidx.preference.PreferenceManager
import com.google.android.exoplayer2.SimpleExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import saschpe.alphaplus.AppHost
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.SettingsActivity
import saschpe.alphaplus.mobile.service.MusicService

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is lateinit because the service is bound inside controller(). Every test must call
     * controller() before destroy() runs, or destroy() throws.
     */
    private lateinit var service: ServiceController<MusicService>
    /**
     * Every state the registered callback sees, in order and including repeats.
     */
    private val states = mutableListOf<Int>()

    @After
    fun destroy() {
        service.destroy()
    }

    /** A controller of the session, as a screen gets it from its media browser. */
    private fun controller(): MediaControllerCompat {
        // The browser connects to the service bound just above. If no connection is made within
        // AppHost's wait, the test fails here.
        service = AppHost.bindMusicService()
        val browser = MediaBrowserCompat(app, ComponentName(app, MusicService::class.java), MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        assertTrue(AppHost.idleUntil { browser.isConnected })
        return MediaControllerCompat(app, browser.sessionToken).apply {
            registerCallback(object : MediaControllerCompat.Callback() {
                override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
                    states += state.state
                }
            })
        }
    }

    /**
     * Waits up to twenty seconds and puts the last seen state in the failure message, so a wrong
     * state shows in the report.
     */
    private fun MediaControllerCompat.await(state: Int) =
        assertTrue("state ${playbackState?.state}", AppHost.idleUntil(20_000) { playbackState?.state == state })

    private fun MediaControllerCompat.id() = metadata?.description?.mediaId

    private fun streamUri(): String? {
        // Reads private fields by reflection, so renaming localPlayback or exoPlayer in the
        // service breaks this helper. A null player or no current item yields null.
        val playback = MusicService::class.java.getDeclaredField("localPlayback").apply { isAccessible = true }.get(service.get())
        val player = playback.javaClass.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(playback) as SimpleExoPlayer?
        return player?.currentMediaItem?.playbackProperties?.uri?.toString()
    }

    @Test
    fun playsSkipsAndStops() {
        val controller = controller()
        controller.transportControls.playFromMediaId("__BY_NAME__|deepdrift", null)
        controller.await(STATE_PLAYING)
        // distinct() keeps first occurrences in order, so this checks that buffering was first
        // reported before playing, whatever other states or repeats came in between.
        assertEquals(listOf(STATE_BUFFERING, STATE_PLAYING), states.distinct().filter { it == STATE_BUFFERING || it == STATE_PLAYING })
        assertEquals("deepdrift", controller.id())
        // The default quality "high" reads the 130 kbit/s MP3 playlist for the stream URL
        assertTrue(streamUri()!!.endsWith("/stream/deepdrift130"))
        val shadow = shadowOf(service.get())
        // Playing puts the service in the foreground with a notification that has not been
        // removed.
        assertTrue(shadow.lastForegroundNotification != null && !shadow.isForegroundStopped)
        // ACTION_SKIP_TO_NEXT is a bit flag, so the masked value is nonzero exactly when skipping
        // forward is offered.
        assertTrue(controller.playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L)

        // The queue is the alphabetic category: Blue Hour, Deep Drift, Fuzz Box, ..., Still Water. The
        // stream tells where it is.
        controller.transportControls.skipToNext()
        assertTrue(AppHost.idleUntil { streamUri()?.contains("/stream/fuzzbox") == true })
        // Three steps back from Fuzz Box pass Deep Drift and Blue Hour and then wrap round to the
        // last channel, Still Water.
        controller.transportControls.skipToPrevious()
        controller.transportControls.skipToPrevious()
        controller.transportControls.skipToPrevious()
        assertTrue(AppHost.idleUntil { streamUri()?.contains("/stream/stillwater") == true })
        controller.await(STATE_PLAYING)

        // A stop while the next channel's playlist is read: nothing plays after it
        controller.transportControls.skipToNext()
        controller.transportControls.stop()
        controller.await(STATE_STOPPED)
        assertTrue(shadow.isForegroundStopped)
        // Two more seconds give a late playlist answer the chance to restart playback; the state
        // must still be stopped, with no player left.
        AppHost.idleUntil(2_000)
        assertEquals(STATE_STOPPED, controller.playbackState.state)
        assertNull(streamUri())
    }

    @Test
    fun pausesResumesAndChangesQuality() {
        val controller = controller()
        controller.transportControls.playFromMediaId("__BY_GENRE__/Jazz|nightlounge", null)
        controller.await(STATE_PLAYING)
        // Headphones unplugged: LocalPlayback sends the service its pause command
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        AppHost.idleUntil(200)
        // generateSequence stops at the first null, so last() is the most recently started service
        // intent; it throws if nothing was started.
        val command = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(MusicService.COMMAND_PAUSE, command.getStringExtra(MusicService.EXTRA_COMMAND))
        // startCommand delivers the captured intent as the system would; each delivery below uses
        // its own start id.
        service.withIntent(command).startCommand(0, 1)
        controller.await(STATE_PAUSED)
        service.withIntent(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))).startCommand(0, 2)
        controller.await(STATE_PLAYING)
        // A short loss of audio focus pauses, its return resumes
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        controller.await(STATE_PAUSED)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        controller.await(STATE_PLAYING)
        assertEquals("nightlounge", controller.id())
        assertTrue(streamUri()!!.endsWith("/stream/nightlounge130"))

        // The settings screen's broadcast: the stream reloads from the new quality's playlist
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_mobile_streaming_quality_key), "low").commit()
        app.sendBroadcast(Intent(SettingsActivity.ACTION_STREAMING_QUALITY_CHANGED))
        // The URL now ends in 32 instead of 130, following the low quality stored just above.
        assertTrue(AppHost.idleUntil { streamUri()?.endsWith("/stream/nightlounge32") == true })
        controller.await(STATE_PLAYING)
        // The genre category is the queue: Blue Hour and Night Lounge
        controller.transportControls.skipToNext()
        // Skipping forward from Night Lounge, the last of the two, wraps round to Blue Hour.
        assertTrue(AppHost.idleUntil { controller.id() == "bluehour" })
    }

    @Test
    fun nowPlayingMetadata() {
        val controller = controller()
        controller.transportControls.playFromMediaId("__BY_NAME__|deepdrift", null)
        fun text(key: String) = controller.metadata?.getString(key)
        // Metadata arrives in stages. Waiting for both the artist website and a cover URL, with
        // thirty seconds allowed, means the Discogs lookup has finished.
        assertTrue(AppHost.idleUntil(30_000) {
            text("__ARTIST_WEBSITE__") != null && text(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)?.contains("/img/cover") == true
        })
        // The ICY title "Artist - Track" becomes the title, the channel shifts to artist, its description to album
        val title = text(MediaMetadataCompat.METADATA_KEY_TITLE)!!
        assertTrue(title, title.contains(" - "))
        assertEquals("Deep Drift", text(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals("Slow ambient textures for deep focus.", text(MediaMetadataCompat.METADATA_KEY_ALBUM))
        // The channel website is the channel list's URL with its file name removed.
        assertEquals(AppHost.servers.channelsUrl.replace("channels.json", ""), text("__CHANNEL_WEBSITE__"))
        // Discogs: the release's page and its primary image
        val release = Regex("/release/(\\d+)$").find(text("__ARTIST_WEBSITE__")!!)!!.groupValues[1]
        assertEquals("${AppHost.servers.discogsUrl}img/cover$release.png", text(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
        assertEquals("deepdrift", controller.id())

        // Another channel on the same player while Discogs still looks up this one's next title: from
        // then on only the new channel's metadata is published
        val published = mutableListOf<String?>()
        // Holding Discogs leaves the old channel's lookup pending across the channel change. The
        // finally block releases it even if a wait inside fails.
        AppHost.servers.holdDiscogs()
        try {
            assertTrue(AppHost.idleUntil(30_000) { text(MediaMetadataCompat.METADATA_KEY_TITLE) != title })
            controller.transportControls.playFromMediaId("__BY_NAME__|stillwater", null)
            assertTrue(AppHost.idleUntil(30_000) { controller.id() == "stillwater" })
            // The callback is registered only after the switch, so published holds nothing from
            // before it.
            controller.registerCallback(object : MediaControllerCompat.Callback() {
                override fun onMetadataChanged(metadata: MediaMetadataCompat?) { published += metadata?.description?.mediaId }
            })
        } finally {
            AppHost.servers.answerDiscogs()
        }
        // At least four publications plus a cover URL give the released answers time to arrive.
        // The set check then fails if any of them carried another channel's id.
        assertTrue(AppHost.idleUntil(30_000) {
            published.size >= 4 && text(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)?.contains("/img/cover") == true
        })
        assertEquals(setOf("stillwater"), published.toSet())
    }

    @Test
    fun unreachableStreamEndsInError() {
        val controller = controller()
        // With the streams stopped, fetching the stream fails. The finally block restarts them so
        // later tests can stream.
        AppHost.servers.stopStreams()
        try {
            controller.transportControls.playFromMediaId("__BY_NAME__|fuzzbox", null)
            controller.await(STATE_ERROR)
            assertTrue(controller.playbackState.errorMessage.isNotBlank())
            // Reaching the error state also takes the service out of the foreground.
            assertTrue(shadowOf(service.get()).isForegroundStopped)
        } finally {
            AppHost.servers.startStreams()
        }
    }

    @Test
    fun channelListFailureEndsInError() {
        AppHost.servers
        // Points the channel list at port 1 on the loopback address, where loading is expected to
        // fail. The finally block restores the servers' URL so later tests load channels again.
        System.setProperty("alphaplus.channels.url", "http://127.0.0.1:1/channels.json")
        try {
            val controller = controller()
            // play() with no media id still needs the channel list, so its failure surfaces as an
            // error state.
            controller.transportControls.play()
            controller.await(STATE_ERROR)
            assertFalse(controller.playbackState.errorMessage.isNullOrBlank())
        } finally {
            System.setProperty("alphaplus.channels.url", AppHost.servers.channelsUrl)
        }
    }
}
