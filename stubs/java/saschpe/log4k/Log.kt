// Stand-in for the log4k logging library, which can't be had here: only the members this app calls.
package saschpe.log4k

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each message to every logger in [loggers], tagged with the simple name of the calling
 * class. The list starts with a logger that writes to Android's log.
 */
object Log {
    enum class Level(val priority: Int) {
        Verbose(android.util.Log.VERBOSE),
        Debug(android.util.Log.DEBUG),
        Info(android.util.Log.INFO),
        Warning(android.util.Log.WARN),
        Error(android.util.Log.ERROR),
        Assert(android.util.Log.ASSERT)
    }

    val loggers: MutableList<Logger> = CopyOnWriteArrayList(listOf<Logger>(AndroidLogger()))

    fun debug(message: String, throwable: Throwable? = null) = log(Level.Debug, message, throwable)

    fun info(message: String, throwable: Throwable? = null) = log(Level.Info, message, throwable)

    fun warn(message: String, throwable: Throwable? = null) = log(Level.Warning, message, throwable)

    fun error(message: String, throwable: Throwable? = null) = log(Level.Error, message, throwable)

    private fun log(level: Level, message: String, throwable: Throwable?) {
        val tag = callerTag()
        loggers.forEach { it.print(level, tag, message, throwable) }
    }

    /**
     * The simple name of the first class on the stack outside this object, without the suffixes
     * of nested, anonymous and lambda classes ("LocalPlayback$onIcyMetaData$1" gives
     * "LocalPlayback").
     */
    private fun callerTag(): String {
        val frame = Throwable().stackTrace.firstOrNull { it.className != Log::class.java.name }
            ?: return "Log"
        return frame.className.substringAfterLast('.').substringBefore('$')
    }

    private class AndroidLogger : Logger() {
        override fun print(level: Level, tag: String, message: String?, throwable: Throwable?) {
            val text = if (throwable != null) {
                "$message\n${android.util.Log.getStackTraceString(throwable)}"
            } else {
                message.toString()
            }
            android.util.Log.println(level.priority, tag, text)
        }
    }
}
