package yo.lib.gl.stage.landscape

import rs.lib.mp.display.Container

class Landscape(val view: LandscapeView, val info: LandscapeInfo) : Container() {
    init {
        addChild(view)
    }
}

class LandscapeTransform {
    var panX = 0f
    var panY = 0f
    var scale = 1f

    fun assign(other: LandscapeTransform) {
        panX = other.panX
        panY = other.panY
        scale = other.scale
    }
}

/**
 * Shows the landscape placed by a transform: the user's once they pan or zoom, else the default.
 */
open class LandscapeView : Container() {
    var defaultTransform: LandscapeTransform? = null
        set(value) {
            field = value
            if (transform == null && value != null) applyTransform(value)
        }

    /** Null until the user pans or zooms. */
    var transform: LandscapeTransform? = null
        private set

    val zoom: Float
        get() = (transform ?: defaultTransform)?.scale ?: 1f

    fun shiftPan(dx: Float, dy: Float) {
        val t = userTransform()
        t.panX += dx
        t.panY += dy
        applyTransform(t)
    }

    /**
     * Zooms so that the stage point (focusX, focusY) stays where it is.
     */
    fun setZoom(zoom: Float, focusX: Float, focusY: Float) {
        val t = userTransform()
        val k = zoom / t.scale
        t.panX = focusX - (focusX - t.panX) * k
        t.panY = focusY - (focusY - t.panY) * k
        t.scale = zoom
        applyTransform(t)
    }

    private fun userTransform(): LandscapeTransform = transform ?: LandscapeTransform().also { t ->
        defaultTransform?.let { t.assign(it) }
        transform = t
    }

    private fun applyTransform(t: LandscapeTransform) {
        x = t.panX
        y = t.panY
        scaleX = t.scale
        scaleY = t.scale
    }
}
