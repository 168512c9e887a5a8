/*
 * Runs phrases through the interpreter and feeds each result to CompanionController together with
 * the state returned by the previous step, so the tests follow a whole call dialogue. Each handle
 * call returns a new state and a list of effects. The effects are what make anything happen, and
 * the state is what the next turn must pass back in.
 */
package fr.dorvoza.app.core.companion

import fr.dorvoza.app.core.language.NaturalLanguageCommandInterpreter
import fr.dorvoza.app.domain.model.FavoriteContact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CompanionControllerTest {

    private val interpreter = NaturalLanguageCommandInterpreter()
    private val controller = CompanionController()
    private val marie = FavoriteContact(
        id = "m", displayName = "Marie", phoneNumber = "+33612345678", voiceAliases = emptyList(),
        priority = 0, whatsappNumber = "+33612345678",
    )
    /**
     * requireConfirmation is on, which is why both dialogues stop in AwaitingConfirmation before
     * any call effect appears.
     */
    private val context = CompanionController.Context(
        favorites = listOf(marie), relationships = emptyList(), lastCall = null, helpContact = null,
        requireConfirmation = true, immediateHelpWithoutConfirmation = false,
    )

    @Test
    fun callAsksChannelThenConfirmationThenPlacesTheWhatsAppCall() {
        // Marie has a WhatsApp number, so naming her leads first to a choice of channel rather
        // than to confirmation.
        val asked = controller.handle(interpreter.interpret("appelle Marie"), CompanionState.Idle, context)
        assertEquals(CompanionState.AwaitingChannel(marie), asked.newState)

        val chosen = controller.handle(interpreter.interpretChannelReply("par WhatsApp"), asked.newState, context)
        assertEquals(CompanionState.AwaitingConfirmation(CompanionPendingAction.PlaceWhatsAppCall(marie)), chosen.newState)

        val placed = controller.handle(interpreter.interpret("oui"), chosen.newState, context)
        assertEquals(CompanionState.Idle, placed.newState)
        assertTrue(placed.effects.contains(CompanionEffect.OpenWhatsApp(marie)))
    }

    @Test
    fun cancelDuringConfirmationPlacesNothing() {
        // Without a WhatsApp number there is no channel to choose, so the same phrase goes
        // straight to confirming a phone call.
        val phoneOnly = marie.copy(whatsappNumber = null)
        val asked = controller.handle(interpreter.interpret("appelle Marie"), CompanionState.Idle, context.copy(favorites = listOf(phoneOnly)))
        assertEquals(CompanionState.AwaitingConfirmation(CompanionPendingAction.PlaceCall(phoneOnly)), asked.newState)
        // Cancelling ends in Cancelled, not Idle, and yields no PlaceCall effect.
        val cancelled = controller.handle(interpreter.interpret("annule"), asked.newState, context)
        assertEquals(CompanionState.Cancelled, cancelled.newState)
        assertTrue(cancelled.effects.none { it is CompanionEffect.PlaceCall })
    }
}
