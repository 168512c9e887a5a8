package fr.dorvoza.app.core.telecom

/**
 * Orchestration pure de l'obtention du rôle Téléphone.
 *
 * Le flux :
 *   1. Si [isRoleHeld] → [Decision.AlreadyGranted] (rien à faire).
 *   2. Si le rôle est indisponible ou l'éligibilité échoue →
 *      [Decision.Ineligible].
 *   3. Si une demande a déjà eu lieu et qu'aucun nouvel essai explicite
 *      n'est demandé → [Decision.AwaitingManualRetry].
 *   4. Sinon → [Decision.ShouldRequest] : l'UI doit lancer la demande
 *      système du rôle.
 *   5. Au retour : si `isRoleHeld == true` → [RequestOutcome.Granted],
 *      sinon [RequestOutcome.Denied].
 *
 * Aucune dépendance Android.
 */
object DialerRoleOnboardingController {

    /**
     * Objects and a data class keep comparisons by value, so callers can match with when and test
     * with equals.
     */
    sealed class Decision {
        object AwaitingManualRetry : Decision()
        object AlreadyGranted : Decision()
        object ShouldRequest : Decision()
        data class Ineligible(val reason: String) : Decision()
    }

    sealed class RequestOutcome {
        object Granted : RequestOutcome()
        object Denied : RequestOutcome()
    }

    /**
     * Décide l'état suivant après une interaction utilisateur.
     *
     * @param isRoleAvailable l'appareil supporte-t-il le rôle Téléphone ?
     * @param isRoleHeld vrai si DorvoZa tient déjà le rôle.
     * @param eligibility résultat de l'évaluation d'éligibilité.
     * @param hasAttemptedBefore vrai si l'utilisateur a déjà vu
     *        l'invitation au moins une fois.
     * @param manualRetryRequested vrai si l'appel courant est un
     *        re-déclenchement explicite.
     */
    fun decide(
        isRoleAvailable: Boolean,
        isRoleHeld: Boolean,
        eligibility: DialerEligibilityResult,
        hasAttemptedBefore: Boolean,
        manualRetryRequested: Boolean,
    ): Decision = when {
        // Order matters: a held role wins even when eligibility fails, so a device already
        // configured is never reported as ineligible.
        isRoleHeld -> Decision.AlreadyGranted
        // The reason comes from eligibility even when only the role is unavailable, so it may not
        // describe the actual cause.
        !isRoleAvailable || !eligibility.eligible ->
            Decision.Ineligible(eligibility.reason)
        // Only a previous attempt blocks a new request; an explicit retry always reaches
        // ShouldRequest when eligible and available.
        hasAttemptedBefore && !manualRetryRequested ->
            Decision.AwaitingManualRetry
        else -> Decision.ShouldRequest
    }

    /**
     * Hors décide() : appelé par l'UI après retour du consentement
     * système. Compare l'état du rôle après l'interaction.
     */
    fun onRequestResult(isRoleHeldAfterResult: Boolean): RequestOutcome =
        if (isRoleHeldAfterResult) RequestOutcome.Granted else RequestOutcome.Denied
}
