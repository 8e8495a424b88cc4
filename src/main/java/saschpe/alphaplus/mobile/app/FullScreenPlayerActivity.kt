/*
 * Shows a full-screen player screen that mirrors the state of MusicService and sends the user's
 * commands back to it. onCreate wires views, click listeners, billing and a MediaBrowserCompat;
 * onStart connects the browser, and on connection connectMediaController attaches a
 * MediaControllerCompat whose callback routes metadata and playback changes into
 * updateDescription, updateArtistWebsite, updateChannelWebsite and updatePlaybackState. Buttons
 * read the controller attached to the activity and send transport controls, so they do nothing
 * until a connection has set one. onStop disconnects and unregisters the callback, and the options
 * menu adds a channel website link and a sleep timer that schedules a stop broadcast.
 */
package saschpe.alphaplus.mobile.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView

import java.text.DateFormat

import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.base.ActionBarCastActivity
import saschpe.alphaplus.mobile.billing.Billing
import saschpe.alphaplus.mobile.billing.BillingConstants
import saschpe.alphaplus.mobile.customtabs.CustomTabs
import saschpe.alphaplus.mobile.glide.module.GlideApp
import saschpe.alphaplus.mobile.service.MusicService
import saschpe.alphaplus.mobile.utils.AdHelper
import saschpe.alphaplus.mobile.utils.PreferenceHelper
import saschpe.log4k.Log

class FullScreenPlayerActivity : ActionBarCastActivity() {
    /**
     * Loaded once in onCreate and swapped onto the play/stop button by updatePlaybackState; the
     * button shows the stop icon while playing and the play icon otherwise.
     */
    private var playIcon: Drawable? = null
    private var stopIcon: Drawable? = null

    private var mediaBrowser: MediaBrowserCompat? = null
    /**
     * Set only on first creation from the EXTRA_MEDIA_ITEM parcelable; while non-null, session
     * metadata is not applied on connect and the play button plays this item's media id instead of
     * resuming.
     */
    private var mediaItem: MediaBrowserCompat.MediaItem? = null
    private var playbackState: PlaybackStateCompat? = null
    /**
     * Read by onPrepareOptionsMenu, so a null value hides the channel website menu item.
     */
    private var channelWebsite: String? = null
    private val handler: Handler = Handler()

