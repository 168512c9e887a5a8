package fr.dorvoza.app.core.profile

/**
 * Préférences de formulation des réponses.
 */
enum class PhrasingPreference {
    /** Formulation standard. */
    STANDARD,
    /** Formulation plus lente. */
    SLOWER,
    /** Formulation plus formelle. */
    MORE_FORMAL,
}
