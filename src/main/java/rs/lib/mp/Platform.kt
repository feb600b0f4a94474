package rs.lib.mp

import android.content.Context

/**
 * Holds the application context for code that has no view or activity at hand.
 */
class Platform {
    companion object {
        lateinit var context: Context
    }
}
