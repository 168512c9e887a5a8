/*
 * Turns raw pointer input into one of three outcomes per press: a swipe, a hold whose decisions go
 * to onHoldDecision, or a short press fed to the tap engine. Each press resets both engines, then
 * watches the tracked pointer for up to the hold delay, summing its movement and firing a swipe at
 * most once when either axis passes the configured distance. If the finger is still down when the
 * delay runs out, the pointer engine is asked to promote the hold, and later moves, release or
 * loss of the pointer are forwarded as hold decisions. A release before the delay becomes a short
 * press, whose taps are resolved after the multi-tap window by a coroutine in the enclosing scope.
 */
package fr.dorvoza.app.ui.gestures

import android.util.Log
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import fr.dorvoza.app.core.gestures.FullScreenGestureEngine
import fr.dorvoza.app.core.gestures.PendingTapState
import fr.dorvoza.app.core.gestures.ResolvedGesture
import fr.dorvoza.app.core.gestures.SwipeDirection
import fr.dorvoza.app.core.touch.HoldGestureDecision
import fr.dorvoza.app.core.touch.HoldGestureDetector
import fr.dorvoza.app.core.touch.VoiceFirstPointerGestureEngine
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val TAG = "HoldToTalkGesture"

/**
 * Détecteur unifié : unique `awaitPointerEventScope` pour tap / swipe / mic + HoldActive (ACTION_UP via boucle).
 * Prévoit ACTION_CANCEL et perte de pointeur comme annulation propre du micro.
 */
