/*
 * Shadows that stand in for the system's media session service by routing everything through one
 * shared state object. The session shadow records its callback, handler, metadata and extras, and
 * pushes metadata and extras to every registered controller. Each new controller starts from the
 * stored values and joins the list, and transport controls and media buttons become posts to the
 * recorded callback. Only one session is modelled at a time: another setCallback replaces the
 * first, and release or the per-test reset empties everything.
 */
package saschpe.alphaplus

import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession

/**
 * The system's media session service, which Robolectric lacks: its framework MediaSession and
 * MediaController don't talk to each other. These shadows (registered in robolectric.properties)
 * carry a controller's transport controls and media buttons to the app's session callback, and
 * the session's metadata and extras to every controller, as the system does on a device (whose
 * callbacks never get null extras: a message's data is never null).
 */
object MediaSessionHost {
    /**
     * Set by setCallback. It is null before that and after release, and while it is null dispatch
     * drops calls.
     */
    internal var callback: MediaSession.Callback? = null
    /**
     * Null means the callback runs on the main looper.
     */
    internal var handler: Handler? = null
    internal var metadata: MediaMetadata? = null
    internal var extras: Bundle? = null
    /**
     * Controllers are added when constructed and removed only by clear, so they stay registered
     * until the session is released or the test resets.
     */
    internal val controllers = mutableListOf<ShadowControllerHost>()

    /**
     * A released session's callback, metadata, extras and controllers are gone with it.
     */
    internal fun clear() {
        callback = null
        handler = null
        metadata = null
        extras = null
        controllers.clear()
    }

    /**
     * Always posts and never calls inline, so the callback runs only when the test lets that
     * looper run. The callback is captured when posting, so a call already posted still runs after
     * a release.
     */
    internal fun dispatch(call: MediaSession.Callback.() -> Unit) {
        val callback = callback ?: return
        (handler ?: Handler(Looper.getMainLooper())).post { callback.call() }
    }
}

@Implements(MediaSession::class)
class ShadowSessionHost : ShadowMediaSession() {
    @RealObject
    private lateinit var real: MediaSession

    @Implementation
    protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        MediaSessionHost.callback = callback
        MediaSessionHost.handler = handler
        // The framework's own media-button handling needs the callback linked to its session.
        reflector(SessionReflector::class.java, real).setCallback(callback, handler)
    }

    @Implementation
    protected fun release() {
        // The real release runs first, then the shared state is dropped. Existing controllers keep
        // their last metadata but get no further updates.
        reflector(SessionReflector::class.java, real).release()
        MediaSessionHost.clear()
    }

    companion object {
        @JvmStatic
        @Resetter
        fun resetHost() {
            ShadowMediaSession.reset()
            MediaSessionHost.clear()
        }
    }

    @ForType(MediaSession::class)
    interface SessionReflector {
        @Direct
        fun setCallback(callback: MediaSession.Callback?, handler: Handler?)

        @Direct
        fun release()
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        MediaSessionHost.metadata = metadata
        // Iterates over a copy, so a controller created by a callback during the loop cannot break
        // the iteration. setMetadata changes what the controller returns, and
        // executeOnMetadataChanged notifies its callbacks.
        MediaSessionHost.controllers.toList().forEach {
            it.setMetadata(metadata)
            it.executeOnMetadataChanged(metadata)
        }
    }

    @Implementation
    protected fun setExtras(extras: Bundle?) {
        MediaSessionHost.extras = extras
        MediaSessionHost.controllers.toList().forEach { controller ->
            controller.setExtras(extras)
            // Each callback is called synchronously on this thread and gets the extras as passed,
            // including null.
            controller.callbacks.forEach { it.onExtrasChanged(extras) }
        }
    }

    /**
     * Reports the caller as this app in this process, whichever controller is asking.
     */
    @Implementation
    protected fun getCurrentControllerInfo() = MediaSessionManager.RemoteUserInfo(
        "saschpe.alphaplus", Process.myPid(), Process.myUid())
}

@Implements(MediaController::class)
class ShadowControllerHost : ShadowMediaController() {
    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        // A controller built after the session has already set metadata or extras gets those
        // values here, as a late-connecting controller would on a device.
        super.__constructor__(context, token)
        setMetadata(MediaSessionHost.metadata)
        setExtras(MediaSessionHost.extras)
        // Registered after the stored values are applied, so later setMetadata and setExtras calls
        // reach this controller.
        MediaSessionHost.controllers += this
    }

    @Implementation
    protected fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean {
        // Wrapped in an ACTION_MEDIA_BUTTON intent, as on a device. It returns true even when no
        // callback is set and the event is dropped.
        MediaSessionHost.dispatch { onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)) }
        return true
    }
}

/**
 * Named by string because TransportControls is a nested class. Each method posts the matching
 * callback method.
 */
@Implements(className = "android.media.session.MediaController\$TransportControls")
class ShadowTransportControlsHost {
    @Implementation protected fun play() = MediaSessionHost.dispatch { onPlay() }
    @Implementation protected fun pause() = MediaSessionHost.dispatch { onPause() }
    @Implementation protected fun stop() = MediaSessionHost.dispatch { onStop() }
    @Implementation protected fun skipToNext() = MediaSessionHost.dispatch { onSkipToNext() }
    @Implementation protected fun skipToPrevious() = MediaSessionHost.dispatch { onSkipToPrevious() }
    /**
     * Null extras or args become an empty Bundle, so callbacks can read them without null checks.
     */
    @Implementation protected fun playFromMediaId(mediaId: String?, extras: Bundle?) = MediaSessionHost.dispatch { onPlayFromMediaId(mediaId, extras ?: Bundle()) }
    @Implementation protected fun playFromSearch(query: String?, extras: Bundle?) = MediaSessionHost.dispatch { onPlayFromSearch(query, extras ?: Bundle()) }
    @Implementation protected fun sendCustomAction(action: String, args: Bundle?) = MediaSessionHost.dispatch { onCustomAction(action, args ?: Bundle()) }
}
