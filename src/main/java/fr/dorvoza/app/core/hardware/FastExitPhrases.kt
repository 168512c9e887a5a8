package fr.dorvoza.app.core.hardware

/**
 * Phrases exactes lues à voix haute pour le feedback de sortie rapide,
 * regroupées en constantes.
 */
object FastExitPhrases {

    /**
     * Spoken aloud; the apostrophes and final period affect how the speech engine reads it.
     */
    const val EXIT_ANNOUNCEMENT = "Sortie d'Allô Papa."

    const val CANCELLED = "Action annulée."
}
