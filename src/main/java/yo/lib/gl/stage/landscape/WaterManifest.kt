package yo.lib.gl.stage.landscape

import rs.lib.mp.geom.Rect
import kotlin.math.atan
import kotlin.math.tan

/**
 * The water's look. The defaults give calm, grey-blue water over the bottom half of the photo.
 */
class WaterManifest : Cloneable {
    /** Camera height over the water, in units. */
    var camY = 1.5f
    /** Camera pitch in degrees, from [computeProjection]. */
    var angleX = 0f
    var angleZ = 0f
    /** The horizon's share of the photo height, from [computeProjection]. */
    var biasY = 0.5f
    var dirZ = 1f
    var fresnelF0 = 0.02f
    var waveHeight = 0.3f
    var opacity = 0.8f
    var lengthyReflections = 0.5f
    var smoothReflections = 0.5f
    var smoothReflectionsMax = 1f
    var lfWaveFrequency = 0.2f
    var lfWaveChoppy = 0.5f
    var lfWaveHeight = 0.5f
    var unitsToMeters = 1f
    var waterSpeed = 0.05f
    var waterSpeedLf = 0.02f
    var windSpeed = 1f
    var lfWindSpeed = 1f
    /** Red, green, blue and alpha, 0..1. */
    var color = floatArrayOf(0.4f, 0.5f, 0.55f, 1f)
    /** Asset path of the normal map. */
    var normals = "textures/water_normals.png"
    /** The water's bounds in the photo, 0..1, y down. */
    var maskAabb = Rect(0f, 0.5f, 1f, 0.5f)
    /** Photo row of the horizon, in pixels from the top. */
    var horizonLevel = 32f
    /** Vertical field of view of the photo, in degrees. */
    var fovY = 60f

    /**
     * Sets the camera pitch that puts the horizon at its row of a photo this tall.
     */
    fun computeProjection(photoHeight: Float) {
        val focal = photoHeight / (2 * tan(Math.toRadians(fovY / 2.0))).toFloat()
        angleX = Math.toDegrees(atan((horizonLevel - photoHeight / 2) / focal).toDouble()).toFloat()
        biasY = horizonLevel / photoHeight
    }

    /**
     * A copy with its own colour array, so tinting the copy leaves this one alone.
     */
    public override fun clone(): WaterManifest {
        val copy = super.clone() as WaterManifest
        copy.color = color.copyOf()
        return copy
    }
}
