package fr.dorvoza.app.core.gestures

/**
 * Fenêtre d'attente de tap multiple : aucun tap en attente, ou comptage en cours depuis
 * `windowStartMs`.
 */
sealed class PendingTapState {
    data object None : PendingTapState()
    /**
     * count is the number of taps seen so far, and windowStartMs is when the window opened.
     */
    data class Counting(val count: Int, val windowStartMs: Long) : PendingTapState()
}
