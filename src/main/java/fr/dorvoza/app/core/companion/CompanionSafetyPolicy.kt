package fr.dorvoza.app.core.companion

import fr.dorvoza.app.core.language.ConfidenceDecision
import fr.dorvoza.app.core.language.IntentConfidenceEvaluator
import fr.dorvoza.app.domain.model.FavoriteContact

/**
 * Décisions de sécurité centralisées du compagnon.
 * Pures et sans dépendance Android.
 */
class CompanionSafetyPolicy(
    private val confidenceEvaluator: IntentConfidenceEvaluator = IntentConfidenceEvaluator(),
) {

    /**
     * Thresholds live in the evaluator; this only forwards the confidence.
     */
    fun confidenceDecision(confidence: Double): ConfidenceDecision =
        confidenceEvaluator.evaluate(confidence)

    /**
     * La confirmation n'est requise que si l'aidant l'exige, que le contact ne
     * l'a pas désactivée et qu'il ne s'agit pas du rappel immédiat de l'appelant récent.
     */
    fun requiresConfirmation(
        contact: FavoriteContact,
        caregiverRequiresConfirmation: Boolean,
        isImmediateRedialOfRecentCaller: Boolean,
    ): Boolean =
        when {
            // The caregiver setting is checked first, so when it is off neither the contact flag
            // nor the redial matters.
            !caregiverRequiresConfirmation -> false
            // A contact can opt out only when the caregiver requires confirmation.
            contact.skipConfirmation -> false
            else -> !isImmediateRedialOfRecentCaller
        }

    /**
     * Only PROCEED counts; CLARIFY and any other decision return false here.
     */
    fun canProceedWithoutClarification(confidence: Double): Boolean =
        confidenceDecision(confidence) == ConfidenceDecision.PROCEED

    /**
     * False for PROCEED, so this is not the inverse of canProceedWithoutClarification.
     */
    fun needsClarification(confidence: Double): Boolean =
        confidenceDecision(confidence) == ConfidenceDecision.CLARIFY

    /** L'action ne doit jamais être exécutée en dessous de ce seuil. */
    companion object {
        /**
         * Hard lower bound separate from the evaluator's thresholds.
         */
        const val MIN_CONFIDENCE_TO_EVER_ACT = 0.70
    }
}
