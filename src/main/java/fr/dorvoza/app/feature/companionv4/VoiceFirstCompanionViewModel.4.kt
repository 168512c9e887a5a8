package fr.dorvoza.app.feature.companionv4

import android.util.Log
import androidx.lifecycle.ViewModel
import fr.dorvoza.app.core.ai.ConversationalAiProvider
import fr.dorvoza.app.core.ai.ConversationalIntentKind
import fr.dorvoza.app.core.audio.CompanionAudioCoordinator
import fr.dorvoza.app.core.conversation.ConversationEffect
import fr.dorvoza.app.core.conversation.ConversationSessionPhase
import fr.dorvoza.app.core.conversation.ExecutionArmed
import fr.dorvoza.app.core.conversation.HoldToTalkConversationController
import fr.dorvoza.app.core.conversation.HoldToTalkConversationSession
import fr.dorvoza.app.core.speech.HoldAudioTrace
import fr.dorvoza.app.core.speech.HoldToTalkSpeechController
import fr.dorvoza.app.core.touch.SessionTerminalGuard
import fr.dorvoza.app.core.vibration.VibrationController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicBoolean

class VoiceFirstCompanionViewModel(
    private val conversationalAiProvider: ConversationalAiProvider,
    private val conversationController: HoldToTalkConversationController,
    private val holdSpeechController: HoldToTalkSpeechController,
    private val audioCoordinator: CompanionAudioCoordinator,
    private val vibrationController: VibrationController,
) : ViewModel() {
    private val _uiState = MutableStateFlow(VoiceFirstUiState())
    private val interpretationInFlight = AtomicBoolean(false)
    private val terminalGuard = SessionTerminalGuard()
    private var consecutiveVoiceFailures: Int = 0
    private var session: HoldToTalkConversationSession = conversationController.newSession()

    private suspend fun handleSpeechWhileHolding(spoken: String) {
        val ai = conversationalAiProvider.interpret(spoken, buildAiContext())
        if (ai.intent == ConversationalIntentKind.HELP) {
            handleHelpIntent(whileHolding = true)
            return
        }
        val contact = resolveContactRef(ai.contactReference)
        val transition = conversationController.onSpeechWhileHolding(
            spoken = spoken,
            ai = ai,
            contact = contact,
            session = session,
        )
        session = transition.session
        _uiState.value = _uiState.value.copy(
            voiceFeedback = session.lastCompanionResponse.ifBlank { "Je vous écoute." },
            conversationPhase = session.phase.name,
        )
        // Listening effects are skipped while the button is still held.
        applyEffects(transition.effects.filterNot {
            it is ConversationEffect.ContinueListening ||
                it is ConversationEffect.StartListening ||
                it is ConversationEffect.SpeakThenListen
        })
    }

    private suspend fun finalizeAfterRelease() {
        if (terminalGuard.isCancelled) return
        if (terminalGuard.terminalState == SessionTerminalGuard.TerminalState.Error) return
        // Finalization proceeds only when no terminal state was claimed yet or the session was
        // released; any other claimed outcome already owns the result.
        if (terminalGuard.terminalState != SessionTerminalGuard.TerminalState.Released &&
            terminalGuard.terminalState != SessionTerminalGuard.TerminalState.None
        ) {
            return
        }
        // Only one finalization runs at a time; a second release arriving while one is in flight
        // returns at once, and the finally block clears the flag on every exit path.
        if (!interpretationInFlight.compareAndSet(false, true)) return
        try {
            // Waits up to 2200 ms for the recognizer's best transcript; when it comes back blank,
            // the accumulated transcript is tried, then the partial one.
            var transcript = holdSpeechController.stopAndAwaitBestTranscript(awaitMs = 2200L)
            if (transcript.isBlank()) {
                transcript = session.accumulatedTranscript.ifBlank { session.partialTranscript }
            }
            session = session.copy(
                partialTranscript = transcript,
                lastFinalTranscript = transcript.ifBlank { session.accumulatedTranscript },
                phase = ConversationSessionPhase.FinalizingSpeech,
            )
            if (transcript.isBlank()) {
                // An armed pending action keeps the session as is on an empty release, so nothing
                // is spoken and no failure is counted.
                if (session.executionArmed == ExecutionArmed.True && session.pendingAction != null) {
                    return
                }
                if (terminalGuard.isCancelled) return
                // Claiming NoSpeech may fail when the state is already Released; that case still
                // continues, while any other claimed state stops here.
                if (!terminalGuard.tryClaim(
                        SessionTerminalGuard.TerminalState.NoSpeech,
                        reason = "empty_release",
                    ) &&
                    terminalGuard.terminalState != SessionTerminalGuard.TerminalState.Released
                ) {
                    return
                }
                // The "no_speech" message is claimed once, so the empty-release feedback cannot be
                // spoken twice for one session.
                if (!terminalGuard.tryClaimMessage("no_speech")) return
                holdSpeechController.cancel()
                terminalGuard.markRecognizerCleaned()
                audioCoordinator.releaseFocus()
                val transition = conversationController.onEmptyRelease(session)
                session = transition.session
                transition.effects.filterIsInstance<ConversationEffect.Speak>().forEach {
                    HoldAudioTrace.log(session.sessionId, "RESPONSE_SPOKEN", it.text.take(60))
                    speakAloud(it.text)
                }
                transition.effects.filterIsInstance<ConversationEffect.Haptic>().forEach {
                    vibrationController.vibrateForConversation(it.cue)
                }
                terminalGuard.markResultProcessed()
                // Each empty release adds one to the failure count, and a non-empty transcript
                // resets it to zero.
                consecutiveVoiceFailures++
                maybeRepeatInstructionAfterFailures()
                returnToIdle(session.phase.name, announce = false)
                return
            }
            // Same claim rule as the empty path: Completed must be claimed unless the state is
            // already Released.
            if (!terminalGuard.tryClaim(
                    SessionTerminalGuard.TerminalState.Completed,
                    reason = "transcript",
                ) &&
                terminalGuard.terminalState != SessionTerminalGuard.TerminalState.Released
            ) {
                return
            }
            terminalGuard.markResultProcessed()
            HoldAudioTrace.log(session.sessionId, "TRANSCRIPT_NON_EMPTY", transcript.take(48))
            consecutiveVoiceFailures = 0
            publishSpokenResponse("J'ai entendu : ${transcript.take(48)}")
            // The engine is released but its buffer kept, unlike the empty path, which cancels the
            // recognizer outright.
            holdSpeechController.releaseEngineKeepBuffer()
            terminalGuard.markRecognizerCleaned()
            audioCoordinator.releaseFocus()
            // Waits 800 ms after the "J'ai entendu" echo before interpreting the transcript.
            delay(800L)
            handleSpeechAfterRelease(transcript)
        } catch (error: Exception) {
            Log.e("VoiceFirstVM", "finalize_error", error)
            if (!terminalGuard.isCancelled) {
                // After a cancel nothing is announced, and the error message is claimed once so
                // repeated failures speak only one prompt.
                if (!terminalGuard.tryClaimMessage("finalize_error")) return
                returnToIdle("Idle", announce = false)
                refreshVoiceAvailability()
                speakAloud("Je n'ai rien entendu. Recommencez après la vibration.")
            }
        } finally {
            interpretationInFlight.set(false)
        }
    }

}
