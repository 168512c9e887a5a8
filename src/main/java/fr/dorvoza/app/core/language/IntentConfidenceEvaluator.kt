/*
 * Maps a confidence score to PROCEED, CONFIRM or CLARIFY by testing the higher threshold first, so
 * a score meeting both thresholds always proceeds.
 */
package fr.dorvoza.app.core.language

/**
 * Classe la confiance d'une intention selon deux seuils.
 */
class IntentConfidenceEvaluator(
    private val proceedThreshold: Double = DEFAULT_PROCEED_THRESHOLD,
    private val confirmThreshold: Double = DEFAULT_CONFIRM_THRESHOLD
) {
    init {
        // Equal thresholds are accepted and simply make CONFIRM unreachable.
        require(confirmThreshold <= proceedThreshold) {
            "Le seuil de confirmation doit être ≤ au seuil de poursuite."
        }
    }

    fun evaluate(confidence: Double): ConfidenceDecision {
        return when {
            // With defaults, 0.8 fails 0.9 but meets 0.7, giving CONFIRM; NaN fails both
            // comparisons and falls to CLARIFY.
            confidence >= proceedThreshold -> ConfidenceDecision.PROCEED
            confidence >= confirmThreshold -> ConfidenceDecision.CONFIRM
            else -> ConfidenceDecision.CLARIFY
        }
    }

    companion object {
        const val DEFAULT_PROCEED_THRESHOLD = 0.9
        const val DEFAULT_CONFIRM_THRESHOLD = 0.7
    }
}
