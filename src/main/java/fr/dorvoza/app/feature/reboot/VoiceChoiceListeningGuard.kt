package fr.dorvoza.app.feature.reboot

/**
 * Garde d'écoute vocale pour le choix vocal.
 *
 * Empêche l'ouverture prématurée du micro (<2000 ms), un seul retry silencieux
 * sur erreur récupérable, et ignore les callbacks STT tardifs après annulation.
 */
object VoiceChoiceListeningGuard {
    /** Fenêtre minimale avant d'accepter un No Match comme « pas de parole ». */
    const val MIN_LISTEN_WINDOW_MS: Long = 2000L

    /** Un seul retrigger automatique sur No Match / erreurs récupérables non fatales. */
    const val MAX_SILENT_RETRIES: Int = 1

    /**
     * Après le 1er et le 2e échec de capture : nouvelle invite. Après le 3e : abandon.
     * Total max = 2 prompts utilisateur avant fin de désambiguïsation.
     */
    const val MAX_NO_CAPTURE_ATTEMPTS: Int = 3

    sealed class RetryDecision {
        data object RetryOnce : RetryDecision()
        data object GiveUp : RetryDecision()
    }

    sealed class NoCaptureDecision {
        data class Retry(val attemptNumber: Int) : NoCaptureDecision()
        data object GiveUp : NoCaptureDecision()
    }

    /** Ouvrir le micro après TTS ? Interdit si une écoute est déjà active. */
    fun shouldArmListening(
        ttsDone: Boolean,
        alreadyListening: Boolean,
    ): Boolean = ttsDone && !alreadyListening

    /**
     * Résultat STT tardif ou back appliqué ? Seulement si le token correspond
     * à l'écoute courante.
     */
    fun isCurrent(scheduledToken: Long, currentToken: Long): Boolean =
        scheduledToken == currentToken

    /**
     * Erreur récupérable → un seul retrigger silencieux, puis abandon.
     */
    fun onRecoverableError(retriesAlreadyUsed: Int): RetryDecision =
        if (retriesAlreadyUsed < MAX_SILENT_RETRIES) {
            // With MAX_SILENT_RETRIES at 1, only retriesAlreadyUsed 0 retries; 1 or more gives up.
            RetryDecision.RetryOnce
        } else {
            RetryDecision.GiveUp
        }

    /**
     * No Match très tôt après ouverture du micro (<[MIN_LISTEN_WINDOW_MS])
     * = ouverture prématurée, pas une vraie capture utilisateur.
     */
    fun isPrematureNoMatch(
        elapsedSinceListeningStartedMs: Long,
        speechDetected: Boolean,
    ): Boolean =
        !speechDetected &&
            elapsedSinceListeningStartedMs < MIN_LISTEN_WINDOW_MS

    /**
     * Aucune transcription après une écoute légitime.
     * [attemptsAlreadyUsed] = nombre d'invites déjà consommées (0 au premier No Capture).
     */
    fun onNoCapture(attemptsAlreadyUsed: Int): NoCaptureDecision {
        // Attempts 0 and 1 give Retry(1) and Retry(2), matching noCaptureRetry's first and last
        // prompts; 2 or more gives up.
        val next = attemptsAlreadyUsed + 1
        return if (next < MAX_NO_CAPTURE_ATTEMPTS) {
            NoCaptureDecision.Retry(attemptNumber = next)
        } else {
            NoCaptureDecision.GiveUp
        }
    }
}
