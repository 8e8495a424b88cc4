/*
 * Checks that log4k's Log writes each message to the Android log under the caller's class name as
 * tag, and forwards errors, but not info messages, to the Crashlytics tag. The Android error entry
 * holds the text, a newline, and a stack trace containing the exception message.
 */
package saschpe.alphaplus.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import saschpe.log4k.Log
import android.util.Log as AndroidLog

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    @Test
    fun logReachesAndroidLogAndErrorsReachCrashlytics() {
        val failure = IllegalStateException("boom")
        Log.error("logging test error", failure)
        Log.info("logging test info")

        val android = ShadowLog.getLogsForTag("LoggingTest")
        assertTrue(android.any { it.type == AndroidLog.ERROR && it.msg.startsWith("logging test error\n") && it.msg.contains("boom") })
        assertTrue(android.any { it.type == AndroidLog.INFO && it.msg == "logging test info" })

        val crashlytics = ShadowLog.getLogsForTag("Crashlytics")
        // The forwarded line is the Android priority number, a slash, the caller's tag, then the
        // text.
        assertTrue(crashlytics.any { it.msg == "6/LoggingTest: logging test error" })
        // Compared by identity: the exact exception object passed to Log.error is forwarded.
        assertTrue(crashlytics.any { it.throwable === failure })
        assertTrue(crashlytics.none { it.msg.contains("logging test info") })
    }
}
