package fr.dorvoza.app.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.dorvoza.app.core.gestures.FullScreenGestureEngine
import fr.dorvoza.app.core.gestures.GestureConfiguration
import fr.dorvoza.app.domain.model.CaregiverSettings

/**
 * Applique les paramètres de gestes (fenêtre du multi-tap, seuil d'appui long,
 * durée de maintien, tolérance de déplacement) lus dans les `CaregiverSettings`
 * à l'[engine] et aux états de maintien.
 *
 * Tant que les réglages ne sont pas encore chargés, rien n'est modifié.
 */
internal suspend fun applyGestureSettings(
    settingsState: State<CaregiverSettings?>,
    engine: FullScreenGestureEngine,
    holdDelayState: MutableState<Long>,
    movementToleranceState: MutableState<Float>,
) {
    val settings = settingsState.value
    // A null value means settings are not yet loaded; the engine and hold states then keep their
    // current values.
    if (settings != null) {
        // The engine only receives the multi-tap window and the long-press threshold; hold delay
        // and movement tolerance go to the separate states below.
        engine.updateConfiguration(
            GestureConfiguration(
                settings.gestureMultiTapWindowMs,
                settings.gestureLongPressThresholdMs,
            ),
        )
        holdDelayState.value = settings.holdRecognitionDelayMs
        movementToleranceState.value = settings.holdMovementTolerancePx
    }
}
