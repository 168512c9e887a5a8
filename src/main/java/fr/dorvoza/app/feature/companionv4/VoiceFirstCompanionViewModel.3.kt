package fr.dorvoza.app.feature.companionv4

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.audio.CompanionAudioCoordinator
import fr.dorvoza.app.core.conversation.ConversationEffect
import fr.dorvoza.app.core.conversation.ConversationHaptic
import fr.dorvoza.app.core.conversation.ConversationSessionPhase
import fr.dorvoza.app.core.conversation.HoldToTalkConversationController
import fr.dorvoza.app.core.conversation.HoldToTalkConversationSession
import fr.dorvoza.app.core.conversation.PendingSensitiveAction
import fr.dorvoza.app.core.speech.HoldAudioTrace
import fr.dorvoza.app.core.speech.HoldToTalkSpeechController
import fr.dorvoza.app.core.speech.NonDestructiveVoiceErrorHandler
import fr.dorvoza.app.core.speech.VoiceAvailabilityState
import fr.dorvoza.app.core.speech.VoiceDiagnosticResult
import fr.dorvoza.app.core.speech.VoiceErrorMessages
import fr.dorvoza.app.core.touch.SessionTerminalGuard
import fr.dorvoza.app.core.vibration.VibrationController
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class VoiceFirstCompanionViewModel(
    private val conversationController: HoldToTalkConversationController,
    private val holdSpeechController: HoldToTalkSpeechController,
    private val audioCoordinator: CompanionAudioCoordinator,
    private val vibrationController: VibrationController,
) : ViewModel() {

    private var finalizeJob: Job? = null
    private var pendingActionSnapshot: PendingSensitiveAction? = null
    private var reminderJob: Job? = null
    private var speechDetected = false
    private val _uiState = MutableStateFlow(VoiceFirstUiState())
    private lateinit var session: HoldToTalkConversationSession
    private val listenStartToken = AtomicBoolean(false)
    private var lastVoiceDiagnostic: VoiceDiagnosticResult? = null
    private val terminalGuard = SessionTerminalGuard()

    private fun applyEffects(effects: List<ConversationEffect>) {
        effects.forEach { effect ->
            when (effect) {
                is ConversationEffect.Speak -> {
                    // Speech output is suppressed while the finger is down so the device never
                    // talks over the user's own recording; the text is only traced, not queued.
                    if (session.fingerStillDown) {
                        HoldAudioTrace.log(session.sessionId, "TTS_BLOCKED_WHILE_HOLDING", effect.text.take(40))
                    } else {
                        HoldAudioTrace.log(session.sessionId, "RESPONSE_SPOKEN", effect.text.take(60))
                        publishSpokenResponse(effect.text)
                        speakAloud(effect.text)
                    }
                }
                is ConversationEffect.SpeakThenListen -> {
                    // The restart is skipped once the listen token is cleared or the finger is
                    // lifted, so a spoken prompt cannot reopen the microphone after release or
                    // after an error.
                    if (listenStartToken.get() && session.fingerStillDown) {
                        viewModelScope.launch {
                            audioCoordinator.stopTtsFully()
                            // Waits 700 ms after stopping TTS before restarting recognition, so
                            // the tail of the spoken prompt is not picked up by the recognizer.
                            delay(700L)
                            startSpeech()
                        }
                    }
                }
                is ConversationEffect.Haptic -> vibrationController.vibrateForConversation(effect.cue)
                ConversationEffect.StartListening -> Unit
                ConversationEffect.ContinueListening -> Unit
                ConversationEffect.StopListening -> HoldAudioTrace.log(session.sessionId, "STOP_LISTENING")
                ConversationEffect.FinalizeAndInterpret -> {
                    // Only one finalize pass may run: a repeated FinalizeAndInterpret cancels the
                    // previous one instead of interpreting twice.
                    finalizeJob?.cancel()
                    finalizeJob = viewModelScope.launch { finalizeAfterRelease() }
                }
                is ConversationEffect.ExecutePendingAction -> {
                    // The action is kept before launching so it stays reachable while the
                    // asynchronous execution runs.
                    pendingActionSnapshot = effect.action
                    viewModelScope.launch { executeAction(effect.action) }
                }
            }
        }
    }

    private fun startSpeech() {
        HoldAudioTrace.log(session.sessionId, "START_LISTENING")
        holdSpeechController.start { event ->
            when (event) {
                is HoldToTalkSpeechController.Event.Diagnostic -> lastVoiceDiagnostic = event.result
                is HoldToTalkSpeechController.Event.EngineInfo -> {
                    HoldAudioTrace.log(session.sessionId, "RECOGNIZER_CREATED", "type=${event.type}")
                }
                HoldToTalkSpeechController.Event.Ready -> {
                    // Late Ready callbacks after release or after a terminal claim are ignored, so
                    // a finished session is never flipped back to Listening and no ready vibration
                    // fires.
                    if (!session.fingerStillDown || terminalGuard.isTerminal()) return@start
                    HoldAudioTrace.log(session.sessionId, "ON_READY_FOR_SPEECH")
                    // The mic-ready vibration fires only on the first Ready of a session; later
                    // Ready events from restarts inside the same hold just refresh the state
                    // silently.
                    val firstReady = !session.microReady
                    if (firstReady) {
                        vibrationController.vibrateForConversation(ConversationHaptic.MIC_READY)
                        HoldAudioTrace.log(session.sessionId, "MICRO_READY_VIBRATION")
                    }
                    session = session.copy(phase = ConversationSessionPhase.Listening, microReady = true)
                    _uiState.value = _uiState.value.copy(
                        statusLine = "Vous pouvez parler",
                        listening = true,
                        phaseLabel = session.phase.name,
                        lastAction = "Vous pouvez parler",
                        voiceAvailability = VoiceAvailabilityState.Listening,
                    )
                }
                HoldToTalkSpeechController.Event.BeginningOfSpeech -> {
                    speechDetected = true
                    HoldAudioTrace.log(session.sessionId, "ON_BEGINNING_OF_SPEECH")
                }
                is HoldToTalkSpeechController.Event.Partial -> {
                    speechDetected = true
                    HoldAudioTrace.log(session.sessionId, "ON_PARTIAL_RESULTS")
                    val t = conversationController.onPartialTranscript(event.result.text, session)
                    session = t.session
                }
                is HoldToTalkSpeechController.Event.Final -> {
                    // A blank final result is dropped so it cannot overwrite the last valid
                    // transcript gathered from partials.
                    if (event.result.text.isNotBlank()) {
                        speechDetected = true
                        HoldAudioTrace.log(session.sessionId, "ON_RESULTS")
                        val t = conversationController.onPartialTranscript(event.result.text, session)
                        session = t.session.copy(
                            transcript = event.result.text,
                            lastValidTranscript = event.result.text,
                        )
                    }
                }
                HoldToTalkSpeechController.Event.NoMatch -> Unit
                is HoldToTalkSpeechController.Event.Error -> {
                    HoldAudioTrace.log(
                        session.sessionId,
                        "ON_ERROR",
                        VoiceErrorMessages.diagnosticLine(event.code),
                    )
                    // While the finger is held, recognizer errors are not terminal; only the hint
                    // changes, and the session ends once the finger is released or a terminal
                    // state has been claimed.
                    if (!session.fingerStillDown || terminalGuard.isTerminal()) {
                        handleSpeechError(event.userMessage, event.code, event.availability)
                    } else {
                        // Finger still held: keep the session alive and only update the hint.
                        _uiState.value = _uiState.value.copy(
                            statusLine = if (session.microReady) "Vous pouvez parler" else "Attendez la vibration",
                        )
                    }
                }
                HoldToTalkSpeechController.Event.Ended -> {
                    _uiState.value = _uiState.value.copy(listening = false)
                }
            }
        }
    }

    private fun handleSpeechError(message: String, code: Int, availability: VoiceAvailabilityState) {
        // A cancelled session never turns into an error state or speaks an error message.
        if (terminalGuard.isCancelled) return
        // Only the first terminal claim wins; if release, cancel or another error already ended
        // the session, this error is ignored so cleanup and the announcement happen once.
        if (!terminalGuard.tryClaim(SessionTerminalGuard.TerminalState.Error, "speech_error_$code")) return
        val outcome = NonDestructiveVoiceErrorHandler.handle(
            holdSpeechController.lastDiagnostic.copy(
                errorCode = code,
                errorName = message,
                voiceAvailability = availability,
            ),
            audioBufferHasUsableText = holdSpeechController.buffer.hasUsableTranscript(),
        )
        // Cleanup order matters: the recognizer is stopped and marked cleaned before the token is
        // cleared and pending jobs are cancelled, so no finalize or reminder runs against a dead
        // recognizer.
        holdSpeechController.recoverFromError(cancelListening = true)
        terminalGuard.markRecognizerCleaned()
        listenStartToken.set(false)
        finalizeJob?.cancel()
        reminderJob?.cancel()
        // Returns to idle silently because the error message below replaces the usual idle
        // announcement.
        returnToIdle(IDLE_PHASE, announce = false)
        refreshVoiceAvailability()
        // The message passed in takes priority; the handler's message is used only when it is
        // blank, and the idle invitation only when both are blank.
        val announce = message.ifBlank { outcome.userMessage }
        _uiState.value = _uiState.value.copy(
            statusLine = announce.ifBlank { IDLE_INVITATION },
            lastAction = "À réessayer",
        )
        Log.e(TAG, "speech_error ${VoiceErrorMessages.diagnosticLine(code)} msg=$announce")
        // The message claim keeps a single spoken error per session even if other paths also try
        // to announce.
        if (announce.isNotBlank() && terminalGuard.tryClaimMessage("speech_error")) {
            speakAloud(announce)
        }
    }

    companion object {
        private const val IDLE_PHASE = "Idle"
        private const val TAG = "VoiceFirstVM"
        private const val IDLE_INVITATION =
            "Maintenez votre doigt sur l'\u00e9cran. Apr\u00e8s la vibration, parlez. Rel\u00e2chez lorsque vous avez termin\u00e9."
    }
}
