package fr.dorvoza.app.core.hardware

object ExitGestureModeSelector {

    /**
     * Regle de repli volontaire :
     * si un raccourci d'accessibilite prend deja Volume+ / Volume-,
     * l'app passe en mode "Volume+ seul" pour ne pas capturer ces touches.
     */
    fun select(signals: ExitGestureConflictSignals): ExitGestureModeDecision {
        // TalkBack alone never triggers the fallback; it only adds a note to the reason text.
        if (signals.volumeShortcutAssignedToAService) {
            val talkBackInfo = if (signals.talkBackEnabled) {
                " (TalkBack actif)"
            } else {
                ""
            }
            return ExitGestureModeDecision(
                mode = ExitGestureMode.SINGLE_VOLUME_KEY_FALLBACK,
                reason = "Le raccourci Volume+ / Volume- est déjà assigné à un service d'accessibilité$talkBackInfo : repli sur Volume+ seul pour ne pas l'écraser.",
            )
        }

        return ExitGestureModeDecision(
            mode = ExitGestureMode.DUAL_VOLUME_KEYS,
            reason = "Aucun raccourci d'accessibilité détecté sur les touches Volume : geste principal actif.",
        )
    }
}
