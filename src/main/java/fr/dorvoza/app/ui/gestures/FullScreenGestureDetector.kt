/*
 * Turns pointer input on a Compose node into whole-screen gestures by driving a
 * FullScreenGestureEngine. Each press is reported to the engine. A delayed long-press check then
 * runs alongside a loop that adds up drag, and a swipe fires once either axis passes the
 * configured distance. A press that ends with neither is passed to onPressEnd, and a later job
 * asks the engine to resolve the counted taps. Results reach the caller only through
 * onGestureResolved.
 */
package fr.dorvoza.app.ui.gestures

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import fr.dorvoza.app.core.gestures.FullScreenGestureEngine
import fr.dorvoza.app.core.gestures.PendingTapState
import fr.dorvoza.app.core.gestures.ResolvedGesture
import fr.dorvoza.app.core.gestures.SwipeDirection
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Modificateur Compose qui branche les gestes écran-entier (tap multiple, maintien, glissement)
 * sur le moteur [FullScreenGestureEngine]. La détection redémarre quand [engine] ou [contextKey] change.
 */
fun Modifier.fullScreenGestureDetector(
    engine: FullScreenGestureEngine,
    contextKey: Any? = null,
    onGestureResolved: (ResolvedGesture) -> Unit,
): Modifier {
    return this.pointerInput(engine, contextKey) {
        coroutineScope {
            awaitEachGesture {
                // The configuration is read once per press, so a change takes effect from the next
                // press.
                val config = engine.currentConfiguration()
                // requireUnconsumed = false lets a press that a child already consumed still start
                // a gesture here.
                val downEvent = awaitFirstDown(requireUnconsumed = false)

                engine.onPressStart(System.currentTimeMillis())

                var longPressFired = false
                var swipeFired = false
                var totalDragX = 0f
                var totalDragY = 0f

                // Launched in the outer coroutineScope so it runs while the loop below waits for
                // events; it is cancelled on swipe or release, and the engine may still return
                // null.
                val longPressJob = launch {
                    delay(config.longPressThresholdMs)
                    if (isActive) {
                        val longPress = engine.checkLongPress(System.currentTimeMillis())
                        if (longPress != null) {
                            longPressFired = true
                            onGestureResolved(longPress)
                        }
                    }
                }

                do {
                    val event = awaitPointerEvent(PointerEventPass.Main)
                    // If the first pointer no longer appears in an event, tracking for this press
                    // stops.
                    val change = event.changes.firstOrNull { it.id == downEvent.id } ?: break

                    val panDelta = change.positionChange()
                    totalDragX += panDelta.x
                    totalDragY += panDelta.y

                    // At most one of swipe or long press fires per press.
                    if (!longPressFired && !swipeFired) {
                        if (abs(totalDragX) > config.swipeMinDistancePx ||
                            abs(totalDragY) > config.swipeMinDistancePx
                        ) {
                            // The dominant axis picks the direction: with a threshold of 40 and
                            // totals (30, -50), only y passes, |x| < |y| and y is negative, so UP;
                            // equal magnitudes go vertical.
                            val dir = if (abs(totalDragX) > abs(totalDragY)) {
                                if (totalDragX > 0) SwipeDirection.RIGHT else SwipeDirection.LEFT
                            } else {
                                if (totalDragY > 0) SwipeDirection.DOWN else SwipeDirection.UP
                            }
                            swipeFired = true
                            longPressJob.cancel()
                            onGestureResolved(engine.onSwipeDetected(dir))
                        }
                    }
                } while (change.pressed)

                // Also covers a release before the long-press delay elapsed.
                longPressJob.cancel()

                if (!swipeFired && !longPressFired) {
                    // Tap movement is judged against touchSlopPx, a separate limit from the swipe
                    // distance.
                    val moved = abs(totalDragX) > config.touchSlopPx || abs(totalDragY) > config.touchSlopPx
                    val state = engine.onPressEnd(System.currentTimeMillis(), moved)
                    if (state is PendingTapState.Counting) {
                        // This job lives in the outer scope, so the next press can begin while it
                        // waits out the multi-tap window.
                        launch {
                            delay(config.multiTapWindowMs)
                            val resolvedTaps = engine.resolvePendingTaps(System.currentTimeMillis())
                            if (resolvedTaps != null) {
                                onGestureResolved(resolvedTaps)
                            }
                        }
                    }
                } else {
                    engine.cancelPendingGesture()
                }
            }
        }
    }
}
