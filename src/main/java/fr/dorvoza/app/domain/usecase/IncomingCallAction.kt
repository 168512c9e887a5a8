package fr.dorvoza.app.domain.usecase

/**
 * Reaction de l'application a une commande vocale pendant qu'un appel entrant est affiche.
 */
enum class IncomingCallAction { ANSWER, REJECT, NONE }
