package fr.dorvoza.app.feature.gesturetraining

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.gestures.GestureTrainingScript
import fr.dorvoza.app.core.gestures.ResolvedGesture
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.core.vibration.VibrationController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the gesture training section.
 *
 * Drives [GestureTrainingScript]: recognized gestures are forwarded here by the screen via
 * [onGestureDetected], each expected step is validated, and once the last step is done the
 * flow is marked as completed.
 */
class GestureTrainingViewModel(
    private val voiceFeedbackManager: VoiceFeedbackManager,
    private val vibrationController: VibrationController,
) : ViewModel() {

    private val _stepIndex = MutableStateFlow(0)
    val stepIndex: StateFlow<Int> = _stepIndex

    private val _completed = MutableStateFlow(false)
    val completed: StateFlow<Boolean> = _completed

    /**
     * Restarting resets both flows; an advance still pending from an earlier run can still fire
     * after this.
     */
    fun start() {
        _stepIndex.value = 0
        _completed.value = false
        announceCurrentStep()
    }

    /**
     * Returns an empty string when the index has no step.
     */
    fun currentInstruction(): String =
        GestureTrainingScript.stepAt(_stepIndex.value)?.instruction.orEmpty()

    private fun announceCurrentStep() {
        // An index past the script's end announces nothing instead of failing.
        val step = GestureTrainingScript.stepAt(_stepIndex.value) ?: return
        // Interrupts whatever is still being spoken so the instruction is heard right away.
        voiceFeedbackManager.speak(step.instruction, interruptCurrent = true)
    }

    /**
     * Called when a recognized hand gesture is emitted.
     *
     * - If the current step expects this gesture, provides vibration + voice confirmation
     *   and advances to the next step.
     * - Otherwise, ignores the event silently.
     */
    fun onGestureDetected(gesture: ResolvedGesture) {
        val step = GestureTrainingScript.stepAt(_stepIndex.value) ?: return
        // A step with no expected gesture never matches here, so informational steps only move on
        // through acknowledgeInformationalStep.
        if (step.expectedGesture != null && gesture == step.expectedGesture) {
            vibrationController.vibrate(VibrationController.Pattern.COMMAND_UNDERSTOOD)
            voiceFeedbackManager.speak(step.confirmationMessage, interruptCurrent = true)
            advance()
        }
    }

    /**
     * Acknowledges an informational step (no gesture expected) and advances.
     */
    fun acknowledgeInformationalStep() {
        val step = GestureTrainingScript.stepAt(_stepIndex.value) ?: return
        if (step.expectedGesture == null) {
            voiceFeedbackManager.speak(step.confirmationMessage, interruptCurrent = true)
            advance()
        }
    }

    private fun advance() {
        val from = _stepIndex.value
        viewModelScope.launch {
            // Two confirmations landing within the 2.2 s window advance from the same step once:
            // the later one finds the index already moved and stops.
            delay(STEP_TRANSITION_DELAY_MS)
            if (_stepIndex.value != from) return@launch
            // On the last step the index stays put and only completed flips, so stepIndex never
            // points past the script.
            if (GestureTrainingScript.isLastStep(_stepIndex.value)) {
                _completed.value = true
            } else {
                _stepIndex.value = _stepIndex.value + 1
                announceCurrentStep()
            }
        }
    }

    companion object {
        private const val STEP_TRANSITION_DELAY_MS = 2_200L
    }
}
