package fr.dorvoza.app.core.language

/**
 * Décisions possibles selon la confiance associée à une intention.
 */
enum class ConfidenceDecision {
    /** La demande peut être exécutée sans confirmation supplémentaire. */
    PROCEED,

    /** La demande peut être exécutée mais doit d'abord être confirmée. */
    CONFIRM,

    /** Une reformulation ou une clarification explicite est nécessaire. */
    CLARIFY
}
