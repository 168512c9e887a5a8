/*
 * Checks that VoiceCommandParser turns spoken French phrases into VoiceCommand values. It also
 * checks that a parsed command, handed to VoiceInteractionEngine with two favourites, moves the
 * conversation from Idle to a pending confirmation and back. The engine gets the current state and
 * a Context on every handle call, so the test passes transition.newState into the next call
 * itself.
 */
package fr.dorvoza.app.domain.voicecommands

import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.usecase.ConversationState
import fr.dorvoza.app.domain.usecase.PendingAction
import fr.dorvoza.app.domain.usecase.VoiceInteractionEngine
import org.junit.Assert.assertEquals
import org.junit.Test

class VoiceCommandParserTest {

    private val parser = VoiceCommandParser()
    private val marie = FavoriteContact(id = "1", displayName = "Marie", phoneNumber = "0601020304", voiceAliases = emptyList(), priority = 0)
    private val paul = FavoriteContact(id = "2", displayName = "Paul", phoneNumber = "0605060708", voiceAliases = emptyList(), priority = 1)

    @Test
    fun frenchPhrasesGiveTheirCommands() {
        // The expected name is lower-case ("Marie" gives "marie"), and the channel is left at its
        // default, unlike the WhatsApp phrase below.
        assertEquals(VoiceCommand.CallContact("marie"), parser.parse("Appelle Marie"))
        assertEquals(VoiceCommand.CallContact("marie", CallChannel.WHATSAPP), parser.parse("appelle Marie sur WhatsApp"))
        assertEquals(VoiceCommand.WhatTime, parser.parse("Quelle heure est-il ?"))
        assertEquals(VoiceCommand.Confirm, parser.parse("oui"))
        assertEquals(VoiceCommand.Cancel, parser.parse("annule"))
        // This phrase starts with the same verb as a call request, yet it must give HelpMe rather
        // than a CallContact for "à l'aide".
        assertEquals(VoiceCommand.HelpMe, parser.parse("appelle à l'aide"))
        assertEquals(VoiceCommand.Reject, parser.parse("ne réponds pas"))
    }

    @Test
    fun misspeltNameReachesTheRightContact() {
        val engine = VoiceInteractionEngine()
        // With requireConfirmation set and immediate help off, a call request is expected to wait
        // for a confirmation instead of being placed at once.
        val context = VoiceInteractionEngine.Context(listOf(marie, paul), null, null, requireConfirmation = true, immediateHelpWithoutConfirmation = false)

        // "Mairie" differs from "Marie" by one letter; the engine must still settle on the first
        // favourite and not on Paul.
        val transition = engine.handle(parser.parse("appelle Mairie"), ConversationState.Idle, context)

        assertEquals(ConversationState.AwaitingConfirmation(PendingAction.PlaceCall(marie)), transition.newState)
        // Confirming from AwaitingConfirmation returns to Idle, and the state reaches the engine
        // only through this argument.
        val confirmed = engine.handle(parser.parse("oui"), transition.newState, context)
        assertEquals(ConversationState.Idle, confirmed.newState)
    }
}
