/*
 * Checks the intent types NaturalLanguageCommandInterpreter gives to call requests, confirmations
 * and channel replies.
 */
package fr.dorvoza.app.core.language

import fr.dorvoza.app.core.companion.CompanionIntentType
import fr.dorvoza.app.domain.voicecommands.VoiceCommand
import org.junit.Assert.assertEquals
import org.junit.Test

class NaturalLanguageCommandInterpreterTest {

    private val interpreter = NaturalLanguageCommandInterpreter()

    @Test
    fun callConfirmationAndChannel() {
        assertEquals(CompanionIntentType.CallByReference("marie"), interpreter.interpret("Appelle Marie").type)
        // A call by pronoun keeps the pronoun itself rather than a contact name, even with the
        // "re-" of rappelle and the hyphen.
        assertEquals(CompanionIntentType.CallByPronoun("lui"), interpreter.interpret("rappelle-lui").type)
        assertEquals(CompanionIntentType.Legacy(VoiceCommand.Confirm), interpreter.interpret("oui").type)
        // Channel replies go through interpretChannelReply, which maps them to the legacy channel
        // commands.
        assertEquals(CompanionIntentType.Legacy(VoiceCommand.ChannelWhatsApp), interpreter.interpretChannelReply("par WhatsApp").type)
        assertEquals(CompanionIntentType.Legacy(VoiceCommand.ChannelPhone), interpreter.interpretChannelReply("le téléphone").type)
    }
}