fun Modifier.holdToTalkGestureDetector(
    holdDetector: HoldGestureDetector,
    tapEngine: FullScreenGestureEngine,
    holdRecognitionDelayMs: Long,
    movementTolerancePx: Float,
    contextKey: Any? = null,
    onHoldDecision: (HoldGestureDecision) -> Unit,
    onTapOrSwipe: (ResolvedGesture) -> Unit
): Modifier = composed {
    // Created once with the first timing values; the gesture loop pushes current values into it
    // through updateTiming before each press.
    val pointerEngine = remember { VoiceFirstPointerGestureEngine(holdRecognitionDelayMs, movementTolerancePx) }
    // These holders keep the same identity across recompositions while their value tracks the
    // latest argument, so the running loop reads fresh callbacks and timing without rebuilding the
    // handler.
    val holdDelayState = rememberUpdatedState(holdRecognitionDelayMs)
    val toleranceState = rememberUpdatedState(movementTolerancePx)
    val holdCb = rememberUpdatedState(onHoldDecision)
    val tapCb = rememberUpdatedState(onTapOrSwipe)
    val tapEngineState = rememberUpdatedState(tapEngine)

    val handler = remember<suspend PointerInputScope.() -> Unit>(
        pointerEngine,
        holdDelayState,
        toleranceState,
        holdDetector,
        tapEngineState,
        tapCb,
        holdCb
    ) {
        {
            // The outer scope lets the delayed tap resolution outlive the gesture iteration that
            // started it.
            coroutineScope {
                awaitEachGesture {
                    // Order matters: timing is refreshed and both engines are cleared before the
                    // down event, so nothing from the previous press leaks in.
                    pointerEngine.updateTiming(holdDelayState.value, toleranceState.value)
                    pointerEngine.reset()
                    holdDetector.reset()

                    // requireUnconsumed = false lets a press start even if another handler already
                    // consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Wall-clock time, not event uptime, is used for every timestamp passed to the
                    // engines, so all of them share one clock.
                    val downTs = System.currentTimeMillis()
                    val trackedPointerId = down.id
                    val allDown = currentEvent.changes.size
                    Log.i(
                        TAG,
                        "ACTION_DOWN pointerId=${trackedPointerId} count=$allDown x=${down.position.x} y=${down.position.y}"
                    )
                    pointerEngine.onPointerDown(trackedPointerId.value, down.position.x, down.position.y, downTs)
                    pointerEngine.markHoldCandidate()

                    // lastDx and lastDy hold the total movement since the down, not the last step;
                    // the release position is later rebuilt from them.
                    var swipeFired = false
                    var lastDx = 0f
                    var lastDy = 0f
                    // Read once per press, so a configuration change only affects the next press.
                    val cfg = tapEngineState.value.currentConfiguration()
                    val holdDelayMs = holdDelayState.value
                    val candidatePhase = awaitHoldCandidate(trackedPointerId, holdDelayMs) { x, y, dx, dy ->
                        lastDx += dx
                        lastDy += dy
                        pointerEngine.onPointerMove(trackedPointerId.value, x, y, System.currentTimeMillis())
                        // Example with swipeMinDistancePx = 30: totals dx = -40, dy = 25 pass the
                        // x threshold, and since |dx| > |dy| the direction is LEFT; equal
                        // magnitudes fall to the vertical branch, and positive y is DOWN.
                        if (!swipeFired && (abs(lastDx) > cfg.swipeMinDistancePx || abs(lastDy) > cfg.swipeMinDistancePx)) {
                            swipeFired = true
                            val dir = if (abs(lastDx) > abs(lastDy)) {
                                if (lastDx > 0) SwipeDirection.RIGHT else SwipeDirection.LEFT
                            } else {
                                if (lastDy > 0) SwipeDirection.DOWN else SwipeDirection.UP
                            }
                            tapCb.value.invoke(tapEngineState.value.onSwipeDetected(dir))
                        }
                    }

                    // After a swipe, the rest of the press is drained without hold or tap
                    // handling, so one finger never produces both a swipe and a hold or tap. A
                    // press that has already ended has nothing left to drain.
                    if (swipeFired) {
                        if (candidatePhase == HoldCandidateResult.TimeoutStillDown) waitForUpOrCancellation()
                        pointerEngine.reset()
                        holdDetector.reset()
                        return@awaitEachGesture
                    }

                    when (candidatePhase) {
                        HoldCandidateResult.TimeoutStillDown -> {
                            // Promotion can be refused; in that case no hold callback fires and
                            // the press ends without tap handling.
                            val promoted = pointerEngine.promoteHoldActive(System.currentTimeMillis())
                            if (promoted is HoldGestureDecision.HoldStarted) {
                                // A started hold drops any pending multi-tap sequence so earlier
                                // taps do not resolve after the hold.
                                tapEngineState.value.cancelPendingGesture()
                                Log.i(TAG, "HoldActive — await ACTION_UP or ACTION_CANCEL")
                                holdCb.value.invoke(promoted)
                                // Runs until the tracked pointer lifts or disappears, or the
                                // pointer-input coroutine is cancelled.
                                while (this@coroutineScope.isActive) {
                                    val event = awaitPointerEvent(PointerEventPass.Main)
                                    // The tracked pointer missing from an event is treated as a
                                    // cancellation rather than a release.
                                    val pointer = event.changes.firstOrNull { it.id == trackedPointerId }
                                    if (pointer == null) {
                                        Log.w(TAG, "ACTION_CANCEL pointer lost during HoldActive")
                                        pointerEngine.onPointerCancel(System.currentTimeMillis())?.let { holdCb.value.invoke(it) }
                                        pointerEngine.reset()
                                        holdDetector.reset()
                                        return@awaitEachGesture
                                    }
                                    // Consuming each change during the hold keeps other pointer
                                    // handlers from acting on the same finger.
                                    pointer.consume()
                                    pointerEngine.onPointerMove(
                                        trackedPointerId.value,
                                        pointer.position.x,
                                        pointer.position.y,
                                        System.currentTimeMillis()
                                    )?.let { holdCb.value.invoke(it) }
                                    // The move for the release event is reported before the up, so
                                    // the engine sees the final position twice: once as a move and
                                    // once as the up.
                                    if (!pointer.pressed) {
                                        Log.i(TAG, "ACTION_UP pointerId=$trackedPointerId")
                                        pointerEngine.onPointerUp(
                                            trackedPointerId.value,
                                            pointer.position.x,
                                            pointer.position.y,
                                            System.currentTimeMillis()
                                        )?.let { holdCb.value.invoke(it) }
                                        pointerEngine.reset()
                                        holdDetector.reset()
                                        return@awaitEachGesture
                                    }
                                }
                            }
                            pointerEngine.reset()
                            holdDetector.reset()
                            return@awaitEachGesture
                        }
                        // Pointer lost before the delay: the engine's cancel decision, if any, is
                        // forwarded and no tap is counted.
                        HoldCandidateResult.Cancelled -> {
                            pointerEngine.onPointerCancel(System.currentTimeMillis())?.let { holdCb.value.invoke(it) }
                            pointerEngine.reset()
                            holdDetector.reset()
                            return@awaitEachGesture
                        }
                        // Falls through to the short-press path below.
                        HoldCandidateResult.ReleasedEarly -> Unit
                    }

                    val upTs = System.currentTimeMillis()
                    // The up position is the down position plus the summed deltas, for example
                    // down at (100, 200) with totals (5, -3) gives (105, 197).
                    val pointerDecision = pointerEngine.onPointerUp(
                        trackedPointerId.value,
                        down.position.x + lastDx,
                        down.position.y + lastDy,
                        upTs
                    )
                    if (pointerDecision is HoldGestureDecision.ShortPress) {
                        tapEngineState.value.onPressStart(downTs)
                        // Slop is checked on either axis separately, not on the diagonal distance.
                        val movedBeyondSlop = abs(lastDx) > cfg.touchSlopPx || abs(lastDy) > cfg.touchSlopPx
                        val pending = tapEngineState.value.onPressEnd(upTs, movedBeyondSlop = movedBeyondSlop)
                        if (pending is PendingTapState.Counting) {
                            // The tap callback fires only after the window, and only if
                            // resolvePendingTaps returns a gesture then; a tap that arrives in
                            // between is counted by the engine before this runs.
                            this@coroutineScope.launch {
                                delay(cfg.multiTapWindowMs)
                                tapEngineState.value.resolvePendingTaps(System.currentTimeMillis())?.let(tapCb.value)
                            }
                        }
                    }
                    pointerEngine.reset()
                    holdDetector.reset()
                }
            }
        }
    }

    // The Unit key means the input coroutine is not restarted by recomposition; changing values
    // reach it through the State holders.
    pointerInput(Unit, handler)
}

