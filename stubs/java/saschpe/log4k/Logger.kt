// Stand-in for the log4k logging library, which can't be had here: only the members this app calls.
package saschpe.log4k

/**
 * Receives every message given to [Log] once it is added to [Log.loggers].
 */
abstract class Logger {
    abstract fun print(level: Log.Level, tag: String, message: String?, throwable: Throwable?)
}
