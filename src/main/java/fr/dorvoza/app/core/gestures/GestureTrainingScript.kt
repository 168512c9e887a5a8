/*
 * Holds a fixed, ordered list of seven training steps and two index helpers for walking it. A
 * caller can fetch the step for a position with stepAt and use isLastStep to know when the script
 * ends. Each step pairs an instruction with a confirmation message. Only the last step has a null
 * expected gesture, so no gesture match can advance it. Up and down swipes are never practised,
 * though GestureSafetyPolicy audits them.
 */
package fr.dorvoza.app.core.gestures

/**
 * Script fixe de la session d'entraînement aux gestes, dans l'ordre : tap simple → double →
 * triple → glissement droite → glissement gauche → appui long → explication du bouton Volume.
 * Chaque étape attend un geste "attendu" ; l'étape d'explication du bouton Volume n'attend
 * aucun geste.
 */
object GestureTrainingScript {

    /**
     * Order matters: stepAt and isLastStep count positions 0 to 6 in this list, so inserting or
     * moving a step shifts every later index. Ids are plain strings, and nothing here checks that
     * they are unique.
     */
    val steps: List<GestureTrainingStep> = listOf(
        GestureTrainingStep(
            id = "intro_tap",
            instruction = "Je vais vous apprendre à utiliser le téléphone. Touchez une fois " +
                "l'écran, n'importe où.",
            expectedGesture = ResolvedGesture.Tap(1),
            confirmationMessage = "Très bien, c'est un toucher simple. Il démarre ou arrête " +
                "l'écoute.",
        ),
        GestureTrainingStep(
            id = "double_tap",
            instruction = "Maintenant, touchez deux fois rapidement l'écran.",
            expectedGesture = ResolvedGesture.Tap(2),
            confirmationMessage = "Parfait, c'est un double toucher. Il annonce les commandes " +
                "principales.",
        ),
        GestureTrainingStep(
            id = "triple_tap",
            instruction = "Maintenant, touchez trois fois rapidement l'écran.",
            expectedGesture = ResolvedGesture.Tap(3),
            confirmationMessage = "Très bien, c'est un triple toucher. Il ouvre vos contacts.",
        ),
        GestureTrainingStep(
            id = "swipe_right",
            instruction = "Glissez maintenant votre doigt de gauche à droite sur l'écran.",
            expectedGesture = ResolvedGesture.Swipe(SwipeDirection.RIGHT),
            confirmationMessage = "Bien joué. Ce glissement passe au contact suivant.",
        ),
        GestureTrainingStep(
            id = "swipe_left",
            instruction = "Glissez maintenant votre doigt de droite à gauche.",
            expectedGesture = ResolvedGesture.Swipe(SwipeDirection.LEFT),
            confirmationMessage = "Très bien. Ce glissement revient au contact précédent.",
        ),
        GestureTrainingStep(
            id = "long_press",
            instruction = "Pour finir, posez votre doigt sur l'écran et maintenez-le environ " +
                "deux secondes.",
            expectedGesture = ResolvedGesture.LongPress,
            confirmationMessage = "Parfait, c'est un appui long. Il peut appeler votre contact " +
                "d'aide, après confirmation.",
        ),
        GestureTrainingStep(
            id = "volume_explanation",
            instruction = "Dernière chose : si l'on maintient le bouton Volume plus pendant " +
                "longtemps, le téléphone propose de revenir à l'écran Android habituel. " +
                "C'est surtout utile à votre aidant.",
            expectedGesture = null,
            confirmationMessage = "L'entraînement est terminé. Vous connaissez maintenant tous " +
                "les gestes d'Allô Papa.",
        ),
    )

    /**
     * Returns null instead of throwing for any index outside 0..6, negatives included; for
     * example, stepAt(7) is null.
     */
    fun stepAt(index: Int): GestureTrainingStep? = steps.getOrNull(index)

    /**
     * Compares against lastIndex, which is 6 for seven steps, so index 6 and anything past it
     * count as last, while a negative index gives false.
     */
    fun isLastStep(index: Int): Boolean = index >= steps.lastIndex
}
