/*
 * Single-pointer state machine that turns down, move, up and cancel events into
 * HoldGestureDecision values for a voice press. onPointerDown records the pointer, origin,
 * timestamp and a session id. The caller must then poll promoteHoldActive with the current time,
 * because nothing here moves the state to HoldActive on its own. Drift beyond the tolerance before
 * the hold blocks promotion, so the UP yields ShortPress; once the hold is active, moves only
 * report HoldContinued. UP or cancel ends the session in Released or Cancelled, and a new down is
 * accepted from those states without reset.
 */
package fr.dorvoza.app.core.touch

import android.util.Log
import kotlin.math.hypot

/**
 * Mini-automate tactile : un pointeur actif à la fois, hold dès ~400 ms par défaut.
 * MOVE ne coupe pas le hold dès [HoldActive] (dérive légère acceptée).
 */
class VoiceFirstPointerGestureEngine(
    private var holdRecognitionDelayMs: Long = HoldGestureDetector.DEFAULT_HOLD_RECOGNITION_DELAY_MS,
    private var movementTolerancePx: Float = TouchMovementTolerance.DEFAULT_MAX_DRIFT_PX,
) {
    var touchState: HoldTouchState = HoldTouchState.Idle
        private set

    private var pointerId: Long? = null
    private var downTimestampMs: Long = 0L
    private var originX: Float = 0f
    private var originY: Float = 0f
    private var holdAnnounced: Boolean = false
    /**
     * Latched by the first out-of-tolerance move before the hold, and cleared only by the next
     * down or reset.
     */
    private var driftedBeforeHold: Boolean = false
    private var sessionId: String = ""

    fun updateTiming(holdDelayMs: Long, tolerancePx: Float) {
        // Both values are clamped into the shared ranges, so a 1000 px tolerance becomes 200 px.
        // The new values apply to later promote and move checks, even within a session already
        // under way.
        holdRecognitionDelayMs = holdDelayMs.coerceIn(
            HoldGestureDetector.MIN_HOLD_RECOGNITION_DELAY_MS,
            HoldGestureDetector.MAX_HOLD_RECOGNITION_DELAY_MS,
        )
        movementTolerancePx = tolerancePx.coerceIn(
            TouchMovementTolerance.MIN_MAX_DRIFT_PX,
            TouchMovementTolerance.MAX_MAX_DRIFT_PX,
        )
    }

    fun holdDelayMs(): Long = holdRecognitionDelayMs

    fun tolerancePx(): Float = movementTolerancePx

    fun reset() {
        touchState = HoldTouchState.Idle
        pointerId = null
        downTimestampMs = 0L
        originX = 0f
        originY = 0f
        holdAnnounced = false
        driftedBeforeHold = false
        sessionId = ""
    }

    fun onPointerDown(id: Long, x: Float, y: Float, timestampMs: Long): HoldGestureDecision? {
        // A second down while a press is live is ignored whatever its id, so only one pointer is
        // tracked at a time.
        if (touchState == HoldTouchState.PointerDown ||
            touchState == HoldTouchState.HoldCandidate ||
            touchState == HoldTouchState.HoldActive
        ) {
            Log.d(TAG, "ignore second down pointerId=$id active=$pointerId state=$touchState")
            return null
        }
        pointerId = id
        downTimestampMs = timestampMs
        originX = x
        originY = y
        holdAnnounced = false
        driftedBeforeHold = false
        // The session id is the down time in base 36, so 1000 ms gives t-rs. Two downs with the
        // same timestamp share an id.
        sessionId = "t-${timestampMs.toString(36)}"
        touchState = HoldTouchState.PointerDown
        Log.i(TAG, "ACTION_DOWN sessionId=$sessionId pointerId=$id x=$x y=$y → PointerDown")
        return null
    }

    fun promoteHoldActive(nowMs: Long): HoldGestureDecision? {
        if (touchState != HoldTouchState.PointerDown && touchState != HoldTouchState.HoldCandidate) return null
        if (holdAnnounced || driftedBeforeHold) return null
        // Elapsed time must reach the delay. With a down at 1000 and a 400 ms delay, now 1399
        // returns null and 1400 returns HoldStarted.
        if (nowMs - downTimestampMs < holdRecognitionDelayMs) return null
        touchState = HoldTouchState.HoldActive
        holdAnnounced = true
        Log.i(TAG, "HoldActive sessionId=$sessionId after ${nowMs - downTimestampMs}ms")
        return HoldGestureDecision.HoldStarted(nowMs)
    }

    /**
     * This only moves PointerDown to HoldCandidate. promoteHoldActive accepts either state, so
     * calling this is not required before promotion.
     */
    fun markHoldCandidate() {
        if (touchState == HoldTouchState.PointerDown) {
            touchState = HoldTouchState.HoldCandidate
            Log.d(TAG, "HoldCandidate sessionId=$sessionId")
        }
    }

    fun onPointerMove(id: Long, x: Float, y: Float, timestampMs: Long): HoldGestureDecision? {
        // Moves from another pointer are dropped; if no pointer is recorded, any id passes the
        // check.
        if (pointerId != null && id != pointerId) return null
        if (touchState != HoldTouchState.PointerDown &&
            touchState != HoldTouchState.HoldCandidate &&
            touchState != HoldTouchState.HoldActive
        ) return null
        val drift = hypot(x - originX, y - originY)
        // Drift beyond the tolerance before the hold keeps the press from becoming a hold, so a
        // swipe still ends as ShortPress on UP; once the hold is active, drift is accepted.
        if (drift > movementTolerancePx && touchState != HoldTouchState.HoldActive) {
            Log.d(TAG, "MOVE drift=$drift beyond tolerance before hold (swipe candidate)")
            driftedBeforeHold = true
        }
        if (touchState == HoldTouchState.HoldActive) {
            return HoldGestureDecision.HoldContinued(timestampMs)
        }
        return null
    }

    fun onPointerUp(id: Long, x: Float, y: Float, timestampMs: Long): HoldGestureDecision? {
        if (pointerId != null && id != pointerId) {
            Log.d(TAG, "ignore UP wrong pointerId=$id expected=$pointerId")
            return null
        }
        if (touchState == HoldTouchState.Cancelled || touchState == HoldTouchState.Completed) return null
        // Clamped so a timestamp earlier than the down gives 0 rather than a negative duration.
        val duration = (timestampMs - downTimestampMs).coerceAtLeast(0L)
        return when (touchState) {
            HoldTouchState.HoldActive -> {
                touchState = HoldTouchState.Released
                Log.i(TAG, "ACTION_UP sessionId=$sessionId → Released duration=${duration}ms")
                HoldGestureDecision.HoldReleased(duration, timestampMs)
            }
            HoldTouchState.PointerDown, HoldTouchState.HoldCandidate -> {
                touchState = HoldTouchState.Released
                if (holdAnnounced) {
                    Log.i(TAG, "ACTION_UP sessionId=$sessionId → Released (announced)")
                    HoldGestureDecision.HoldReleased(duration, timestampMs)
                } else {
                    Log.i(TAG, "ACTION_UP sessionId=$sessionId → ShortPress duration=${duration}ms")
                    HoldGestureDecision.ShortPress(duration, timestampMs)
                }
            }
            // An UP from Idle or after Released belongs to no live press.
            else -> null
        }
    }

    fun onPointerCancel(timestampMs: Long): HoldGestureDecision? {
        if (touchState == HoldTouchState.Cancelled || touchState == HoldTouchState.Completed) return null
        // A hold counts as started if it was announced or is active. Any other state, Idle and
        // Released included, yields ShortPress with duration 0.
        val wasHold = holdAnnounced || touchState == HoldTouchState.HoldActive
        touchState = HoldTouchState.Cancelled
        Log.w(TAG, "ACTION_CANCEL sessionId=$sessionId wasHold=$wasHold")
        return if (wasHold) {
            HoldGestureDecision.HoldCancelled(timestampMs)
        } else {
            HoldGestureDecision.ShortPress(0L, timestampMs)
        }
    }

    fun isTracking(id: Long): Boolean {
        // pointerId stays set after up or cancel, so only that id passes until the next down or
        // reset.
        return pointerId == null || pointerId == id
    }

    fun activePointerId(): Long? = pointerId
    fun sessionId(): String = sessionId
    /**
     * Uses the same distance measure as the move check, against the current origin, which is (0,0)
     * after reset.
     */
    fun driftFromOrigin(x: Float, y: Float): Float = hypot(x - originX, y - originY)

    companion object {
        private const val TAG = "VFPointerEngine"
    }
}