/**
 * Waits for the tracked pointer during the hold delay and reports how the candidate phase ended;
 * movement is passed to onMove as absolute position plus per-event delta.
 */
private suspend fun AwaitPointerEventScope.awaitHoldCandidate(
    pointerId: PointerId,
    holdDelayMs: Long,
    onMove: (Float, Float, Float, Float) -> Unit
): HoldCandidateResult {
    return try {
        // This is the pointer-scope withTimeout, which signals expiry with
        // PointerEventTimeoutCancellationException, mapped below to TimeoutStillDown.
        withTimeout(holdDelayMs) {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                val change = event.changes.firstOrNull { it.id == pointerId }
                if (change == null) {
                    Log.w(TAG, "pointer lost before hold → CANCEL")
                    return@withTimeout HoldCandidateResult.Cancelled
                }
                val delta = change.positionChange()
                // onMove runs before the pressed check, so the delta carried by the release event
                // is still counted toward swipe distance and the rebuilt up position.
                onMove(change.position.x, change.position.y, delta.x, delta.y)
                if (!change.pressed) {
                    return@withTimeout HoldCandidateResult.ReleasedEarly
                }
            }
            // The loop leaves only through the labelled returns or the timeout exception; this
            // value just satisfies the lambda's return type.
            @Suppress("UNREACHABLE_CODE")
            HoldCandidateResult.ReleasedEarly
        }
    } catch (e: PointerEventTimeoutCancellationException) {
        HoldCandidateResult.TimeoutStillDown
    }
}
