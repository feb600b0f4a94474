package rs.lib

import android.view.ViewConfiguration
import rs.lib.mp.Platform

/**
 * Screen sizes in pixels, read from the context's display metrics and ViewConfiguration.
 */
object ScreenMetrics {
    val width: Int
        get() = Platform.context.resources.displayMetrics.widthPixels

    val touchSlop: Int
        get() = ViewConfiguration.get(Platform.context).scaledTouchSlop
}
