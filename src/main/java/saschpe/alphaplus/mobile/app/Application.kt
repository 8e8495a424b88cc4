/*
 * Sets up process-wide state when the app starts. It enables vector drawables from resources for
 * compat widgets and registers an extra log4k logger that forwards only error-level output to
 * Crashlytics. It then initializes AdMob and publishes the application context through the
 * companion object.
 */
package saschpe.alphaplus.mobile.app

import android.content.Context
import android.os.RemoteException
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.google.android.gms.ads.MobileAds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import saschpe.log4k.Log
import saschpe.log4k.Logger
import android.util.Log as AndroidLog

class Application : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Adds CrashlyticsLogger to log4k's logger list alongside any loggers already there.
        Log.loggers.add(CrashlyticsLogger())

        // Initialize AdMob
        try {
            MobileAds.initialize(applicationContext)
        } catch (e: RemoteException) {
            Log.error("RemoteException during MobileAds initialization.")
        }

        // appContext is lateinit, so reading it before this assignment runs throws
        // UninitializedPropertyAccessException.
        appContext = applicationContext
    }

    private class CrashlyticsLogger : Logger() {
        private val crashlytics = FirebaseCrashlytics.getInstance()

        override fun print(level: Log.Level, tag: String, message: String?, throwable: Throwable?) {
            // Map log levels to Android log priorities
            val priority = when (level) {
                Log.Level.Verbose -> AndroidLog.VERBOSE
                Log.Level.Debug -> AndroidLog.DEBUG
                Log.Level.Info -> AndroidLog.INFO
                Log.Level.Warning -> AndroidLog.WARN
                Log.Level.Error -> AndroidLog.ERROR
                Log.Level.Assert -> AndroidLog.ASSERT
            }
            // Android priorities rise with severity (WARN 5, ERROR 6, ASSERT 7), so only Error and
            // Assert pass; a Warning maps to 5 and is dropped.
            if (priority >= AndroidLog.ERROR) {
                // The numeric priority is written, e.g. an Error with tag "Tag" becomes "6/Tag:
                // text"; a null message appears as "null".
                crashlytics.log("$priority/$tag: $message")

                if (throwable != null) {
                    crashlytics.recordException(throwable)
                }
            }
        }
    }

    companion object {

        const val INTENT_SCHEME = "alphaplayer"

        lateinit var appContext: Context
    }
}
