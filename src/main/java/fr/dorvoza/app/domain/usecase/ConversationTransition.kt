package fr.dorvoza.app.domain.usecase

/** Resultat d'un pas de la machine a etats : le nouvel etat + les effets a executer. */
data class ConversationTransition(
    val newState: ConversationState,
    val effects: List<ConversationEffect>,
)
