package fr.dorvoza.app.ui.gestures

/**
 * Résultat d'un appui long candidat.
 */
sealed class HoldCandidateResult {
    /** Geste annulé. */
    data object Cancelled : HoldCandidateResult()

    /** Appui relâché avant la fin du délai. */
    data object ReleasedEarly : HoldCandidateResult()

    /** Délai écoulé alors que l'appui est toujours maintenu. */
    data object TimeoutStillDown : HoldCandidateResult()
}
