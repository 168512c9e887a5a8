/*
 * Immutable UI snapshot holding status text, a listening flag, the current favorite contact with
 * its index and total, and conversation state; the defaults describe an idle, empty state.
 */
package fr.dorvoza.app.feature.contactsvoice

import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.usecase.ConversationState

data class VoiceContactsUiState(
    val statusMessage: String = "",
    val isListening: Boolean = false,
    val currentContact: FavoriteContact? = null,
    val currentIndex: Int = 0,
    val totalContacts: Int = 0,
    val conversationState: ConversationState = ConversationState.Idle,
)
