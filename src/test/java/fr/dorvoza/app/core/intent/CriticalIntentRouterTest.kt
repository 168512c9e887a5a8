/*
 * Checks how CriticalIntentRouter classifies spoken text, with flags telling it whether a call
 * confirmation or a channel choice is awaited.
 */
package fr.dorvoza.app.core.intent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CriticalIntentRouterTest {

    private val router = CriticalIntentRouter()

    @Test
    fun callConfirmationAndChannel() {
        val call = router.route("Appelle Marie")
        assertEquals(CriticalIntent.CALL_CONTACT, call.intent)
        // The contact reference comes back lowercased, without the verb.
        assertEquals("marie", call.contactReference)

        assertEquals(CriticalIntent.CONFIRM, router.route("oui", awaitingCallConfirmation = true).intent)
        // "oui" counts as CONFIRM only while a confirmation is awaited. Without the flag it is
        // UNKNOWN.
        assertEquals(CriticalIntent.UNKNOWN, router.route("oui").intent)
        assertEquals(CriticalIntent.CANCEL, router.route("annule", awaitingCallConfirmation = true).intent)

        assertEquals(CriticalIntent.CALL_CHANNEL_WHATSAPP, router.route("WhatsApp", awaitingChannelChoice = true).intent)
        assertEquals(CriticalIntent.CALL_CHANNEL_PHONE, router.route("par téléphone", awaitingChannelChoice = true).intent)
    }
}
