package tvsmoketmp

import android.content.Intent
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.FrameLayout
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.PlaybackControlsRow
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import saschpe.alphaplus.mobile.leanback.app.*
import saschpe.alphaplus.mobile.leanback.widget.CardPresenter
import saschpe.alphaplus.R

@RunWith(RobolectricTestRunner::class)
class TvSmokeTmpTest {
    @Test
    fun tv() {
        val launcher = Robolectric.buildActivity(TvLauncherActivity::class.java).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        println("NEXT=" + next.component + " " + next.extras)
        assertTrue(launcher.isFinishing)

        val grid = Robolectric.buildActivity(TvVerticalGridActivity::class.java, next).setup().get()
        val frag = grid.supportFragmentManager.findFragmentById(R.id.vertical_grid_fragment)
        println("GRIDFRAG=" + frag)
        val presenter = CardPresenter()
        val parent = FrameLayout(grid)
        val vh = presenter.onCreateViewHolder(parent)
        val item = MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder().setMediaId("__BY_NAME__|x").setTitle("T").setSubtitle("S").build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        presenter.onBindViewHolder(vh, item)
        val card = vh.view as ImageCardView
        println("CARD=" + card.titleText + "/" + card.contentText)
        presenter.onUnbindViewHolder(vh)

        val play = Robolectric.buildActivity(TvPlaybackActivity::class.java).setup().get()
        val pf = play.supportFragmentManager.findFragmentById(R.id.playback_controls_fragment) as TvPlaybackFragment
        pf.updateMetadata(MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "x")
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Title").putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist").build())
        pf.updatePlaybackState(PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f).build())
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val row = pf.adapter.get(0) as PlaybackControlsRow
        println("ROW=" + (row.item as MediaMetadataCompat).description.title + " idx=" + (row.primaryActionsAdapter.get(0) as PlaybackControlsRow.PlayPauseAction).index)
        fun texts(v: android.view.View): List<String> = if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else if (v is android.widget.TextView && v.text.isNotEmpty()) listOf(v.text.toString()) else emptyList()
        println("TEXTS=" + texts(pf.requireView()))
    }
}
