/*
 * Checks that a press which moves too far before the hold delay stays a short press, while one
 * that stays within the tolerance becomes a hold once the delay has passed. Timestamps are passed
 * in, so no clock is needed.
 */
package fr.dorvoza.app.core.touch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceFirstPointerGestureEngineTest {

    @Test
    fun aPressThatDriftsBeforeTheHoldDelayNeverBecomesAHold() {
        val engine = VoiceFirstPointerGestureEngine(holdRecognitionDelayMs = 400L, movementTolerancePx = 96f)
        engine.onPointerDown(1L, 0f, 0f, 1_000L)
        engine.onPointerMove(1L, 80f, 80f, 1_100L)
        // Moving to (80, 80) disqualifies the hold even though each axis is under 96 px, so
        // movement is measured as a combination of both axes, not per axis. Promotion at 1,500 ms
        // then returns null.
        assertEquals(null, engine.promoteHoldActive(1_500L))
        assertTrue(engine.onPointerUp(1L, 80f, 80f, 1_600L) is HoldGestureDecision.ShortPress)

        engine.onPointerDown(1L, 0f, 0f, 2_000L)
        engine.onPointerMove(1L, 30f, 30f, 2_100L)
        // A move to (30, 30) stays within the tolerance, and promotion at exactly 400 ms after the
        // press already starts the hold.
        assertTrue(engine.promoteHoldActive(2_400L) is HoldGestureDecision.HoldStarted)
    }
}
