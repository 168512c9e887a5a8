package fr.dorvoza.app.core.touch

/**
 * Décision produite par le détecteur.
 *
 * - [ShortPress] : le doigt est parti avant le seuil de maintien (tap court),
 *   ou la session a été annulée avant tout maintien confirmé.
 * - [HoldStarted] : un maintien a été confirmé.
 * - [HoldContinued] : maintien continu confirmé à chaque move.
 * - [HoldReleased] : fin du maintien avec sa durée réelle.
 * - [HoldCancelled] : session annulée après maintien confirmé.
 */
sealed class HoldGestureDecision {
    /**
     * Also emitted on cancel before a confirmed hold, with durationMs always 0 in that case.
     */
    data class ShortPress(val durationMs: Long, val timestampMs: Long) :
        HoldGestureDecision()

    data class HoldStarted(val timestampMs: Long) : HoldGestureDecision()
    data class HoldContinued(val timestampMs: Long) : HoldGestureDecision()
    /**
     * durationMs runs from FingerDown to FingerUp, clamped to at least 0 if timestamps go
     * backwards.
     */
    data class HoldReleased(val durationMs: Long, val timestampMs: Long) :
        HoldGestureDecision()

    data class HoldCancelled(val timestampMs: Long) : HoldGestureDecision()
}
