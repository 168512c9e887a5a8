/*
 * Maps a spoken reply to YES, NO or UNKNOWN and gives the line to speak back. detect tries an
 * exact whole-phrase match first, then a single-word match. After that it accepts a side only when
 * some word belongs to it and no word belongs to the other.
 */
package fr.dorvoza.app.feature.reboot

/**
 * Routeur de phrases pour la confirmation OUI/NON.
 * Volontairement prudent — l'ambiguïté renvoie [ConfirmationIntent.UNKNOWN].
 */
object ConfirmationIntentRouter {

    const val CALLING_NOW_PHRASE: String = "J'appelle maintenant."

    const val CANCEL_PHRASE: String = "Demande annulée."

    private val yesWords = setOf(
        "", "ouais", "ouai", "", "okay", "daccord", "d accord", "confirme", "confirmer",
    )

    private val noWords = setOf(
        "", "", "annule", "annuler", "stop", "cancel",
    )

    fun detect(rawTranscript: String): ConfirmationIntent {
        val normalized = CallRequestIntentRouter.normalize(rawTranscript)
        if (normalized.isBlank()) return ConfirmationIntent.UNKNOWN
        // Correspondance exacte après normalisation.
        if (normalized in yesWords) return ConfirmationIntent.YES
        if (normalized in noWords) return ConfirmationIntent.NO
        val words = normalized.split(*charArrayOf()).filter { it.isNotEmpty() }
        // Un seul mot : correspondance directe.
        if (words.size == 1) {
            if (words[0] in yesWords) return ConfirmationIntent.YES
            if (words[0] in noWords) return ConfirmationIntent.NO
        }
        // Mixed answers stay UNKNOWN: the words "daccord" and "stop" hit both sets, so neither
        // this check nor the next one passes.
        if (words.any { it in yesWords } && words.none { it in noWords }) return ConfirmationIntent.YES
        if (words.any { it in noWords } && words.none { it in yesWords }) return ConfirmationIntent.NO
        return ConfirmationIntent.UNKNOWN
    }

    // Réponses vocales dites par Allo Papa.
    fun buildSpokenLine(intent: ConfirmationIntent): String = when (intent) {
        // Reuses the shared calling line from CallContactPhrases.
        ConfirmationIntent.YES -> CallContactPhrases.CALLING_NOW
        ConfirmationIntent.NO -> CANCEL_PHRASE
        // Any unclear reply gets a prompt that restates the two accepted answers.
        ConfirmationIntent.UNKNOWN ->
            "Veuillez dire OUI pour confirmer ou NON pour annuler."
    }
}
