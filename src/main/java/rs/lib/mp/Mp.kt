package rs.lib.mp

import android.os.Handler
import android.os.Looper

/**
 * Runs blocks on the main thread.
 */
class Mp private constructor() {
    /**
     * Runs the block now when called on the main thread, else posts it to the main looper.
     */
    fun require(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else requireRemote(block)
    }

    /**
     * Always posts the block, so it runs after the current main-thread work.
     */
    fun requireRemote(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    companion object {
        private val instance = Mp()

        @JvmStatic
        fun getInstance(): Mp = instance
    }
}
