package fr.dorvoza.app.core.gestures

/**
 * Configuration des seuils de reconnaissance de gestes.
 *
 * Les valeurs par défaut sont volontairement larges, pensées pour une personne âgée.
 *
 * Les bornes de validation ci-dessous empêchent une configuration qui rendrait l'option
 * inutilisable.
 *
 * @param multiTapWindowMs Fenêtre, en ms, au-delà de laquelle une série de taps est
 *   interprétée. Recommandé : entre 600 et 900 ms pour un double tap.
 * @param longPressThresholdMs Durée, en ms, de maintien nécessaire pour qu'un appui
 *   soit considéré comme un appui long.
 * @param maxTapCount Nombre maximal de taps comptés dans une même séquence.
 * @param swipeMinDistancePx Distance minimale, en pixels, d'un déplacement pour qu'il
 *   soit reconnu comme un geste directionnel.
 * @param touchSlopPx Tolérance de tremblement, en pixels.
 */
data class GestureConfiguration(
    val multiTapWindowMs: Long = DEFAULT_MULTI_TAP_WINDOW_MS,
    val longPressThresholdMs: Long = DEFAULT_LONG_PRESS_THRESHOLD_MS,
    val maxTapCount: Int = DEFAULT_MAX_TAP_COUNT,
    val swipeMinDistancePx: Float = DEFAULT_SWIPE_MIN_DISTANCE_PX,
    val touchSlopPx: Float = DEFAULT_TOUCH_SLOP_PX
) {
    /**
     * Validation runs once at construction, so every instance in circulation is already within
     * bounds; an out-of-range value throws IllegalArgumentException immediately rather than
     * producing an unusable gesture layer.
     */
    init {
        // The range is inclusive at both ends: 400 and 1500 are accepted, 399 and 1501 are
        // rejected. The recommended 600–900 window is not enforced here.
        require(multiTapWindowMs in MIN_MULTI_TAP_WINDOW_MS..MAX_MULTI_TAP_WINDOW_MS) {
            "multiTapWindowMs doit rester entre $MIN_MULTI_TAP_WINDOW_MS et " +
                "$MAX_MULTI_TAP_WINDOW_MS ms pour rester utilisable par une personne âgée " +
                "(valeur fournie : $multiTapWindowMs)"
        }
        // Inclusive bounds: 800 and 3000 pass. The multi-tap window is not checked against this
        // threshold, so for example 1500 ms for both is accepted.
        require(longPressThresholdMs in MIN_LONG_PRESS_MS..MAX_LONG_PRESS_MS) {
            "longPressThresholdMs doit rester entre $MIN_LONG_PRESS_MS et " +
                "$MAX_LONG_PRESS_MS ms"
        }
        // The floor of 2 guarantees that at least a double tap can be counted; the default of 3 is
        // what reaches the triple-tap mappings, and a value of 2 makes them unreachable.
        require(maxTapCount in MIN_TAP_COUNT..MAX_TAP_COUNT) {
            "maxTapCount doit rester entre $MIN_TAP_COUNT et $MAX_TAP_COUNT"
        }
    }

    /**
     * The swipe distance and the tremor tolerance have no bounds, so zero, negative or NaN values
     * pass validation.
     */
    companion object {
        /** Plancher de la fenêtre multi-tap, en ms. */
        const val MIN_MULTI_TAP_WINDOW_MS: Long = 400L

        /** Plafond de la fenêtre multi-tap, en ms. */
        const val MAX_MULTI_TAP_WINDOW_MS: Long = 1_500L

        /** Plancher de la durée d'appui long, en ms. */
        const val MIN_LONG_PRESS_MS: Long = 800L

        /** Plafond de la durée d'appui long, en ms. */
        const val MAX_LONG_PRESS_MS: Long = 3_000L

        /** Nombre minimal de taps par séquence. */
        const val MIN_TAP_COUNT: Int = 2

        /** Nombre maximal de taps par séquence. */
        const val MAX_TAP_COUNT: Int = 5

        /**
         * Fenêtre recommandée pour le double tap, en ms. Ce n'est pas une contrainte
         * dure : la validation accepte la plage plus large définie par
         * [MIN_MULTI_TAP_WINDOW_MS] / [MAX_MULTI_TAP_WINDOW_MS].
         */
        val RECOMMENDED_DOUBLE_TAP_WINDOW_RANGE_MS: LongRange = 600L..900L

        /** Fenêtre multi-tap par défaut, en ms (milieu de la plage recommandée). */
        private const val DEFAULT_MULTI_TAP_WINDOW_MS: Long = 750L

        /** Seuil d'appui long par défaut, en ms. */
        private const val DEFAULT_LONG_PRESS_THRESHOLD_MS: Long = 1_500L

        /** Nombre maximal de taps par défaut. */
        private const val DEFAULT_MAX_TAP_COUNT: Int = 3

        /** Distance minimale par défaut pour un swipe, en pixels. */
        private const val DEFAULT_SWIPE_MIN_DISTANCE_PX: Float = 96f

        /** Tolérance de tremblement par défaut, en pixels. */
        private const val DEFAULT_TOUCH_SLOP_PX: Float = 32f
    }
}
