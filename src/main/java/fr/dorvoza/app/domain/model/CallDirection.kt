package fr.dorvoza.app.domain.model

/** Sens de l'appel (entrant ou sortant). */
enum class CallDirection {
    /**
     * CallUiState holds this as nullable, null while the direction is unknown.
     */
    INCOMING,
    OUTGOING
}
