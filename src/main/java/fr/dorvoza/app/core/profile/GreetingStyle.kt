package fr.dorvoza.app.core.profile

/**
 * Style de salutation souhaité par l'utilisateur.
 */
enum class GreetingStyle {
    /** Salutation courte. */
    BRIEF,
    /** Salutation complète. */
    COMPLETE,
}
