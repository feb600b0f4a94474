package yo.lib.gl.stage.landscape

import rs.lib.mp.event.Signal

/**
 * A landscape's description: its manifest, its water (null when it has none) and, for each
 * orientation, the transform the user gave it. apply() dispatches onChange when something was
 * invalidated.
 */
class LandscapeInfo(val water: WaterInfo?) {
    val manifest = LandscapeManifest()
    val onChange = Signal<Any>()
    private val orientationInfos = arrayOf(OrientationInfo(), OrientationInfo())
    private var isInvalid = false

    /**
     * @param orientation 1 portrait, 2 landscape
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo = orientationInfos[orientation - 1]

    fun invalidateAll() {
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch(null)
    }
}

class OrientationInfo {
    var transform: LandscapeTransform? = null
}

class LandscapeManifest {
    /** Depth of each photo row in metres, null when the landscape has none. */
    var depthInfo: FloatArray? = null
    /** Row of the skyline in the photo, in pixels from the top. */
    var horizonLevel = 32f
}

class WaterInfo(val manifest: WaterManifest)

/**
 * All landscape infos: apply() tells onChange's listeners that one of them was applied.
 */
object LandscapeInfoCollection {
    val onChange = Signal<Any>()

    fun apply() {
        onChange.dispatch(null)
    }
}
