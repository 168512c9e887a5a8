package fr.dorvoza.app.feature.companionv4

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import fr.dorvoza.app.core.audio.CompanionAudioCoordinator
import fr.dorvoza.app.core.conversation.ConversationEffect
import fr.dorvoza.app.core.conversation.HoldToTalkConversationController
import fr.dorvoza.app.core.conversation.HoldToTalkConversationSession
import fr.dorvoza.app.core.conversation.PendingSensitiveAction
import fr.dorvoza.app.core.gestures.GestureCommand
import fr.dorvoza.app.core.gestures.GestureFeedback
import fr.dorvoza.app.core.speech.HoldAudioTrace
import fr.dorvoza.app.core.speech.HoldToTalkSpeechController
import fr.dorvoza.app.core.speech.VoiceAvailabilityState
import fr.dorvoza.app.core.system.DeviceStatusReader
import fr.dorvoza.app.core.telecom.CallController
import fr.dorvoza.app.core.touch.SessionTerminalGuard
import fr.dorvoza.app.core.vibration.VibrationController
import fr.dorvoza.app.domain.model.CallUiPhase
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

@HiltViewModel
class VoiceFirstCompanionViewModel @Inject constructor(
    private val callController: CallController,
    private val deviceStatusReader: DeviceStatusReader,
    private val vibrationController: VibrationController,
    private val audioCoordinator: CompanionAudioCoordinator,
    private val holdSpeechController: HoldToTalkSpeechController,
    private val conversationController: HoldToTalkConversationController,
) : ViewModel() {

    private val _uiState = MutableStateFlow(VoiceFirstUiState(callState = callController.state.value))
    private val _navigationEvent = MutableStateFlow<VoiceFirstNavigationEvent?>(null)

    private var session: HoldToTalkConversationSession = HoldToTalkConversationSession()
    private var finalizeJob: Job? = null
    private var prepareListenJob: Job? = null
    private val interpretationInFlight = AtomicBoolean(false)
    private val listenStartToken = AtomicBoolean(false)
    private var consecutiveVoiceFailures = 0
    private var reminderJob: Job? = null
    private var speechDetected: Boolean = false
    private val terminalGuard = SessionTerminalGuard()
    private var pendingActionSnapshot: PendingSensitiveAction? = null

    fun onGestureResolved(command: GestureCommand) {
        // Gestures are ignored while the finger holds for speech.
        if (session.isActiveHold) return
        // During a ringing or active call, gestures neither vibrate nor speak over the call.
        if (callController.state.value.phase == CallUiPhase.RINGING ||
            callController.state.value.phase == CallUiPhase.ACTIVE
        ) return
        vibrationController.vibrateForCue(GestureFeedback.hapticCueFor(command))
        when (command) {
            GestureCommand.ToggleListening -> speak("Maintenez votre doigt sur l'\u00e9cran. Apr\u00e8s la vibration, parlez. Rel\u00e2chez lorsque vous avez termin\u00e9.")
            GestureCommand.AnnounceMainCommands -> viewModelScope.launch { requestHelp() }
            GestureCommand.OpenVoiceContacts -> _navigationEvent.value = VoiceFirstNavigationEvent.OpenVoiceContacts
            GestureCommand.RequestHelpCall -> viewModelScope.launch { requestHelp() }
            // Falls back to the hold instruction when nothing has been announced yet or the last
            // text is blank.
            GestureCommand.RepeatLastAnnouncement ->
                speak(_uiState.value.lastAnnouncement.ifBlank { "Maintenez votre doigt sur l'\u00e9cran. Apr\u00e8s la vibration, parlez. Rel\u00e2chez lorsque vous avez termin\u00e9." })
            GestureCommand.AnnounceStatus -> {
                // Time is formatted in French as hours, a literal "h", then minutes, e.g. 14h05.
                val time = SimpleDateFormat("HH'h'mm", Locale.FRANCE).format(Date())
                speak(deviceStatusReader.buildStatusAnnouncement(time))
            }
            GestureCommand.NextContact -> browseHomeContact(next = true)
            GestureCommand.PreviousContact -> browseHomeContact(next = false)
            else -> Unit
        }
    }

    private fun startHoldSession(nowMs: Long) {
        // No listening session starts during a ringing or active call, so the recognizer never
        // competes with call audio.
        if (callController.state.value.phase == CallUiPhase.ACTIVE ||
            callController.state.value.phase == CallUiPhase.RINGING
        ) return
        finalizeJob?.cancel()
        prepareListenJob?.cancel()
        reminderJob?.cancel()
        // Any interpretation from the previous hold is dropped so its result cannot apply to the
        // new session.
        interpretationInFlight.set(false)
        // Set before the prepare job launches; release and cancel clear it to stop a pending
        // recognizer start.
        listenStartToken.set(true)
        speechDetected = false
        // A confirmation pending from an earlier hold does not carry into a new one.
        pendingActionSnapshot = null
        terminalGuard.reset()
        session = conversationController.onHoldStarted(nowMs, session).session
        HoldAudioTrace.log(session.sessionId, "HOLD_ACTIVE")
        holdSpeechController.suppressRecognitionBeeps()
        // Listening is shown at once, but the hold session stays inactive and voice stays Checking
        // until the recognizer has started.
        _uiState.value = _uiState.value.copy(
            isListening = true,
            isHoldSessionActive = false,
            conversationPhase = session.phase.name,
            instructionText = "Attendez la vibration",
            statusText = "Attendez la vibration",
            voiceAvailability = VoiceAvailabilityState.Checking,
        )
        prepareListenJob = viewModelScope.launch {
            HoldAudioTrace.log(session.sessionId, "TTS_STOP_REQUESTED")
            audioCoordinator.stopTtsFully()
            // Audio focus is given up here so the recognizer can take the audio path after TTS
            // stops.
            audioCoordinator.releaseFocus()
            // Let speech output stop fully before the recognizer starts.
            delay(700L)
            // Re-checked after the delay because the hold may have been released or cancelled
            // meanwhile; listenStartToken is cleared on release and cancel, so a stale prepare job
            // never starts the recognizer.
            if (!terminalGuard.isTerminal && listenStartToken.get() && session.fingerStillDown) {
                HoldAudioTrace.log(session.sessionId, "TTS_STOPPED")
                startSpeech()
            }
        }
    }

    private fun releaseHold() {
        // A hold already cancelled must not also be treated as released.
        if (terminalGuard.isCancelled()) return
        // Release and cancel race to claim the terminal state; only the first claim proceeds, so
        // effects and cleanup never run twice for one hold.
        if (!terminalGuard.tryClaim(SessionTerminalGuard.TerminalState.Released, "action_up")) return
        reminderJob?.cancel()
        prepareListenJob?.cancel()
        listenStartToken.set(false)
        HoldAudioTrace.log(session.sessionId, "ACTION_UP", "microReady=${session.microReady}")
        // Before the microphone is ready nothing useful was captured, so the hold ends as a failed
        // attempt instead of going through interpretation.
        if (!session.microReady) {
            viewModelScope.launch { handleReleaseBeforeMicroReady() }
            return
        }

        val end = conversationController.onFingerReleased(session)
        session = end.session
        _uiState.value = _uiState.value.copy(
            isListening = false,
            conversationPhase = session.phase.name,
        )
        applyEffects(end.effects)
    }

    private suspend fun handleReleaseBeforeMicroReady() {
        HoldAudioTrace.log(session.sessionId, "RELEASE_BEFORE_MICRO_READY")
        holdSpeechController.cancel()
        // The recognizer is recreated because it may be mid-start and in an unknown state.
        holdSpeechController.recoverFromError(recreateRecognizer = true)
        // Recorded as cleaned so the guard knows the recognizer needs no further teardown.
        terminalGuard.markRecognizerCleaned()
        audioCoordinator.releaseFocus()
        val transition = conversationController.onReleaseBeforeMicroReady(session)
        session = transition.session
        // The spoken and haptic feedback is claimed once per hold, so a second terminal path
        // cannot announce again.
        if (terminalGuard.tryClaimMessage("not_ready_yet")) {
            transition.effects.filterIsInstance<ConversationEffect.Haptic>().forEach {
                vibrationController.vibrateForConversation(it.cue)
            }
            transition.effects.filterIsInstance<ConversationEffect.Speak>().forEach {
                speakAloud(it.text)
            }
        }
        // A release before the microphone is ready counts as a voice failure toward the repeated
        // instruction.
        consecutiveVoiceFailures++
        maybeRepeatInstructionAfterFailures()
        returnToIdle(session.phase.name, announce = false)
    }

    private fun cancelHold() {
        if (!terminalGuard.tryClaim(SessionTerminalGuard.TerminalState.Cancelled, "action_cancel")) return
        reminderJob?.cancel()
        prepareListenJob?.cancel()
        // Unlike release, cancel also stops finalization, so no interpretation result arrives
        // after the hold was interrupted.
        finalizeJob?.cancel()
        listenStartToken.set(false)
        interpretationInFlight.set(false)
        holdSpeechController.cancel()
        terminalGuard.markRecognizerCleaned()
        audioCoordinator.releaseFocus()
        val transition = conversationController.onCancel(session)
        session = transition.session
        // State returns to idle before the interruption is spoken, so the feedback plays against
        // an idle screen.
        returnToIdle(session.phase.name, announce = false)
        if (terminalGuard.tryClaimMessage("listening_interrupted")) {
            transition.effects.filterIsInstance<ConversationEffect.Speak>().forEach { speakAloud(it.text) }
            transition.effects.filterIsInstance<ConversationEffect.Haptic>().forEach {
                vibrationController.vibrateForConversation(it.cue)
            }
        }
    }

}
