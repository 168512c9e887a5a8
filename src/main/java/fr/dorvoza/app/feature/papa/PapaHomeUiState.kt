/*
 * Holds the home screen's state as an immutable value. The defaults give an idle screen, not
 * listening, with a French ready prompt. The battery level stays null until a reading is supplied.
 */
package fr.dorvoza.app.feature.papa

import fr.dorvoza.app.domain.usecase.ConversationState

data class PapaHomeUiState(
    val userFirstName: String = "",
    val statusMessage: String = "Allô Papa est prêt. Touchez une fois l'écran et parlez.",
    val lastAnnouncement: String = "",
    val isListening: Boolean = false,
    val conversationState: ConversationState = ConversationState.Idle,
    val batteryLevelPercent: Int? = null
)
