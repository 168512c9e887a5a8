/*
 * Checks the table that turns a recognised gesture into a command for the screen context it occurs
 * in. The same tap or swipe means different things at home, during a call or in the contact list.
 * A gesture with no meaning in a context yields Unmapped rather than some fallback command.
 */
package fr.dorvoza.app.core.gestures

import org.junit.Assert.assertEquals
import org.junit.Test

class GestureContextResolverTest {

    /**
     * Shorthand so each assertion reads as context, gesture and expected command.
     */
    private fun resolve(context: GestureContext, gesture: ResolvedGesture) = GestureContextResolver.resolve(context, gesture)

    @Test
    fun tapsAndSwipesPerContext() {
        assertEquals(GestureCommand.ToggleListening, resolve(GestureContext.HOME, ResolvedGesture.Tap(1)))
        assertEquals(GestureCommand.OpenVoiceContacts, resolve(GestureContext.HOME, ResolvedGesture.Tap(3)))
        assertEquals(GestureCommand.NextContact, resolve(GestureContext.HOME, ResolvedGesture.Swipe(SwipeDirection.RIGHT)))
        assertEquals(GestureCommand.Answer, resolve(GestureContext.INCOMING_CALL, ResolvedGesture.Tap(1)))
        assertEquals(GestureCommand.Reject, resolve(GestureContext.INCOMING_CALL, ResolvedGesture.Tap(2)))
        // A left swipe has no meaning while a call rings, and a long press has none on the
        // confirmation screen.
        assertEquals(GestureCommand.Unmapped, resolve(GestureContext.INCOMING_CALL, ResolvedGesture.Swipe(SwipeDirection.LEFT)))
        assertEquals(GestureCommand.HangUp, resolve(GestureContext.ACTIVE_CALL, ResolvedGesture.Tap(2)))
        assertEquals(GestureCommand.VolumeUp, resolve(GestureContext.ACTIVE_CALL, ResolvedGesture.Swipe(SwipeDirection.UP)))
        assertEquals(GestureCommand.ExitContacts, resolve(GestureContext.CONTACTS, ResolvedGesture.Swipe(SwipeDirection.DOWN)))
        assertEquals(GestureCommand.Unmapped, resolve(GestureContext.CONFIRMATION, ResolvedGesture.LongPress))
        // In TRAINING the tap is returned wrapped instead of acted on, and that wrapper still
        // earns the COMMAND_UNDERSTOOD haptic cue.
        val training = resolve(GestureContext.TRAINING, ResolvedGesture.Tap(2))
        assertEquals(GestureCommand.TrainingGestureDetected(ResolvedGesture.Tap(2)), training)
        assertEquals(HapticCue.COMMAND_UNDERSTOOD, GestureFeedback.hapticCueFor(training))
    }
}
