package yo.lib.gl.stage.landscape.photo

import app.texture.BaseTexture
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.sky.model.SkyModel
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.sqrt

class PhotoLand(val photoTexture: BaseTexture?)

/**
 * A landscape made of a photo, with the sky above its skyline.
 */
class PhotoLandscapeView(val info: LandscapeInfo, val skyModel: SkyModel, val photoLand: PhotoLand) : LandscapeView() {
    /**
     * The share, 0..1, of the sun disc at stage point (x, y) with this radius that stands above the
     * skyline, where the sky shows through. Beside the photo there is no land.
     */
    fun getSunShineThroughLevel(x: Float, y: Float, radius: Float): Float {
        val photo = photoLand.photoTexture
        if (photo != null && (x < this.x || x > this.x + photo.width * scaleX)) return 1f
        val skyline = this.y + info.manifest.horizonLevel * scaleY
        // d is the skyline's distance below the disc's centre, in radii; the share is the area of
        // the disc above a chord at d. Float rounding may step a little outside 0..1.
        val d = ((skyline - y) / radius).coerceIn(-1f, 1f)
        return ((PI - acos(d) + d * sqrt(1 - d * d)) / PI).toFloat().coerceIn(0f, 1f)
    }
}
