/*
 * Lists, as a sealed hierarchy, the actions the companion can request: speech output and its rate
 * or volume, stored preferences and habit choices, calls and messaging, clearing memory, or
 * handing a command to the legacy engine. Because the class is sealed, a when over these values
 * can be checked as exhaustive.
 */
package fr.dorvoza.app.core.companion

import fr.dorvoza.app.core.memory.HabitProposal
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.voicecommands.VoiceCommand

sealed class CompanionEffect {
    data class Speak(val message: String) : CompanionEffect()
    data object StopSpeaking : CompanionEffect()
    data class AdjustSpeechRate(val slower: Boolean) : CompanionEffect()
    data class AdjustVolume(val louder: Boolean) : CompanionEffect()
    /**
     * Kept apart from AdjustSpeechRate, so changing the live rate and storing it as a preference
     * can be emitted separately.
     */
    data class PersistSpeechRatePreference(val slower: Boolean) : CompanionEffect()
    data object IncrementSlowerSpeechRequestCount : CompanionEffect()
    data class SaveHabitDecision(
        val proposal: HabitProposal,
        val alwaysAsk: Boolean,
        val accepted: Boolean
    ) : CompanionEffect()
    data class RememberContact(
        val contactId: String,
        val contactName: String
    ) : CompanionEffect()
    data class PlaceCall(val contact: FavoriteContact) : CompanionEffect()
    data class RedialCall(
        val phoneNumber: String,
        val displayName: String?
    ) : CompanionEffect()
    data class OpenWhatsApp(val contact: FavoriteContact) : CompanionEffect()
    data object ClearConversationMemory : CompanionEffect()
    data class DelegateToLegacyEngine(val command: VoiceCommand) : CompanionEffect()
}
