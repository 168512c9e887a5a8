package fr.dorvoza.app.domain.usecase

import fr.dorvoza.app.domain.model.CallLogEntry
import fr.dorvoza.app.domain.model.FavoriteContact

/**
 * Action a executer en reponse a une transition. Les messages parles sont des effets
 * comme les autres.
 */
sealed class ConversationEffect {
    /**
     * Spoken replies are effects like calls, so a transition only returns values and whoever runs
     * the effects does the speaking.
     */
    data class Speak(val message: String) : ConversationEffect()
    data class PlaceCall(val contact: FavoriteContact) : ConversationEffect()
    data class RedialCall(val entry: CallLogEntry) : ConversationEffect()
    data class OpenWhatsApp(val contact: FavoriteContact) : ConversationEffect()
}
