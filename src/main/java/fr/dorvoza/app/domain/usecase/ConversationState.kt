package fr.dorvoza.app.domain.usecase

import fr.dorvoza.app.domain.model.FavoriteContact

/** Les differents etats de la boucle conversationnelle. */
sealed class ConversationState {
    /** Aucun echange en cours. */
    data object Idle : ConversationState()

    /** Plusieurs favoris correspondent : on demande de preciser. */
    data class AwaitingDisambiguation(val candidates: List<FavoriteContact>) : ConversationState()

    /** On attend le choix du canal pour joindre ce contact. */
    data class AwaitingChannelSelection(val contact: FavoriteContact) : ConversationState()

    /** On attend une confirmation avant d'executer l'action. */
    data class AwaitingConfirmation(val action: PendingAction) : ConversationState()
}