    /**
     * Registered on every connect and unregistered in onStop; null metadata is ignored, so the
     * views keep their previous content.
     */
    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.debug("metadata=$metadata")
            metadata?.let {
                updateDescription(it.description)
                updateArtistWebsite(it)
                updateChannelWebsite(it)
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            Log.debug("state=$state")
            updatePlaybackState(state)
        }
    }

    /**
     * A missing session token is turned into a RemoteException so it is logged through the same
     * catch as a failing controller construction.
     */
    private val browserConnectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            Log.debug("!")
            try {
                connectMediaController(mediaBrowser?.sessionToken ?: throw RemoteException("No sessionToken"))
            } catch (e: RemoteException) {
                Log.error("Could not connect media controller", e)
            }
        }
    }

    /**
     * Callbacks only fire on later changes, so the current state and metadata are pushed into the
     * views right after registering.
     */
    private fun connectMediaController(token: MediaSessionCompat.Token) {
        // Reuse the controller already attached to this activity, so reconnecting after a stop and
        // start does not replace it. A new session (another token) gets a new controller.
        var mediaController = MediaControllerCompat.getMediaController(this)
        if (mediaController == null || mediaController.sessionToken != token) {
            mediaController = MediaControllerCompat(this@FullScreenPlayerActivity, token)
            MediaControllerCompat.setMediaController(this@FullScreenPlayerActivity, mediaController)
        }
        // Registration is repeated on each connect; onStop removes it, which keeps one
        // registration per start/stop cycle.
        mediaController.registerCallback(controllerCallback)
        updatePlaybackState(mediaController.playbackState)
        val metadata = mediaController.metadata
        // With a supplied media item its description, already shown by onCreate, stays on screen
        // instead of the session's current track.
        if (metadata != null && mediaItem == null) {
            updateDescription(metadata.description)
            updateArtistWebsite(metadata)
            updateChannelWebsite(metadata)
        }
    }

    /**
     * Each of the four listener paths (outer circle click, cancel, click, long click) sets the
     * seen flag, so once the user responds in any of these ways the target is not shown again.
     */
    private fun showArtistWebsiteTarget() {
        if (!PreferenceHelper.hasSeenArtistWebsiteButton(this)) {
            TapTargetView.showFor(this,
                TapTarget.forView(findViewById(R.id.website), getString(R.string.artist_website))
                    .targetCircleColor(R.color.white)
                    .titleTextColor(R.color.white),
                object : TapTargetView.Listener() {
                    override fun onOuterCircleClick(view: TapTargetView?) {
                        super.onOuterCircleClick(view)
                        PreferenceHelper.setHasSeenArtistWebsiteButton(this@FullScreenPlayerActivity, true)
                    }

                    override fun onTargetCancel(view: TapTargetView) {
                        super.onTargetCancel(view)
                        PreferenceHelper.setHasSeenArtistWebsiteButton(this@FullScreenPlayerActivity, true)
                    }

                    override fun onTargetClick(view: TapTargetView) {
                        super.onTargetClick(view)
                        PreferenceHelper.setHasSeenArtistWebsiteButton(this@FullScreenPlayerActivity, true)
                    }

                    override fun onTargetLongClick(view: TapTargetView) {
                        super.onTargetLongClick(view)
                        PreferenceHelper.setHasSeenArtistWebsiteButton(this@FullScreenPlayerActivity, true)
                    }
                })
        }
    }

    /**
     * Same one-time pattern as the website target, using the favorite flag; the website target
     * waits for this flag, which gives the favorite-then-website order.
     */
    private fun showFavoriteTarget() {
        if (!PreferenceHelper.hasSeenFavoriteButton(this)) {
            TapTargetView.showFor(this,
                TapTarget.forView(findViewById(R.id.favorite), getString(R.string.favorite_channel))
                    .targetCircleColor(R.color.white)
                    .titleTextColor(R.color.white),
                object : TapTargetView.Listener() {
                    override fun onOuterCircleClick(view: TapTargetView?) {
                        super.onOuterCircleClick(view)
                        PreferenceHelper.setHasSeenFavoriteButton(this@FullScreenPlayerActivity, true)
                    }

                    override fun onTargetCancel(view: TapTargetView) {
                        super.onTargetCancel(view)
                        PreferenceHelper.setHasSeenFavoriteButton(this@FullScreenPlayerActivity, true)
                    }

                    override fun onTargetClick(view: TapTargetView) {
                        super.onTargetClick(view)
                        PreferenceHelper.setHasSeenFavoriteButton(this@FullScreenPlayerActivity, true)
                    }

                    override fun onTargetLongClick(view: TapTargetView) {
                        super.onTargetLongClick(view)
                        PreferenceHelper.setHasSeenFavoriteButton(this@FullScreenPlayerActivity, true)
                    }
                })
        }
    }

    /**
     * A present website key makes the button open the URL in a custom tab; an absent key clears
     * the listener and uses INVISIBLE, so the button keeps its layout space and an old URL cannot
     * be opened for a new track.
     */
    private fun updateArtistWebsite(metadata: MediaMetadataCompat) {
        metadata.getString("__ARTIST_WEBSITE__")?.let { artistWebsite ->
            findViewById<ImageView>(R.id.website).setOnClickListener {
                CustomTabs.startUrl(this@FullScreenPlayerActivity,
                    artistWebsite,
                    true)
            }
            findViewById<ImageView>(R.id.website).visibility = View.VISIBLE

            // Show first tap target for website, only after favorite tap target has been seen
            if (PreferenceHelper.hasSeenFavoriteButton(this)) {
                showArtistWebsiteTarget()
            }
        } ?: run {
            findViewById<ImageView>(R.id.website).setOnClickListener(null)
            findViewById<ImageView>(R.id.website).visibility = View.INVISIBLE
        }
    }

    /**
     * invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the menu item follows the new
     * value, including a null one.
     */
    private fun updateChannelWebsite(metadata: MediaMetadataCompat) {
        channelWebsite = metadata.getString("__CHANNEL_WEBSITE__")
        invalidateOptionsMenu()
    }


    /**
     * A null description leaves every view unchanged; line3 is collapsed with GONE when there is
     * no description, and without an icon URI the previous background image stays.
     */
    private fun updateDescription(description: MediaDescriptionCompat?) {
        if (description == null) {
            return
        }

        findViewById<TextView>(R.id.line1).text = description.title
        findViewById<TextView>(R.id.line2).text = description.subtitle
        if (description.description != null) {
            findViewById<TextView>(R.id.line3).text = description.description
            findViewById<TextView>(R.id.line3).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.line3).text = ""
            findViewById<TextView>(R.id.line3).visibility = View.GONE
        }
        if (description.iconUri != null) {
            GlideApp.with(this@FullScreenPlayerActivity)
                .load(description.iconUri.toString())
                .placeholder(R.mipmap.ic_launcher)
                .centerCrop()
                .into(findViewById<ImageView>(R.id.background_image))
        }
    }

    /**
     * A null state is ignored. The cast line comes from the controller's extras rather than from
     * the state, and is left untouched when the controller has no extras.
     */
    private fun updatePlaybackState(state: PlaybackStateCompat?) {
        if (state == null) {
            return
        }
        playbackState = state
        MediaControllerCompat.getMediaController(this)?.let { mediaController ->
            val extras = mediaController.extras
            if (extras != null) {
                val castName = extras.getString(MusicService.EXTRA_CAST_NAME)
                if (castName != null) {
                    findViewById<TextView>(R.id.line4).text =
                        resources.getString(R.string.casting_to_template, castName)
                    findViewById<TextView>(R.id.line4).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.line4).text = ""
                    findViewById<TextView>(R.id.line4).visibility = View.GONE
                }
            }
        }

        // The favorite icon is taken from the thumbs-up custom action the service publishes; with
        // several matches the last one wins, and with none the icon is unchanged.
        state.customActions.filter { it.action == MusicService.CUSTOM_ACTION_THUMBS_UP }.forEach {
            findViewById<ImageView>(R.id.favorite).setImageResource(it.icon)
        }

        // Buffering disables the button and shows the spinner but keeps the current icon; any
        // other state is only logged, so the views keep what the previous state set.
        when (state.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                findViewById<ProgressBar>(R.id.progressBar1).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.playStop).isEnabled = true
                findViewById<ImageView>(R.id.playStop).setImageDrawable(stopIcon)
            }
            PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PAUSED -> {
                findViewById<ProgressBar>(R.id.progressBar1).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.playStop).isEnabled = true
                findViewById<ImageView>(R.id.playStop).setImageDrawable(playIcon)
            }
            PlaybackStateCompat.STATE_BUFFERING -> {
                findViewById<ImageView>(R.id.playStop).isEnabled = false
                findViewById<ProgressBar>(R.id.progressBar1).visibility = View.VISIBLE
            }
            else -> {
                Log.debug("Unhandled state=${state.state}")
            }
        }
        // actions is a bitmask: for example, if only ACTION_SKIP_TO_NEXT is set, the masked value
        // for next is non-zero and next shows, while the previous mask gives 0 and prev becomes
        // INVISIBLE.
        if (state.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L) {
            findViewById<ImageView>(R.id.next).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.next).visibility = View.INVISIBLE
        }
        if (state.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L) {
            findViewById<ImageView>(R.id.prev).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.prev).visibility = View.INVISIBLE
        }
    }

    /**
     * Created in onCreate, queried in onResume and released in onDestroy.
     */
    private var billing: Billing? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_player)
        initializeToolbar()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        playIcon = ContextCompat.getDrawable(this, R.drawable.ic_play_arrow_48dp)
        stopIcon = ContextCompat.getDrawable(this, R.drawable.ic_stop_48dp)

        // On recreation mediaItem is cleared, so the item from the launching intent is used only
        // on the very first creation.
        if (savedInstanceState == null && intent != null) {
            mediaItem = intent.getParcelableExtra(EXTRA_MEDIA_ITEM)
            if (mediaItem != null) {
                updateDescription(mediaItem!!.description)
            }
        } else {
            mediaItem = null
        }
        // The shuffle action is turned into a play media-button key event sent to MusicService;
        // from Android 8.0 the start goes through startForegroundService.
        if (intent != null && "saschpe.alphaplus.action.SHUFFLE" == intent.action) {
            val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)
            val startIntent = Intent(this@FullScreenPlayerActivity, MusicService::class.java)
                .setAction(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(startIntent)
            } else {
                startService(startIntent)
            }
        }

        // Set up billing to check if user is premium or not
        billing = Billing(this) { purchases ->
            if (!BillingConstants.isPremium(this@FullScreenPlayerActivity, purchases)) {
                Log.debug("Loading banner ad...")
                findViewById<AdView?>(R.id.ad_view)?.loadAd(AdHelper.defaultAdRequestBuilder.build())
                findViewById<AdView?>(R.id.ad_view)?.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        super.onAdFailedToLoad(errorCode)
                        Log.error("Ad failed to load, errorCode=$errorCode")
                    }

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        findViewById<View?>(R.id.ad_view)?.visibility = View.VISIBLE
                    }
                }
            }
        }

        // The favorite button stays hidden until the supplied item is started from the NONE state
        // in the play/stop listener.
        if (mediaItem != null) {
            // Hide favorite button while a media item was supplied
            findViewById<ImageView>(R.id.favorite).visibility = View.INVISIBLE
        } else {
            // Show favorite tap target first, then website second
            showFavoriteTarget()
        }
        // The thumbs-up custom action goes to the service with an empty Bundle; the new icon comes
        // back through onPlaybackStateChanged, not from here.
        findViewById<ImageView>(R.id.favorite).setOnClickListener {
            MediaControllerCompat.getMediaController(this@FullScreenPlayerActivity)?.let { mediaController ->
                mediaController.transportControls?.let {
                    it.sendCustomAction(MusicService.CUSTOM_ACTION_THUMBS_UP, Bundle())
                }
            }
        }

        findViewById<ImageView>(R.id.next).setOnClickListener {
            MediaControllerCompat.getMediaController(this@FullScreenPlayerActivity)?.let { mediaController ->
                mediaController.transportControls?.skipToNext()
            }
        }

        findViewById<ImageView>(R.id.prev).setOnClickListener {
            MediaControllerCompat.getMediaController(this@FullScreenPlayerActivity)?.let { mediaController ->
                mediaController.transportControls?.skipToPrevious()
            }
        }
        // The state is read fresh from the controller, not from the playbackState field; with no
        // controller or no state the click does nothing. In NONE nothing plays unless a media item
        // was supplied.
        findViewById<ImageView>(R.id.playStop).setOnClickListener {
            MediaControllerCompat.getMediaController(this@FullScreenPlayerActivity)?.let { mediaController ->
                val playbackState: PlaybackStateCompat = mediaController.playbackState ?: return@let
                mediaController.transportControls?.let {
                    when (playbackState.state) {
                        PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.STATE_BUFFERING ->
                            it.stop()
                        PlaybackStateCompat.STATE_NONE -> {
                            if (mediaItem != null) {
                                findViewById<ImageView>(R.id.favorite).visibility = View.VISIBLE

                                // Show favorite tap target first, then website second
                                showFavoriteTarget()

                                it.playFromMediaId(mediaItem?.mediaId, null)
                            }
                        }
                        PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.STATE_PAUSED -> {
                            if (mediaItem != null) {
                                it.playFromMediaId(mediaItem?.mediaId, null)
                            } else {
                                it.play()
                            }
                        }
                        else -> Log.debug("onClick with state=${playbackState.state}")
                    }
                }
            }
        }
        // Only constructed here; the connection itself is made in onStart and dropped in onStop.
        mediaBrowser = MediaBrowserCompat(this,
            ComponentName(this, MusicService::class.java),
            browserConnectionCallback,
            null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.full_screen_player, menu)
        return true
    }

    override fun onDestroy() {
        billing?.destroy()


        super.onDestroy()
    }

    /**
     * Home finishes the activity and stops processing; the other handled items still fall through
     * to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true // End event processing
            }
            R.id.channel_website -> {
                channelWebsite?.let {
                    CustomTabs.startUrl(this, it, true)
                }
            }
            R.id.sleep_timer -> {
                val timePickerFragment = SleepTimePickerFragment()
                // The alarm fires a broadcast of MusicService.ACTION_STOP limited to this package
                // at the chosen wall-clock time; the fixed request code with FLAG_CANCEL_CURRENT
                // makes a new timer replace the pending intent of an earlier one.
                timePickerFragment.onTimeSet = { time ->
                    val timeFormat = DateFormat.getInstance().format(time)
                    Toast.makeText(this, getString(R.string.sleep_timer_set, timeFormat), Toast.LENGTH_LONG).show()

                    val intent = Intent(MusicService.ACTION_STOP).setPackage(packageName)
                    val pendingIntent = PendingIntent.getBroadcast(this,
                        123,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT)

                    val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    alarmManager.set(AlarmManager.RTC_WAKEUP, time.time, pendingIntent)
                }
                timePickerFragment.show(supportFragmentManager, "timePicker")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Visibility follows channelWebsite, which updateChannelWebsite refreshes through
        // invalidateOptionsMenu.
        menu.findItem(R.id.channel_website).isVisible = channelWebsite != null
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()

        // 0 is the billing client's OK response code
        if (billing != null && billing?.billingClientResponseCode == 0) {
            billing?.queryPurchases()
        }
    }

    override fun onStart() {
        super.onStart()

        // Pairs with the disconnect in onStop; a successful connection triggers
        // connectMediaController through browserConnectionCallback.
        mediaBrowser?.connect()
    }

    override fun onStop() {
        super.onStop()

        // Unregistering stops a stopped activity from updating its views; the controller itself
        // stays attached and is reused on the next connect.
        mediaBrowser?.disconnect()
        MediaControllerCompat.getMediaController(this@FullScreenPlayerActivity)?.let { mediaController ->
            mediaController.unregisterCallback(controllerCallback)
        }
    }

    companion object {
        /**
         * Intent key for the MediaBrowserCompat.MediaItem parcelable read in onCreate.
         */
        const val EXTRA_MEDIA_ITEM = "media_item"
    }
}
