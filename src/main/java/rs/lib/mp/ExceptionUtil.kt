/*
 * Turns a throwable's stack trace into text through Android's Log helper.
 */
package rs.lib.mp

import android.util.Log

object ExceptionUtil {
    fun getStackTraceString(t: Throwable): String = Log.getStackTraceString(t)
}
