/*
 * Steps a hold-to-talk session with a pending phone call through the gate's functions, each of
 * which returns a new session rather than changing one: arm, allowOnRelease, canExecute,
 * markExecuted and cancel. The tests check that an action becomes executable only once it is armed
 * and released with the finger up. They also check that arm returns executed or cancelled sessions
 * unchanged.
 */
package fr.dorvoza.app.core.conversation

import fr.dorvoza.app.domain.model.CallChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationExecutionGateTest {

    private val pending = HoldToTalkConversationSession(
        pendingAction = PendingSensitiveAction(
            kind = PendingSensitiveAction.Kind.PLACE_PHONE_CALL,
            contactDisplayName = "Marie",
            phoneNumber = "+33612345678",
            channel = CallChannel.PHONE,
        ),
        fingerStillDown = true,
    )

    @Test
    fun armedActionRunsOnlyAfterTheFingerIsLifted() {
        val armed = ConversationExecutionGate.arm(pending)
        // allowOnRelease while fingerStillDown is still true leaves the session not executable.
        assertFalse(ConversationExecutionGate.canExecute(ConversationExecutionGate.allowOnRelease(armed)))
        val released = ConversationExecutionGate.allowOnRelease(armed.copy(fingerStillDown = false))
        assertTrue(ConversationExecutionGate.canExecute(released))
        val executed = ConversationExecutionGate.markExecuted(released)
        // Arming an executed session returns it unchanged, so the same call cannot be armed a
        // second time.
        assertEquals(executed, ConversationExecutionGate.arm(executed))
    }

    @Test
    fun cancelledActionCannotBeArmedOrRun() {
        val cancelled = ConversationExecutionGate.cancel(ConversationExecutionGate.arm(pending))
        assertTrue(cancelled.cancelled)
        assertEquals(cancelled, ConversationExecutionGate.arm(cancelled))
        val released = ConversationExecutionGate.allowOnRelease(cancelled.copy(fingerStillDown = false))
        assertFalse(ConversationExecutionGate.canExecute(released))
    }
}
