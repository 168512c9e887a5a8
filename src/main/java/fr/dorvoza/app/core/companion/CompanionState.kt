package fr.dorvoza.app.core.companion

import fr.dorvoza.app.core.memory.HabitProposal
import fr.dorvoza.app.domain.model.FavoriteContact

/** État de dialogue du compagnon (machine à états pure, JVM). */
sealed class CompanionState {

    /**
     * Resting state between requests.
     */
    data object Idle : CompanionState()
    /**
     * Holds the action to run once the user says yes; a cancel leaves it unexecuted.
     */
    data class AwaitingConfirmation(val action: CompanionPendingAction) : CompanionState()

    /** Le canal (téléphone ou WhatsApp) doit être choisi pour ce contact. */
    data class AwaitingChannel(val contact: FavoriteContact) : CompanionState()

    /**
     * La référence prononcée doit être précisée parmi les prénoms candidats
     * avant de poursuivre.
     */
    data class AwaitingClarification(
        val originalReference: String,
        val candidateNames: List<String>,
    ) : CompanionState()

    /** Proposition d'apprentissage d'une habitude en attente de réponse. */
    data class LearningProposal(val proposal: HabitProposal) : CompanionState()

    /**
     * Distinct from Idle so a cancellation can be told apart from a simple rest.
     */
    data object Cancelled : CompanionState()
}
