/*
 * Covers the Wear data listener and the cast setup. dataChanged builds the DataEventBuffer Play
 * services would deliver for one changed item and feeds it to a freshly created
 * DataEventWearableListenerService. The test then reads what the listener started: the channels
 * screen for one path, and for another a media-button play key sent to MusicService, which it
 * hands to a bound service to see playback begin. The cast test checks the options
 * CastOptionsProvider returns. It also checks that, with Play services unavailable under
 * Robolectric, the cast base activity keeps no cast context, the route button has an empty
 * selector and MusicService plays without naming a cast device.
 */
package saschpe.alphaplus.gms

import android.content.ContentValues
import android.content.Intent
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.KeyEvent
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.mediarouter.app.MediaRouteActionProvider
import com.google.android.gms.common.data.DataHolder
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import saschpe.alphaplus.mobile.app.ChannelsActivity
import saschpe.alphaplus.mobile.app.FullScreenPlayerActivity
import saschpe.alphaplus.mobile.app.ShopActivity
import saschpe.alphaplus.mobile.app.base.ActionBarCastActivity
import saschpe.alphaplus.mobile.gms.cast.CastOptionsProvider
import saschpe.alphaplus.mobile.gms.wearable.DataEventWearableListenerService
import saschpe.alphaplus.mobile.service.MusicService

@RunWith(RobolectricTestRunner::class)
class WearCastTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Buffering passes as well as playing, so the check holds as soon as the stream starts loading
     * rather than only once audio flows.
     */
    private fun playing(c: MediaControllerCompat) = AppHost.idleUntil { c.playbackState?.state in listOf(STATE_BUFFERING, STATE_PLAYING) }

    /** What Play services hands the listener when the watch changes a data item at this path. */
    private fun dataChanged(path: String) {
        // The row mirrors a changed data event: the path as a URI under a watch host and the event
        // type set to changed, with the data and asset columns left empty.
        val row = ContentValues().apply {
            put("path", "wear://watch$path")
            put("event_type", DataEvent.TYPE_CHANGED)
        }
        // build(0) gives the holder status code 0. The buffer wraps that holder and is released
        // below once the listener is done with it.
        val events = DataEventBuffer(DataHolder.builder(arrayOf("path", "event_type", "data", "asset_key", "asset_id")).withRow(row).build(0))
        Robolectric.buildService(DataEventWearableListenerService::class.java).create().get().onDataChanged(events)
        events.release()
    }

    @Test
    fun wearOpensChannelsAndPlays() {
        dataChanged("/alphaplus/channels")
        val channels = shadowOf(app).nextStartedActivity
        assertEquals(ChannelsActivity::class.java.name, channels.component?.className)
        // The listener starts the screen from a service context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(channels.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // The service is bound before the play event so that the intent the listener starts can be
        // delivered to a running instance below.
        val service = AppHost.bindMusicService()
        dataChanged("/alphaplus/play")
        val intent = shadowOf(app).nextStartedService
        assertEquals(MusicService::class.java.name, intent.component?.className)
        assertEquals(Intent.ACTION_MEDIA_BUTTON, intent.action)
        val key = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)!!
        assertEquals(KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_MEDIA_PLAY, key.action to key.keyCode)
        // The system delivers it to the service, which hands the key to its session
        service.withIntent(intent).startCommand(0, 1)
        assertTrue(playing(MediaControllerCompat(app, service.get().sessionToken!!)))
        service.destroy()
    }

    @Test
    fun castOptionsAndNoCastWithoutPlayServices() {
        val options = CastOptionsProvider().getCastOptions(app)
        assertEquals(CastOptionsProvider.CAST_APP_ID, options.receiverApplicationId)
        assertEquals(FullScreenPlayerActivity::class.java.name, options.castMediaOptions?.expandedControllerActivityClassName)
        assertEquals(FullScreenPlayerActivity::class.java.name, options.castMediaOptions?.notificationOptions?.targetActivityClassName)
        assertTrue(options.enableReconnectionService)
        assertTrue(options.stopReceiverApplicationWhenEndingSession)
        assertNull(CastOptionsProvider().getAdditionalSessionProviders(app))

        // Robolectric answers SERVICE_INVALID: no cast context, the cast button gets no route selector
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        // castContext is private, so it is read by reflection; null means no cast context was
        // created.
        assertNull(ActionBarCastActivity::class.java.getDeclaredField("castContext").apply { isAccessible = true }.get(shop))
        val item = shop.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.cast_menu_item)
        // An empty route selector means the cast button can discover no routes.
        assertTrue((MenuItemCompat.getActionProvider(item) as MediaRouteActionProvider).routeSelector.isEmpty)
        // and MusicService plays locally: no cast device named in the session
        val service = AppHost.bindMusicService()
        // The controller is built straight from the bound service's session token, without a media
        // browser.
        val controller = MediaControllerCompat(app, service.get().sessionToken!!)
        controller.transportControls.play()
        assertTrue(playing(controller))
        assertFalse(controller.extras.containsKey(MusicService.EXTRA_CAST_NAME))
        service.destroy()
    }
}
