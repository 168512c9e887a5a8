/*
 * Holds a pixel drift limit and tests whether a point lies within that straight-line distance of
 * an origin.
 */
package fr.dorvoza.app.core.touch

/**
 * Tolérance au mouvement pendant un hold.
 */
data class TouchMovementTolerance(
    val maxDriftPx: Float = DEFAULT_MAX_DRIFT_PX,
) {
    fun isWithinTolerance(originX: Float, originY: Float, currentX: Float, currentY: Float): Boolean {
        val dx = currentX - originX
        val dy = currentY - originY
        // The check is inclusive: origin (0,0) and current (60,72) give about 93.7, which is
        // within the default 96.
        return kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat() <= maxDriftPx
    }

    companion object {
        const val DEFAULT_MAX_DRIFT_PX = 96f
        const val MIN_MAX_DRIFT_PX = 48f
        const val MAX_MAX_DRIFT_PX = 200f
    }
}
