package fr.dorvoza.app.core.touch

/**
 * Evenement tactile normalise, independant de MotionEvent. L'axe x/y
 * suffit : le detecteur ne s'appuie que sur le temps et le deplacement.
 */
sealed class HoldTouchEvent {
    /**
     * timestampMs values must share one clock, since durations are differences between them.
     */
    data class FingerDown(val x: Float, val y: Float, val timestampMs: Long) :
        HoldTouchEvent()

    data class FingerMove(val x: Float, val y: Float, val timestampMs: Long) :
        HoldTouchEvent()

    data class FingerUp(val x: Float, val y: Float, val timestampMs: Long) :
        HoldTouchEvent()

    /** Annulation du geste. */
    data class Cancelled(val timestampMs: Long) : HoldTouchEvent()
}
