package saschpe.alphaplus

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import saschpe.alphaplus.mobile.service.MusicService
import stubs.server.Servers
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The host's part under Robolectric: the replacement servers the app is pointed at, the system's
 * binding of MusicService for media browsers, and a clock that moves both the main looper and
 * the threads behind it.
 */
object AppHost {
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
        servers
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(MusicService::class.java).create()
        val binder = controller.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), binder)
        return controller
    }

    /**
     * Runs the main looper in 50 ms steps, with a short real pause for the I/O threads, until the
     * condition holds or the time (main looper time) is up; returns the condition.
     */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean = { false }): Boolean {
        var waited = 0L
        while (!condition() && waited < timeoutMs) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
            waited += 50
        }
        return condition()
    }

    /**
     * The texts a person sees on the activity's window, top to bottom.
     */
    fun screenText(activity: Activity): List<String> = texts(activity.window.decorView)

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
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Robolectric has no media session service: a controller's transport controls reach no session,
     * and its metadata, extras and callbacks stay its shadow's own. A test class that needs them
     * names this class in `@Config(shadows = [AppHost.MediaSessions::class])` (MediaController then
     * runs for real) and calls [install] before it binds MusicService: sessions then take the
     * controllers' calls and hand their state to the controllers, as the system's service does.
     */
    @Implements(MediaController::class)
    class MediaSessions {
        companion object {
            fun install() {
                val manager = RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager::class.java)
                val field = MediaSessionManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
                val service = field.get(manager) as ISessionManager
                field.set(manager, proxy(ISessionManager::class.java) { m, a ->
                    val result = call(service, m, a)
                    if (m.name == "createSession") session(result as ISession, a[1] as ISessionCallback) else result
                })
            }

            private fun session(system: ISession, callback: ISessionCallback): ISession {
                val listeners = CopyOnWriteArrayList<Any>()
                val state = mutableMapOf<String, Any?>()
                fun notify(name: String, vararg args: Any?) = listeners.forEach { l ->
                    l.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(l, *args)
                }
                val controller = proxy(ISessionController::class.java) { m, a ->
                    if (m.name.startsWith("get") || m.name.contains("allback")) println("DEBUG ctl ${m.name} ${state.keys}")
                    val name = when (m.name) {
                        "sendCustomAction" -> "onCustomAction"
                        "sendCommand" -> "onCommand"
                        "skipToQueueItem" -> "onSkipToTrack"
                        else -> "on" + m.name.replaceFirstChar { it.uppercase() }
                    }
                    val target = ISessionCallback::class.java.methods.firstOrNull { it.name == name && it.parameterCount == a.size + 2 }
                    when {
                        m.name == "registerCallback" -> listeners.add(a[1])
                        m.name == "unregisterCallback" -> listeners.remove(a[0])
                        m.name in state -> return@proxy state[m.name]
                        target != null -> target.invoke(callback, a[0], Process.myPid(), Process.myUid(), *a.drop(1).toTypedArray())
                    }
                    call(system.controller, m, a)
                }
                return proxy(ISession::class.java) { m, a ->
                    println("DEBUG session ${m.name}")
                    when (m.name) {
                        "getController" -> return@proxy controller
                        "setMetadata" -> { println("DEBUG setMetadata ${a[0]} listeners=${listeners.size}"); notify("onMetadataChanged", a[0].also { state["getMetadata"] = it }) }
                        "setPlaybackState" -> notify("onPlaybackStateChanged", a[0].also { state["getPlaybackState"] = it })
                        "setExtras" -> notify("onExtrasChanged", a[0].also { state["getExtras"] = it })
                        "setLaunchPendingIntent" -> state["getLaunchPendingIntent"] = a[0]
                        "destroySession" -> notify("onSessionDestroyed")
                    }
                    call(system, m, a)
                }
            }

            private fun call(target: Any, m: Method, a: Array<Any?>): Any? = try {
                m.invoke(target, *a)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }

            private fun <T> proxy(type: Class<T>, handler: (Method, Array<Any?>) -> Any?): T =
                type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a -> handler(m, a ?: emptyArray()) })
        }
    }
}
