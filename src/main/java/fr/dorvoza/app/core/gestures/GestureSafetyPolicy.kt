package fr.dorvoza.app.core.gestures

/**
 * Politique de sécurité du mapping gestuel : vérifie qu'aucune commande destructive n'est
 * atteignable par un tap unique et qu'aucune commande n'est atteinte par plusieurs gestes
 * dans un même contexte (le contexte `TRAINING` est exclu des audits).
 */
object GestureSafetyPolicy {

    /** Commandes considérées comme destructives. */
    private val destructiveCommands: Set<GestureCommand> = setOf(
        GestureCommand.HangUp,
        GestureCommand.Reject,
        GestureCommand.CancelAction,
    )

    fun isDestructive(command: GestureCommand): Boolean = command in destructiveCommands

    /**
     * Vrai sauf si [resolvedCommand] est à la fois destructive et résolue par un tap unique
     * dans [context].
     */
    fun isSafeSingleTapMapping(context: GestureContext, resolvedCommand: GestureCommand): Boolean {
        // Only the command the single tap resolves to in this context is judged; any other command
        // passes, even a destructive one.
        val singleTapCommand = GestureContextResolver.resolve(context, ResolvedGesture.Tap(1))
        return if (singleTapCommand == resolvedCommand) {
            !isDestructive(resolvedCommand)
        } else {
            true
        }
    }

    /**
     * Vérifie, pour chaque contexte, qu'aucun tap unique ne résout une commande destructive.
     * Retourne la liste des contextes (et commandes) en violation ; liste vide = conforme.
     */
    fun auditSingleTapSafety(): List<String> {
        val violations = mutableListOf<String>()
        // Violations are listed in GestureContext declaration order, so the same mapping always
        // gives the same list.
        for (context in GestureContext.entries) {
            // TRAINING is skipped because its gestures drive the training script, not real
            // commands.
            if (context == GestureContext.TRAINING) {
                continue
            }
            val singleTapCommand = GestureContextResolver.resolve(context, ResolvedGesture.Tap(1))
            if (isDestructive(singleTapCommand)) {
                violations += "$context : tap simple -> $singleTapCommand (destructeur)"
            }
        }
        return violations
    }

    /**
     * Vérifie, pour chaque contexte, qu'aucun geste n'est dupliqué : deux gestes distincts ne
     * résolvent jamais vers la même commande dans le même contexte. Retourne la liste des
     * doublons ; liste vide = conforme.
     */
    fun auditNoDuplicateGestureInContext(): List<String> {
        val violations = mutableListOf<String>()
        // Only these eight gestures are audited; a Tap(4) or any other gesture added to the
        // resolver is never checked for duplicates.
        val allGestures = listOf(
            ResolvedGesture.Tap(1),
            ResolvedGesture.Tap(2),
            ResolvedGesture.Tap(3),
            ResolvedGesture.LongPress,
            ResolvedGesture.Swipe(SwipeDirection.LEFT),
            ResolvedGesture.Swipe(SwipeDirection.RIGHT),
            ResolvedGesture.Swipe(SwipeDirection.UP),
            ResolvedGesture.Swipe(SwipeDirection.DOWN),
        )
        for (context in GestureContext.entries) {
            if (context == GestureContext.TRAINING) {
                continue
            }
            val resolved = allGestures.map { it to GestureContextResolver.resolve(context, it) }
            // Unmapped is dropped so that several unused gestures are not reported as duplicates
            // of each other.
            val mapped = resolved.filter { it.second != GestureCommand.Unmapped }
            val grouped = mapped.groupBy { it.second }
            for ((command, occurrences) in grouped) {
                // A command reached by exactly one gesture is compliant; with two or more, every
                // gesture reaching it is listed in the message.
                if (occurrences.size > 1) {
                    val gestures = occurrences.map { it.first }
                    violations += "$context : $command atteignable par $gestures"
                }
            }
        }
        return violations
    }
}
