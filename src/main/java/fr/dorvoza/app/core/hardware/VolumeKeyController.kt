package fr.dorvoza.app.core.hardware

import android.view.KeyEvent
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.core.vibration.VibrationController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Câble la machine à états d'appui long avec les retours utilisateur (vibration + voix)
 * et le timer de maintien.
 *
 * Flux typique :
 * 1. L'Activity hôte appelle [onVolumeUpKeyDown] à chaque appui sur la touche volume +.
 * 2. Dès un nouvel appui (`event.repeatCount == 0`), un timer Kotlin s'exécute
 *    en arrière-plan et interroge la machine à états toutes les [TICK_INTERVAL_MS].
 * 3. Quand le seuil est atteint, un feedback fort (vibration + voix) est déclenché.
 * 4. Après le seuil de confirmation, le callback [onConfirmed] est invoqué.
 */
class VolumeKeyController(
    private val voiceFeedbackManager: VoiceFeedbackManager,
    private val vibrationController: VibrationController,
    private val stateMachine: VolumeLongPressStateMachine = VolumeLongPressStateMachine(),
    private val onConfirmed: () -> Unit,
) {

    /**
     * Held only while a ticker runs; null or cancelled means no polling is in progress.
     */
    private var tickerJob: Job? = null

    fun onVolumeUpKeyDown(event: KeyEvent, nowMs: Long, scope: CoroutineScope) {
        // Auto-repeat events arrive with repeatCount > 0; only the first event of a press may
        // start the ticker.
        val isFreshPress = event.repeatCount == 0
        if (isFreshPress) {
            // The ticker is started before the state machine sees the key, so thresholds are
            // polled even if the system sends no repeats.
            startTicker(scope)
        }
        val transition = stateMachine.onKeyDown(
            nowMs = nowMs,
            isFreshPress = isFreshPress,
        )
        handleEvent(transition)
    }

    fun onVolumeUpKeyUp(nowMs: Long) {
        // The ticker stops before the state machine resets to IDLE, so no later tick can act on
        // the old press.
        stopTicker()
        val transition = stateMachine.onKeyUp(nowMs)
        handleEvent(transition)
    }

    /** À appeler depuis `onPause()` de l'Activity hôte. */
    fun onHostPaused() {
        stopTicker()
        stateMachine.reset()
    }

    private fun startTicker(scope: CoroutineScope) {
        // A second fresh press while a ticker is still active reuses it instead of launching a
        // parallel loop.
        if (tickerJob?.isActive == true) return
        tickerJob = scope.launch {
            while (isActive) {
                // Delay comes first, so the first poll happens 200 ms after the press, not at
                // once.
                delay(TICK_INTERVAL_MS)
                // Uses the wall clock here, while key handlers receive nowMs from the caller; both
                // must share the same time base or held durations drift.
                val transition = stateMachine.onTick(System.currentTimeMillis())
                handleEvent(transition)
            }
        }
    }

    private fun stopTicker() {
        tickerJob?.cancel()
        tickerJob = null
    }

    private fun handleEvent(event: VolumeLongPressStateMachine.Event?) {
        when (event) {
            VolumeLongPressStateMachine.Event.FirstStageReached -> {
                vibrationController.vibrate(VibrationController.Pattern.VOLUME_FIRST_STAGE)
                voiceFeedbackManager.speak(MSG_FIRST_STAGE, interruptCurrent = true)
            }
            VolumeLongPressStateMachine.Event.Confirmed -> {
                vibrationController.vibrate(VibrationController.Pattern.VOLUME_CONFIRMED)
                voiceFeedbackManager.speak(MSG_CONFIRMED, interruptCurrent = true)
                onConfirmed()
            }
            VolumeLongPressStateMachine.Event.CancelledByRelease -> {
                voiceFeedbackManager.speak(MSG_CANCELLED, interruptCurrent = true)
            }
            // No transition happened, so no feedback is given.
            null -> Unit
        }
    }

    companion object {
        const val MSG_FIRST_STAGE =
            "Continuez à maintenir le bouton pour revenir au téléphone classique."
        const val MSG_CONFIRMED = "Android classique va s'ouvrir."
        const val MSG_CANCELLED = "Action annulée."

        private const val TICK_INTERVAL_MS = 200L
    }
}
