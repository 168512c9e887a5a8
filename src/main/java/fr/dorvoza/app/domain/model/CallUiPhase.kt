package fr.dorvoza.app.domain.model

/** Phase de l'appel. */
enum class CallUiPhase {
    /** Aucun appel en cours. */
    NONE,

    /** Le téléphone sonne. */
    RINGING,

    /** Composition en cours, avant décrochage. */
    DIALING,

    /** Appel établi, conversation possible. */
    ACTIVE,

    /** Communication terminée. */
    DISCONNECTED
}
