/*
 * Stand-in for a crash-report service: a report is written, with the keys set before it, through
 * Logger instead of being sent anywhere.
 */
package rs.lib.mp

import app.core.Logger

class ErrorReporter {
    companion object {
        private val keys = LinkedHashMap<String, Any?>()

        fun setExtra(key: String, value: Any?) {
            synchronized(keys) { keys[key] = value }
        }

        fun setCustomKey(key: String, value: String) = setExtra(key, value)

        fun report(t: Throwable) {
            val text = synchronized(keys) { keys.toString() }
            Logger.error("ErrorReporter, keys=$text\n${ExceptionUtil.getStackTraceString(t)}")
        }

        fun logException(t: Throwable) = report(t)
    }
}
