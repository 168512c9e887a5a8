/*
 * Feeds the two exit state machines explicit millisecond timestamps, so their timing is checked
 * without any clock: the dual volume-key chord and the single-key fast exit. Both report progress
 * with tick events while held, a Confirmed event once held long enough, and CancelledByRelease
 * when a key comes up earlier. onTick returns null when nothing is due.
 */
package fr.dorvoza.app.core.hardware

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ExitKeyStateMachinesTest {

    @Test
    fun bothKeysHeldTickThenConfirm() {
        val machine = DualVolumeKeyExitStateMachine()
        machine.onVolumeUpKeyDown(1_000L, isFreshPress = true)
        machine.onVolumeDownKeyDown(1_200L, isFreshPress = true)
        assertEquals(DualVolumeKeyExitStateMachine.State.CHORDING, machine.currentState())
        // The chord forms at 1,200 ms, when the second key goes down. 200 ms later nothing is due,
        // and at 300 ms a ChordTick comes. Confirmation comes at 2,700 ms, 1,500 ms after the
        // chord formed, while 2,600 ms still gives null.
        assertNull(machine.onTick(1_400L))
        assertEquals(DualVolumeKeyExitStateMachine.Event.ChordTick, machine.onTick(1_500L))
        assertNull(machine.onTick(2_600L))
        assertEquals(DualVolumeKeyExitStateMachine.Event.Confirmed, machine.onTick(2_700L))
    }

    @Test
    fun dualChordReleasedAfterTickCancelsAndLateSecondKeyDoesNotChord() {
        val machine = DualVolumeKeyExitStateMachine()
        machine.onVolumeUpKeyDown(0L, isFreshPress = true)
        machine.onVolumeDownKeyDown(100L, isFreshPress = true)
        machine.onTick(400L)
        // Released at 400 ms, 300 ms into the chord and after a tick, the chord cancels and the
        // machine falls back to IDLE.
        assertEquals(DualVolumeKeyExitStateMachine.Event.CancelledByRelease, machine.onVolumeDownKeyUp())
        assertEquals(DualVolumeKeyExitStateMachine.State.IDLE, machine.currentState())

        machine.onVolumeUpKeyUp()
        // Volume-up held alone for 600 ms leaves the state IDLE. Volume-down arriving 700 ms after
        // it only reaches ONE_KEY_DOWN, so keys pressed this far apart do not form a chord.
        machine.onVolumeUpKeyDown(10_000L, isFreshPress = true)
        machine.onTick(10_600L)
        assertEquals(DualVolumeKeyExitStateMachine.State.IDLE, machine.currentState())
        machine.onVolumeDownKeyDown(10_700L, isFreshPress = true)
        assertEquals(DualVolumeKeyExitStateMachine.State.ONE_KEY_DOWN, machine.currentState())
    }

    @Test
    fun singleKeyConfirmsOnlyWhenHeldLongEnough() {
        val machine = SingleKeyFastExitStateMachine()
        // A fresh press gives an immediate ProgressTick, while a key-repeat down event
        // (isFreshPress false) at 50 ms returns null.
        assertEquals(SingleKeyFastExitStateMachine.Event.ProgressTick, machine.onKeyDown(0L, isFreshPress = true))
        assertNull(machine.onKeyDown(50L, isFreshPress = false))
        assertNull(machine.onTick(200L))
        // 200 ms held is too early for a tick, 300 ms gives one, and 1,500 ms held confirms.
        assertEquals(SingleKeyFastExitStateMachine.Event.ProgressTick, machine.onTick(300L))
        assertEquals(SingleKeyFastExitStateMachine.Event.Confirmed, machine.onTick(1_500L))
        // Lifting the key after confirmation is not a cancellation. A release before confirmation,
        // as after the press at 5,000 ms, is.
        assertNull(machine.onKeyUp())

        machine.onKeyDown(5_000L, isFreshPress = true)
        assertEquals(SingleKeyFastExitStateMachine.Event.CancelledByRelease, machine.onKeyUp())
    }
}
