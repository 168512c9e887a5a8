/*
 * Runs a hold-to-talk voice companion. A hold gesture starts a session, and the recognizer only
 * starts after speech output has been stopped and a settle delay has passed. Release finalizes the
 * transcript and routes it to spoken answers, dictated-number calls with confirmation, contact
 * calls or WhatsApp. Each step replaces the immutable HoldToTalkConversationSession with the one
 * returned by HoldToTalkConversationController, and applyEffects carries out the effects that come
 * with it. A SessionTerminalGuard, reset on every hold, lets only the first of release, cancel,
 * speech error or empty release end the hold, and plays each named message once. Atomic flags and
 * cancellable jobs keep stale coroutines from starting listening or interpretation twice.
 */
package fr.dorvoza.app.feature.companionv4

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.ai.ConversationalAiProvider
import fr.dorvoza.app.core.ai.ConversationalContext
import fr.dorvoza.app.core.ai.ConversationalIntentKind
import fr.dorvoza.app.core.ai.ConversationalResult
import fr.dorvoza.app.core.audio.CompanionAudioCoordinator
import fr.dorvoza.app.core.contacts.ContactResolver
import fr.dorvoza.app.core.conversation.ConversationAudioState
import fr.dorvoza.app.core.conversation.ConversationEffect
import fr.dorvoza.app.core.conversation.ConversationExecutionGate
import fr.dorvoza.app.core.conversation.ConversationHaptic
import fr.dorvoza.app.core.conversation.ConversationSessionPhase
import fr.dorvoza.app.core.conversation.ConversationTimingPolicy
import fr.dorvoza.app.core.conversation.ExecutionArmed
import fr.dorvoza.app.core.conversation.HoldToTalkConversationController
import fr.dorvoza.app.core.conversation.HoldToTalkConversationSession
import fr.dorvoza.app.core.conversation.PendingSensitiveAction
import fr.dorvoza.app.core.conversation.ResolvedContact
import fr.dorvoza.app.core.conversation.VoiceFirstPhrases
import fr.dorvoza.app.core.gestures.GestureCommand
import fr.dorvoza.app.core.gestures.GestureFeedback
import fr.dorvoza.app.core.intent.CriticalIntent
import fr.dorvoza.app.core.intent.CriticalIntentRouter
import fr.dorvoza.app.core.intent.IntentProcessingGuard
import fr.dorvoza.app.core.language.RelationMatchResult
import fr.dorvoza.app.core.language.RelationResolver
import fr.dorvoza.app.core.memory.ConversationMemory
import fr.dorvoza.app.core.profile.CompanionProfileRepository
import fr.dorvoza.app.core.profile.RelationshipRepository
import fr.dorvoza.app.core.speech.HoldAudioTrace
import fr.dorvoza.app.core.speech.HoldToTalkSpeechController
import fr.dorvoza.app.core.speech.NonDestructiveVoiceErrorHandler
import fr.dorvoza.app.core.speech.VoiceAvailabilityState
import fr.dorvoza.app.core.speech.VoiceDiagnosticEngine
import fr.dorvoza.app.core.speech.VoiceDiagnosticResult
import fr.dorvoza.app.core.speech.VoiceErrorMessages
import fr.dorvoza.app.core.system.DeviceStatusReader
import fr.dorvoza.app.core.telecom.CallController
import fr.dorvoza.app.core.telecom.OutgoingCallLauncher
import fr.dorvoza.app.core.touch.HoldGestureDecision
import fr.dorvoza.app.core.touch.SessionTerminalGuard
import fr.dorvoza.app.core.tts.CompanionResponseSpeaker
import fr.dorvoza.app.core.vibration.VibrationController
import fr.dorvoza.app.core.whatsapp.WhatsAppContactLauncher
import fr.dorvoza.app.core.whatsapp.WhatsAppLaunchResult
import fr.dorvoza.app.domain.contacts.BrowseContactsUseCase
import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.model.CallUiPhase
import fr.dorvoza.app.domain.repository.CallHistoryRepository
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import fr.dorvoza.app.domain.usecase.ContactMatchResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every collaborator comes in through the constructor. The view model owns only the mutable fields
 * below and the coroutines it launches in viewModelScope; onCleared cancels those coroutines and
 * destroys the speech controller.
 */
class VoiceFirstCompanionViewModel(
    private val conversationalAiProvider: ConversationalAiProvider,
    private val conversationController: HoldToTalkConversationController,
    private val holdSpeechController: HoldToTalkSpeechController,
    private val audioCoordinator: CompanionAudioCoordinator,
    private val outgoingCallLauncher: OutgoingCallLauncher,
    private val whatsAppContactLauncher: WhatsAppContactLauncher,
    private val favoriteContactsRepository: FavoriteContactsRepository,
    private val callHistoryRepository: CallHistoryRepository,
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
    private val companionProfileRepository: CompanionProfileRepository,
    private val relationshipRepository: RelationshipRepository,
    private val contactResolver: ContactResolver,
    private val browseContactsUseCase: BrowseContactsUseCase,
    private val deviceStatusReader: DeviceStatusReader,
    private val vibrationController: VibrationController,
    private val callController: CallController,
    private val voiceDiagnosticEngine: VoiceDiagnosticEngine,
    private val criticalIntentRouter: CriticalIntentRouter,
    private val companionResponseSpeaker: CompanionResponseSpeaker,
) : ViewModel() {

    /**
     * Deduplicates interpretation. handleSpeechAfterRelease opens a ticket per transcript, stops
     * when begin returns null, and records completion, delivery and execution on that ticket.
     */
    private val intentGuard = IntentProcessingGuard()

    /**
     * Single UI snapshot. Every update copies the current value, so fields not named in a copy
     * keep what an earlier update wrote. Later copies in the same method overwrite earlier ones.
     */
    private val _uiState = MutableStateFlow(VoiceFirstUiState())
    val uiState: StateFlow<VoiceFirstUiState> = _uiState

    /**
     * Holds at most one navigation request. It stays set, and is seen again by any new collector,
     * until consumeNavigationEvent resets it to null.
     */
    private val _navigationEvent = MutableStateFlow<VoiceFirstNavigationEvent?>(null)
    val navigationEvent: StateFlow<VoiceFirstNavigationEvent?> = _navigationEvent

    /**
     * The current session is never mutated in place. It is replaced by a controller transition, a
     * copy or a fresh instance, so code that reads it after a suspension sees whatever was last
     * assigned.
     */
    private var session = HoldToTalkConversationSession()
    private var conversationMemory = ConversationMemory.empty()
    /**
     * Set inside announceGreeting's coroutine before the greeting is spoken.
     * announceVoiceFirstStart reads it to decide whether to greet.
     */
    private var hasGreeted = false
    private var reminderJob: Job? = null
    private var timingPolicy = ConversationTimingPolicy()

    /**
     * Claimed with compareAndSet at the start of finalizeAfterRelease, so only one interpretation
     * runs at a time. It is cleared in that method's finally block, at hold start and on cancel.
     */
    private val interpretationInFlight = AtomicBoolean(false)
    /**
     * True from hold start until release, cancel or a speech error clears it. The delayed
     * listen-start coroutines check it, so the recognizer does not start once the hold has ended.
     */
    private val listenStartToken = AtomicBoolean(false)
    /**
     * Coroutine running finalizeAfterRelease. It is cancelled before a replacement is launched, at
     * hold start, on cancel and after a speech error.
     */
    private var finalizeJob: Job? = null
    /**
     * Delayed listen-start coroutine launched by startHoldSession. It is cancelled by release,
     * cancel, returnToIdle, a new hold and onCleared.
     */
    private var prepareListenJob: Job? = null
    /**
     * Set when the recognizer reports the beginning of speech, a partial result or a non-blank
     * final result, and cleared at each hold start.
     */
    private var speechDetected = false
    /**
     * Counts failed holds in a row. It goes up on a release before the microphone was ready and on
     * an empty release, and back to zero on a non-empty transcript. At 3,
     * maybeRepeatInstructionAfterFailures repeats the instructions and resets it.
     */
    private var consecutiveVoiceFailures = 0
    /**
     * Cursor into the favorites list. Each browse step passes it to BrowseContactsUseCase and
     * stores the index that comes back.
     */
    private var homeContactIndex = 0
    private var pendingActionSnapshot: PendingSensitiveAction? = null
    /**
     * Updated by refreshVoiceAvailability and by Diagnostic events from the speech controller.
     * announceGreeting checks it for NoRecognizer.
     */
    private var lastVoiceDiagnostic: VoiceDiagnosticResult = VoiceDiagnosticResult()
    /**
     * Arbitrates how a single hold ends. startHoldSession resets it, and release, cancel, error,
     * no-speech and completion each try to claim it.
     */
    private val terminalGuard = SessionTerminalGuard()

    fun consumeNavigationEvent() {
        _navigationEvent.value = null
    }

    /**
     * Runs a fresh diagnosis, stores it and maps it to the UI. Ready shows the hold instructions.
     * Any other state shows the diagnostic's message, or the instructions when that message is
     * blank.
     */
    fun refreshVoiceAvailability() {
        val diagnostic = voiceDiagnosticEngine.diagnose(null)
        lastVoiceDiagnostic = diagnostic
        holdSpeechController.refreshDiagnostic()
        _uiState.value = _uiState.value.copy(
            voiceAvailability = diagnostic.availability,
            simpleStateLabel = when (diagnostic.availability) {
                VoiceAvailabilityState.Ready -> "Prêt"
                // Only these three states are labelled as needing a retry. Any other state, such
                // as Checking or Listening, falls through to the else branch and is labelled
                // ready.
                VoiceAvailabilityState.PermissionDenied,
                VoiceAvailabilityState.GlobalMicDisabled,
                VoiceAvailabilityState.NoRecognizer,
                -> "À réessayer"
                else -> "Prêt"
            },
            // Falls back to the hold instructions when the diagnostic has no message.
            statusMessage = when (diagnostic.availability) {
                VoiceAvailabilityState.Ready ->
                    "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé."
                else -> diagnostic.userFacingMessage.ifBlank {
                    "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé."
                }
            },
        )
    }

    fun lastVoiceDiagnostic(): VoiceDiagnosticResult = lastVoiceDiagnostic

    /**
     * Launched in viewModelScope because the settings and profile reads suspend. TalkBack mode and
     * voice availability are refreshed first, so lastVoiceDiagnostic is current when the
     * NoRecognizer check runs at the end.
     */
    fun announceGreeting() {
        viewModelScope.launch {
            audioCoordinator.refreshTalkBackMode()
            refreshVoiceAvailability()
            val settings = caregiverSettingsRepository.getSettings()
            // Caregiver settings supply the timings for a new policy. A new policy object replaces
            // the default one on every greeting.
            timingPolicy = ConversationTimingPolicy(
                promptSpeakAfterMs = settings.holdPromptSpeakAfterMs,
                maxSessionDurationMs = settings.holdMaxSessionDurationMs,
                incomingCallRepeatMs = settings.incomingCallAnnouncementRepeatMs,
            )
            val profile = companionProfileRepository.getProfile()
            // The profile's first name wins and the settings name is the fallback. If both are
            // blank, the greeting is plain "Bonjour." followed by the instructions.
            val name = profile.firstName.ifBlank { settings.userFirstName }
            val greeting = if (name.isNotBlank()) {
                "Bonjour $name. Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé."
            } else {
                "Bonjour. Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé."
            }
            hasGreeted = true
            // The on-screen status shows only the instructions, while the spoken greeting also
            // carries the name. The battery level is read once at this point.
            _uiState.value = _uiState.value.copy(
                userFirstName = name,
                companionName = profile.companionName,
                statusMessage = "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé.",
                batteryLevelPercent = deviceStatusReader.batteryLevelPercent(),
            )
            speak(greeting)
            // The follow-up notice passes interrupt = false, unlike the greeting, so it is not
            // sent as an interrupting utterance after the greeting.
            if (lastVoiceDiagnostic.availability == VoiceAvailabilityState.NoRecognizer) {
                speak("Le service vocal doit être vérifié par un aidant. Les gestes restent disponibles.", false)
            }
        }
    }

    /**
     * Starts the greeting unless this view model already gave it, and reports the start as
     * announced so the home screen does not ask again.
     */
    fun announceVoiceFirstStart(): Boolean {
        if (!hasGreeted) announceGreeting()
        return true
    }

    /**
     * HoldContinued needs no work because the recognizer is already running or pending. A short
     * press only repeats the instructions and does not open a session.
     */
    fun onHoldDecision(decision: HoldGestureDecision) {
        when (decision) {
            is HoldGestureDecision.HoldStarted -> startHoldSession(decision.timestampMs)
            is HoldGestureDecision.HoldContinued -> Unit
            is HoldGestureDecision.HoldReleased -> releaseHold()
            is HoldGestureDecision.HoldCancelled -> cancelHold()
            is HoldGestureDecision.ShortPress -> speak(
                "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé.",
            )
        }
    }

    /**
     * Gestures are ignored during an active hold and while a call is ringing or active. Otherwise
     * a haptic cue for the command plays before the command runs.
     */
    fun onGestureResolved(command: GestureCommand) {
        if (session.isActiveHold) return
        if (callController.state.value.phase == CallUiPhase.RINGING ||
            callController.state.value.phase == CallUiPhase.ACTIVE
        ) return
        vibrationController.vibrateForCue(GestureFeedback.hapticCueFor(command))
        when (command) {
            GestureCommand.ToggleListening -> speak("Maintenez votre doigt sur l'\u00e9cran. Apr\u00e8s la vibration, parlez. Rel\u00e2chez lorsque vous avez termin\u00e9.")
            // Both this command and RequestHelpCall end in requestHelp, which calls the help
            // contact without asking for confirmation.
            GestureCommand.AnnounceMainCommands -> viewModelScope.launch { requestHelp() }
            GestureCommand.OpenVoiceContacts -> _navigationEvent.value = VoiceFirstNavigationEvent.OpenVoiceContacts
            GestureCommand.RequestHelpCall -> viewModelScope.launch { requestHelp() }
            // Repeats the last spoken or displayed text. When nothing has been announced yet, it
            // falls back to the instructions.
            GestureCommand.RepeatLastAnnouncement ->
                speak(_uiState.value.lastAnnouncement.ifBlank { "Maintenez votre doigt sur l'\u00e9cran. Apr\u00e8s la vibration, parlez. Rel\u00e2chez lorsque vous avez termin\u00e9." })
            GestureCommand.AnnounceStatus -> {
                // The HH'h'mm pattern gives a 24-hour time with a literal h, for example 09h05 at
                // 9:05 in the morning.
                val time = SimpleDateFormat("HH'h'mm", Locale.FRANCE).format(Date())
                speak(deviceStatusReader.buildStatusAnnouncement(time))
            }
            GestureCommand.NextContact -> browseHomeContact(next = true)
            GestureCommand.PreviousContact -> browseHomeContact(next = false)
            else -> Unit
        }
    }

    /**
     * Refused during a ringing or active call. Everything left over from the previous hold (jobs,
     * flags, pending snapshot, terminal claims) is cleared before the controller creates the new
     * session, so coroutines from an old hold cannot act on the new one.
     */
    private fun startHoldSession(nowMs: Long) {
        if (callController.state.value.phase == CallUiPhase.ACTIVE ||
            callController.state.value.phase == CallUiPhase.RINGING
        ) return
        finalizeJob?.cancel()
        prepareListenJob?.cancel()
        reminderJob?.cancel()
        interpretationInFlight.set(false)
        listenStartToken.set(true)
        speechDetected = false
        pendingActionSnapshot = null
        terminalGuard.reset()
        // Only the session from the controller's transition is kept; any effects it returns are
        // not applied here.
        session = conversationController.onHoldStarted(nowMs, session).session
        HoldAudioTrace.log(session.sessionId, "HOLD_ACTIVE")
        // Recognition beeps stay suppressed until speakResponse or returnToIdle restores them.
        holdSpeechController.suppressRecognitionBeeps()
        // The status reads "wait for the vibration" with availability Checking until the
        // recognizer's Ready event switches it to Listening.
        _uiState.value = _uiState.value.copy(
            isListening = true,
            isHolding = false,
            phaseLabel = session.phase.name,
            statusMessage = "Attendez la vibration",
            voiceAvailability = VoiceAvailabilityState.Checking,
        )
        prepareListenJob = viewModelScope.launch {
            HoldAudioTrace.log(session.sessionId, "TTS_STOP_REQUESTED")
            audioCoordinator.stopTtsFully()
            audioCoordinator.releaseFocus()
            // Let speech output stop fully before the recognizer starts.
            delay(TTS_STOP_SETTLE_MS)
            // After the 700 ms wait, three things must all still hold: no terminal state claimed,
            // the start token not cleared by release, cancel or error, and the finger still down.
            // If any check fails, the recognizer is never started for this hold.
            if (!terminalGuard.isTerminal && listenStartToken.get() && session.fingerStillDown) {
                HoldAudioTrace.log(session.sessionId, "TTS_STOPPED")
                startSpeech()
            }
        }
    }

    /**
     * Ignored once the hold has been cancelled. Only the first terminal claim gets past the second
     * check, so a repeated ACTION_UP runs once.
     */
    private fun releaseHold() {
        if (terminalGuard.isCancelled) return
        if (!terminalGuard.tryClaim(SessionTerminalGuard.TerminalState.Released, "action_up")) return
        reminderJob?.cancel()
        prepareListenJob?.cancel()
        listenStartToken.set(false)
        HoldAudioTrace.log(session.sessionId, "ACTION_UP", "microReady=${session.microReady}")
        // If Ready never fired there is nothing to finalize, so the early-release cleanup runs
        // instead. It runs in a coroutine because that cleanup suspends.
        if (!session.microReady) {
            viewModelScope.launch { handleReleaseBeforeMicroReady() }
            return
        }

        // The controller decides what release means. The UI is marked as no longer listening
        // before its effects, such as FinalizeAndInterpret or ExecutePendingAction, are applied.
        val end = conversationController.onFingerReleased(session)
        session = end.session
        _uiState.value = _uiState.value.copy(
            isListening = false,
            phaseLabel = session.phase.name,
        )
        applyEffects(end.effects)
    }

    /**
     * Tears the recognizer down and asks for it to be recreated, unlike handleSpeechError, which
     * passes recreate = false. It then releases audio focus and takes the controller's
     * early-release transition.
     */
    private suspend fun handleReleaseBeforeMicroReady() {
        HoldAudioTrace.log(session.sessionId, "RELEASE_BEFORE_MICRO_READY")
        holdSpeechController.cancel()
        holdSpeechController.recoverFromError(recreate = true)
        terminalGuard.markRecognizerCleaned()
        audioCoordinator.releaseFocus()
        val transition = conversationController.onReleaseBeforeMicroReady(session)
        session = transition.session
        // The transition's haptic and spoken feedback play only if "not_ready_yet" has not been
        // claimed yet for this hold.
        if (terminalGuard.tryClaimMessage("not_ready_yet")) {
            transition.effects.filterIsInstance<ConversationEffect.Haptic>().forEach {
                vibrationController.vibrateForConversation(it.cue)
            }
            transition.effects.filterIsInstance<ConversationEffect.Speak>().forEach {
                speakAloud(it.text)
            }
        }
        // An early release counts as a failed attempt. The third one in a row repeats the full
        // instructions.
        consecutiveVoiceFailures++
        maybeRepeatInstructionAfterFailures()
        // The phase label is read from the transition's session before returnToIdle replaces that
        // session.
        returnToIdle(session.phase.name, announce = false)
    }

    /**
     * Cancelling claims the Cancelled state. releaseHold, handleSpeechError and
     * finalizeAfterRelease all return early once it is cancelled, so nothing is interpreted for
     * this hold.
     */
    private fun cancelHold() {
        if (!terminalGuard.tryClaim(SessionTerminalGuard.TerminalState.Cancelled, "action_cancel")) return
        reminderJob?.cancel()
        prepareListenJob?.cancel()
        finalizeJob?.cancel()
        listenStartToken.set(false)
        interpretationInFlight.set(false)
        holdSpeechController.cancel()
        terminalGuard.markRecognizerCleaned()
        audioCoordinator.releaseFocus()
        val transition = conversationController.onCancel(session)
        session = transition.session
        // The UI goes idle first, then the cancel feedback plays once. The label is computed from
        // the transition's phase before returnToIdle swaps the session.
        returnToIdle(session.phase.name, announce = false)
        if (terminalGuard.tryClaimMessage("listening_interrupted")) {
            transition.effects.filterIsInstance<ConversationEffect.Speak>().forEach { speakAloud(it.text) }
            transition.effects.filterIsInstance<ConversationEffect.Haptic>().forEach {
                vibrationController.vibrateForConversation(it.cue)
            }
        }
    }

    /**
     * Carries out a controller transition's effects in list order. Effects that only start
     * coroutines, such as finalize, SpeakThenListen and action execution, return at once.
     */
    private fun applyEffects(effects: List<ConversationEffect>) {
        effects.forEach { effect ->
            when (effect) {
                is ConversationEffect.Speak -> {
                    // Nothing is spoken while the finger is still down; the text is only logged.
                    // Otherwise it is published to the UI and then spoken in its own coroutine.
                    if (session.fingerStillDown) {
                        HoldAudioTrace.log(session.sessionId, "TTS_BLOCKED_WHILE_HOLDING", effect.text.take(40))
                    } else {
                        HoldAudioTrace.log(session.sessionId, "RESPONSE_SPOKEN", effect.text.take(60))
                        publishSpokenResponse(effect.text)
                        speakAloud(effect.text)
                    }
                }
                is ConversationEffect.SpeakThenListen -> {
                    // Restarts listening only while the hold is still live. Speech output is
                    // stopped and given the same 700 ms settle time as at hold start before the
                    // recognizer starts again.
                    if (listenStartToken.get() && session.fingerStillDown) {
                        viewModelScope.launch {
                            audioCoordinator.stopTtsFully()
                            delay(TTS_STOP_SETTLE_MS)
                            startSpeech()
                        }
                    }
                }
                is ConversationEffect.Haptic -> vibrationController.vibrateForConversation(effect.cue)
                // Listening starts from startHoldSession, so these two effects need no action
                // here.
                ConversationEffect.StartListening -> Unit
                ConversationEffect.ContinueListening -> Unit
                ConversationEffect.StopListening -> HoldAudioTrace.log(session.sessionId, "STOP_LISTENING")
                // Cancels any earlier finalize job so at most one is pending.
                // interpretationInFlight also blocks a second run that overlaps.
                ConversationEffect.FinalizeAndInterpret -> {
                    finalizeJob?.cancel()
                    finalizeJob = viewModelScope.launch { finalizeAfterRelease() }
                }
                is ConversationEffect.ExecutePendingAction -> {
                    // The action is recorded before it runs in its own coroutine; executeAction
                    // then places the call or opens WhatsApp.
                    pendingActionSnapshot = effect.action
                    viewModelScope.launch { executeAction(effect.action) }
                }
            }
        }
    }

    private fun startSpeech() {
        HoldAudioTrace.log(session.sessionId, "START_LISTENING")
        // Recognizer callbacks update the session and UI directly. Error handling depends on
        // whether the finger is still down when the error arrives.
        holdSpeechController.start { event ->
            when (event) {
                is HoldToTalkSpeechController.Event.Diagnostic -> lastVoiceDiagnostic = event.result
                is HoldToTalkSpeechController.Event.EngineInfo -> {
                    HoldAudioTrace.log(session.sessionId, "RECOGNIZER_CREATED", "type=${event.type}")
                }
                HoldToTalkSpeechController.Event.Ready -> {
                    // A Ready event that arrives after the finger lifted, or after a terminal
                    // state was claimed, is dropped so the UI does not flip back to listening.
                    if (!session.fingerStillDown || terminalGuard.isTerminal) return@start
                    HoldAudioTrace.log(session.sessionId, "ON_READY_FOR_SPEECH")
                    // The microphone-ready vibration plays only on the first Ready of a hold. A
                    // restart after SpeakThenListen, with microReady already true, stays silent.
                    val firstReady = !session.microReady
                    if (firstReady) {
                        vibrationController.vibrateForConversation(ConversationHaptic.MIC_READY)
                        HoldAudioTrace.log(session.sessionId, "MICRO_READY_VIBRATION")
                    }
                    // Setting microReady is what makes releaseHold take the finalize path instead
                    // of the early-release path.
                    session = session.copy(phase = ConversationSessionPhase.Listening, microReady = true)
                    _uiState.value = _uiState.value.copy(
                        statusMessage = "Vous pouvez parler",
                        isListening = true,
                        phaseLabel = session.phase.name,
                        simpleStateLabel = "Vous pouvez parler",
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
                    // Partial text goes through the controller to update the session. The effects
                    // in the transition are not applied.
                    val transition = conversationController.onPartialTranscript(event.result.text, session)
                    session = transition.session
                }
                is HoldToTalkSpeechController.Event.Final -> {
                    // Blank finals are ignored so they cannot erase text gathered earlier. A
                    // non-blank final replaces both the final and the accumulated transcript.
                    if (event.result.text.isNotBlank()) {
                        speechDetected = true
                        HoldAudioTrace.log(session.sessionId, "ON_RESULTS")
                        val transition = conversationController.onPartialTranscript(event.result.text, session)
                        session = transition.session.copy(
                            finalTranscript = event.result.text,
                            accumulatedTranscript = event.result.text,
                        )
                    }
                }
                // No action on NoMatch; finalizeAfterRelease treats an empty transcript as no
                // speech.
                HoldToTalkSpeechController.Event.NoMatch -> Unit
                is HoldToTalkSpeechController.Event.Error -> {
                    HoldAudioTrace.log(
                        session.sessionId,
                        "ON_ERROR",
                        VoiceErrorMessages.diagnosticLine(event.code),
                    )
                    // An error after release, or once a terminal state is claimed, ends the
                    // session through handleSpeechError.
                    if (!session.fingerStillDown || terminalGuard.isTerminal) {
                        handleSpeechError(event.userMessage, event.code, event.availability)
                    } else {
                        // Finger still held: keep the session alive and only update the hint.
                        _uiState.value = _uiState.value.copy(
                            statusMessage = if (session.microReady) "Vous pouvez parler" else "Attendez la vibration",
                        )
                    }
                }
                HoldToTalkSpeechController.Event.Ended -> {
                    _uiState.value = _uiState.value.copy(isListening = false)
                }
            }
        }
    }

    /**
     * Claims the Error state unless the hold was cancelled or another ending already won. After
     * this claim, finalizeAfterRelease returns without interpreting anything.
     */
    private fun handleSpeechError(message: String, code: Int, availability: VoiceAvailabilityState) {
        if (terminalGuard.isCancelled) return
        if (!terminalGuard.tryClaim(SessionTerminalGuard.TerminalState.Error, "speech_error_$code")) return
        // The recognizer's last diagnostic, with this error's code, message and availability, goes
        // to the handler together with whether the buffer still holds a usable transcript.
        val outcome = NonDestructiveVoiceErrorHandler.handle(
            holdSpeechController.lastDiagnostic.copy(
                lastErrorCode = code,
                lastErrorMessage = message,
                availability = availability,
            ),
            hasPartial = holdSpeechController.buffer.hasUsableTranscript(),
        )
        holdSpeechController.recoverFromError(recreate = false)
        terminalGuard.markRecognizerCleaned()
        listenStartToken.set(false)
        finalizeJob?.cancel()
        reminderJob?.cancel()
        // returnToIdle and refreshVoiceAvailability both write statusMessage and simpleStateLabel.
        // The copy below must come after them so the error text and "À réessayer" stay visible.
        returnToIdle(IDLE_PHASE, announce = false)
        refreshVoiceAvailability()
        // The recognizer's own message wins. The handler's message is used only when it is blank,
        // and the instructions only when both are blank.
        val announce = message.ifBlank { outcome.userMessage }
        _uiState.value = _uiState.value.copy(
            statusMessage = announce.ifBlank { IDLE_INVITATION },
            simpleStateLabel = "À réessayer",
        )
        Log.e(TAG, "speech_error ${VoiceErrorMessages.diagnosticLine(code)} msg=$announce")
        // Spoken at most once per hold, and only when there is text to say.
        if (announce.isNotBlank() && terminalGuard.tryClaimMessage("speech_error")) {
            speakAloud(announce)
        }
    }

    /**
     * Sends the text and current context to the conversational provider. A HELP intent arms a call
     * to the help contact and skips the controller's speech step.
     */
    private suspend fun handleSpeechWhileHolding(spoken: String) {
        val ai = conversationalAiProvider.interpret(spoken, buildAiContext())
        if (ai.intent == ConversationalIntentKind.HELP) {
            handleHelpIntent(whileHolding = true)
            return
        }
        // A null or blank contact reference gives a null contact. The controller then receives the
        // text and AI result without a match.
        val contact = resolveContactRef(ai.contactReference)
        val transition = conversationController.onSpeechWhileHolding(
            text = spoken,
            aiResult = ai,
            resolvedContact = contact,
            session = session,
        )
        session = transition.session
        // The controller's reply becomes the status. If it is blank, "Je vous écoute." is shown
        // instead.
        _uiState.value = _uiState.value.copy(
            statusMessage = session.lastCompanionResponse.ifBlank { "Je vous écoute." },
            phaseLabel = session.phase.name,
        )
        // Listening effects are skipped while the button is still held.
        applyEffects(transition.effects.filterNot {
            it is ConversationEffect.ContinueListening ||
                it is ConversationEffect.StartListening ||
                it is ConversationEffect.SpeakThenListen
        })
    }

    /**
     * Proceeds only when the hold ended by release or has no terminal state yet. Cancelled, Error
     * and any other claimed state end the method silently.
     */
    private suspend fun finalizeAfterRelease() {
        if (terminalGuard.isCancelled) return
        if (terminalGuard.terminalState == SessionTerminalGuard.TerminalState.Error) return
        if (terminalGuard.terminalState != SessionTerminalGuard.TerminalState.Released &&
            terminalGuard.terminalState != SessionTerminalGuard.TerminalState.None
        ) {
            return
        }
        if (!interpretationInFlight.compareAndSet(false, true)) return
        try {
            // Waits up to 2.2 s for the recognizer's best transcript. If that is blank, the
            // accumulated text is used, then the latest partial. For example, an empty result with
            // an accumulated "appelle maman" still interprets "appelle maman".
            var transcript = holdSpeechController.stopAndAwaitBestTranscript(timeoutMs = 2200L)
            if (transcript.isBlank()) {
                transcript = session.accumulatedTranscript.ifBlank { session.partialTranscript }
            }
            session = session.copy(
                partialTranscript = transcript,
                finalTranscript = transcript.ifBlank { session.accumulatedTranscript },
                phase = ConversationSessionPhase.FinalizingSpeech,
            )
            if (transcript.isBlank()) {
                // With an armed pending action, an empty release is not treated as a failed
                // attempt. The method returns without the no-speech message or the failure count.
                if (session.executionArmed == ExecutionArmed.True && session.pendingAction != null) {
                    return
                }
                if (terminalGuard.isCancelled) return
                // In the usual path releaseHold already claimed Released, so this claim can fail.
                // Released is accepted too, so empty-release handling still runs.
                if (!terminalGuard.tryClaim(
                        SessionTerminalGuard.TerminalState.NoSpeech,
                        reason = "empty_release",
                    ) &&
                    terminalGuard.terminalState != SessionTerminalGuard.TerminalState.Released
                ) {
                    return
                }
                // The no-speech feedback plays once per hold. If it was already claimed, nothing
                // else in this branch runs.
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
                consecutiveVoiceFailures++
                maybeRepeatInstructionAfterFailures()
                returnToIdle(session.phase.name, announce = false)
                return
            }
            // The same rule as for no speech: a transcript is handled when Completed can be
            // claimed or when the hold is already in Released.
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
            // Shows at most the first 48 characters of what was heard before the answer is spoken.
            publishSpokenResponse("J'ai entendu : ${transcript.take(48)}")
            // Releases the engine but keeps its transcript buffer, then releases audio focus. The
            // 800 ms wait lets recognition finish before speech output starts.
            holdSpeechController.releaseEngineKeepBuffer()
            terminalGuard.markRecognizerCleaned()
            audioCoordinator.releaseFocus()
            delay(STT_TO_TTS_SETTLE_MS)
            handleSpeechAfterRelease(transcript)
        } catch (error: Exception) {
            Log.e(TAG, "finalize_error", error)
            if (!terminalGuard.isCancelled) {
                if (!terminalGuard.tryClaimMessage("finalize_error")) return
                returnToIdle(IDLE_PHASE, announce = false)
                refreshVoiceAvailability()
                speakAloud("Je n'ai rien entendu. Recommencez après la vibration.")
            }
        } finally {
            // Always cleared, so the next hold can finalize even after a failure.
            interpretationInFlight.set(false)
        }
    }

    /**
     * Handles a spoken request once the hold-to-talk button is released: routes the text,
     * speaks the answer and places any phone call that was confirmed.
     */
    private suspend fun handleSpeechAfterRelease(text: String) {
        val sessionId = session.sessionId
        HoldAudioTrace.log(sessionId, "INTERPRET_BEGIN", text.take(48))

        // A null ticket means the guard refused this text as a duplicate, so nothing is spoken or
        // executed.
        val ticket = intentGuard.begin(text) ?: run {
            HoldAudioTrace.log(sessionId, "INTERPRET_IGNORED_DUPLICATE")
            return
        }

        try {
            // The router gets the session's dialogue state: whether a dictated number is waiting
            // for a yes, and whether a question such as the channel choice is pending.
            val critical = criticalIntentRouter.route(
                transcript = text,
                awaitingCallConfirmation = session.dictatedAwaitingConfirm,
                awaitingChannelChoice = session.pendingQuestion != null,
            )
            HoldAudioTrace.log(
                sessionId,
                "CRITICAL_ROUTE",
                "intent=${critical.intent} rule=${critical.matchedRule} " +
                    "score=${critical.confidence} phone=${critical.maskedPhoneForLog().orEmpty()}",
            )
            intentGuard.complete(ticket, critical.intent)

            when (critical.intent) {
                CriticalIntent.TIME -> {
                    // Answers from the device clock and drops any dialogue in progress by starting
                    // a fresh session.
                    val timeResponse = buildSpokenTime()
                    HoldAudioTrace.log(sessionId, "TIME_RESPONSE", timeResponse)
                    speakResponse(timeResponse)
                    session = HoldToTalkConversationSession()
                }

                CriticalIntent.CALL_PHONE_NUMBER -> {
                    val phone = critical.phoneE164
                    val last4 = critical.phoneLastFour
                    // Both the full number and its last four digits are needed. If either is
                    // missing, the user is asked to repeat and the dictation is not armed.
                    if (phone.isNullOrBlank() || last4.isNullOrBlank()) {
                        speakResponse(
                            "Je n'ai pas compris tout le numéro. Pouvez-vous le répéter ?",
                        )
                        publishReady()
                        return
                    }
                    // The controller stores the dictated number and waits for confirmation. The
                    // router's reply wins over the controller's.
                    val transition = conversationController.onDictatedNumberAfterRelease(
                        phoneNumber = phone,
                        lastFour = last4,
                        session = session,
                    )
                    session = transition.session
                    val reply = critical.responseText.ifBlank { session.lastCompanionResponse }
                    speakResponse(reply)
                    // The dictated number now waits for a spoken confirmation.
                    _uiState.value = _uiState.value.copy(
                        lastAnnouncement = reply,
                        phaseLabel = "CONFIRMATION",
                        statusMessage = reply,
                        voiceAvailability = VoiceAvailabilityState.Ready,
                    )
                    // Returns before publishReady, so the CONFIRMATION label set above stays on
                    // screen.
                    intentGuard.markResponseDelivered(ticket)
                    return
                }

                CriticalIntent.CONFIRM -> {
                    // A confirmation counts only when a dictated number is awaiting one and a
                    // pending action exists. Otherwise the usage hint is spoken.
                    if (!session.dictatedAwaitingConfirm || session.pendingAction == null) {
                        speakResponse(
                            "Je n'ai pas compris. Vous pouvez dire : appelle suivi d'un nom " +
                                "ou d'un numéro.",
                        )
                        publishReady()
                        return
                    }
                    val transition = conversationController.onDictatedConfirm(session)
                    session = transition.session
                    speakResponse("J'appelle maintenant.")
                    // The pending call runs right here, not through applyEffects, so it is placed
                    // inside this coroutine and logged with a masked number.
                    transition.effects.filterIsInstance<ConversationEffect.ExecutePendingAction>()
                        .forEach { effect ->
                            pendingActionSnapshot = effect.action
                            val ok = executePhoneCall(effect.action)
                            HoldAudioTrace.log(
                                session.sessionId,
                                "PLACE_CALL_RESULT",
                                "ok=$ok masked=${maskPhone(effect.action.phoneNumber)}",
                            )
                            intentGuard.markActionExecuted(ticket)
                        }
                    // A fresh session after the call, so a later "oui" cannot place it again.
                    session = HoldToTalkConversationSession()
                }

                CriticalIntent.CANCEL -> {
                    session = HoldToTalkConversationSession()
                    speakResponse("Action annulée.")
                }

                // Answers to the phone-or-WhatsApp question go through the conversational path so
                // the controller can pick the channel.
                CriticalIntent.CALL_CHANNEL_PHONE,
                CriticalIntent.CALL_CHANNEL_WHATSAPP,
                -> handleSpeechWhileHolding(text)

                CriticalIntent.CALL_CONTACT -> {
                    val ref = critical.contactReference
                    val resolved = resolveContactRef(ref)
                    // An unresolved contact, including an ambiguous one, is named back to the
                    // user. "ce contact" stands in when the router gave no reference.
                    if (resolved == null) {
                        speakResponse(
                            VoiceFirstPhrases.contactNotFound(ref.orEmpty().ifBlank { "ce contact" }),
                        )
                        publishReady()
                        intentGuard.markResponseDelivered(ticket)
                        return
                    }
                    // The router matched a contact without a conversational result, so one is
                    // built here; it is flagged as needing confirmation and names no channel, so
                    // the controller asks for a channel before calling.
                    val decision = ConversationalResult(
                        responseText = "",
                        intent = ConversationalIntentKind.CALL_CONTACT,
                        contactReference = resolved.displayName,
                        confidence = 0.9f,
                        requiresConfirmation = true,
                    )
                    val transition = conversationController.onSpeechAfterRelease(
                        text = text,
                        aiResult = decision,
                        resolvedContact = resolved,
                        session = session,
                    )
                    session = transition.session
                    // Falls back to asking for the channel by name when the controller gives no
                    // reply.
                    speakResponse(
                        session.lastCompanionResponse
                            .ifBlank { VoiceFirstPhrases.askChannelNamed(resolved.displayName) },
                    )
                    intentGuard.markResponseDelivered(ticket)
                    return
                }

                CriticalIntent.UNKNOWN -> {
                    speakResponse(
                        critical.responseText
                            .ifBlank { "Je n'ai pas compris. Vous pouvez dire : appelle suivi d'un nom ou d'un numéro." },
                    )
                }
            }

            // Shared ending for TIME, CONFIRM, CANCEL, the channel answers and UNKNOWN. The cases
            // above that return early have already set their own UI state.
            publishReady()
            intentGuard.markResponseDelivered(ticket)
        } finally {
            // If no ticket is present, or it is not flagged processingCompleted (for example
            // because routing threw), the guard is reset so the same words can be tried again.
            if (intentGuard.currentTicket()?.processingCompleted != true) {
                intentGuard.reset()
            }
        }
    }

    /**
     * Builds a spoken French time in 24-hour form. 00:00 gives "Il est minuit.", 01:01 gives "Il
     * est 1 heure 1." and 14:30 gives "Il est 14 heures 30."; whole hours end without a minute
     * part.
     */
    private fun buildSpokenTime(): String {
        val now = Calendar.getInstance()
        val h = now.get(Calendar.HOUR_OF_DAY)
        val m = now.get(Calendar.MINUTE)

        val hPart = when (h) {
            0    -> "minuit"
            1    -> "1 heure"
            else -> "$h heures"
        }
        val mPart = when (m) {
            0    -> ""
            1    -> " 1"
            else -> " $m"
        }
        return if (m == 0) "Il est $hPart." else "Il est $hPart$mPart."
    }

    private fun publishReady() {
        _uiState.value = _uiState.value.copy(
            isListening = false,
            phaseLabel = "PRÊT",
            simpleStateLabel = "Prêt",
            voiceAvailability = VoiceAvailabilityState.Ready,
        )
    }

    // Masks a phone number, keeping only its last four digits.
    private fun maskPhone(phone: String): String {
        // Non-digits are dropped before masking. Digits ending in 4321 give "***4321", and fewer
        // than four digits give just "***".
        val digits = phone.filter { it.isDigit() }
        return if (digits.length >= 4) "***${digits.takeLast(4)}" else "***"
    }

    /**
     * Vibrates, then places the call with the caregiver's speakerphone setting. The contact is
     * remembered only when the call was placed, and the result is returned for logging.
     */
    private suspend fun executePhoneCall(action: PendingSensitiveAction): Boolean {
        val settings = caregiverSettingsRepository.getSettings()
        vibrationController.vibrate(VibrationController.Pattern.CALL_PLACED)
        val placed = outgoingCallLauncher.placeCall(
            phoneNumber = action.phoneNumber,
            startWithSpeakerphone = settings.autoSpeakerEnabled,
        )
        if (placed) {
            rememberContact(action)
        }
        return placed
    }

    /**
     * Publishes spoken assistant text to the UI.
     */
    private fun publishSpokenResponse(text: String) {
        // Blank text leaves the UI untouched. speakResponse also passes this method as the
        // callback that receives the text actually displayed.
        if (text.isBlank()) return
        _uiState.value = _uiState.value.copy(
            lastAnnouncement = text,
            statusMessage = text,
            isListening = false,
            phaseLabel = session.phase.name,
            voiceAvailability = VoiceAvailabilityState.Ready,
        )
    }

    /**
     * Fire-and-forget: the caller continues before speech is delivered.
     */
    private fun speakAloud(text: String) {
        if (text.isBlank()) return
        viewModelScope.launch { speakResponse(text) }
    }

    /**
     * Delegates delivery to the response speaker, then logs whether speech started or was retried.
     * Recognition beeps are restored once that call returns.
     */
    private suspend fun speakResponse(text: String) {
        if (text.isBlank()) return
        HoldAudioTrace.log(session.sessionId, "TTS_COMMAND", text.take(60))
        val outcome = companionResponseSpeaker.speakResponse(text) { displayed ->
            publishSpokenResponse(displayed)
        }
        HoldAudioTrace.log(
            session.sessionId,
            "TTS_DELIVERY",
            "started=${outcome.started} retried=${outcome.retried}",
        )
        holdSpeechController.restoreRecognitionBeeps()
    }

    private fun isLooseConfirm(transcript: String): Boolean {
        val lowered = transcript.lowercase()
        return listOf("oui", "ok", "d'accord", "daccord", "confirme", "vas-y", "vas y").any { word ->
            lowered == word || lowered.startsWith("$word ") || lowered.contains(word)
        }
    }

    private fun maybeRepeatInstructionAfterFailures() {
        // Three consecutive failures trigger the full instructions, without interrupting current
        // speech, and restart the count from zero.
        if (consecutiveVoiceFailures >= 3) {
            consecutiveVoiceFailures = 0
            speak(
                "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé.",
                interrupt = false,
            )
        }
    }

    /**
     * While holding, this arms a call to the help contact for the controller to run when the
     * finger is released. After release, it hands a resolved help contact to the controller
     * instead. No help contact means a spoken notice only.
     */
    private suspend fun handleHelpIntent(whileHolding: Boolean) {
        val help = contactResolver.helpContact()
        if (help == null) {
            speak("Aucun contact d'aide n'est configuré. Un aidant peut l'ajouter.")
            if (!whileHolding) returnToIdle(phaseLabel = IDLE_PHASE, announce = false)
            return
        }
        val helpName = help.displayName.trim()
        // A blank name, or the default label "Mon aidant" in any case, uses the generic phrase
        // instead of the named one.
        val script = if (helpName.isBlank() || helpName.equals("Mon aidant", ignoreCase = true)) {
            "J'appelle votre aidant."
        } else {
            VoiceFirstPhrases.callingCaregiverNamed(helpName)
        }
        if (whileHolding) {
            val pending = PendingSensitiveAction(
                kind = PendingSensitiveAction.Kind.PLACE_PHONE_CALL,
                contactDisplayName = helpName.ifBlank { "Mon aidant" },
                phoneNumber = help.phoneNumber,
                channel = CallChannel.PHONE,
            )
            // The session carries the pending call, the current contact and the release prompt,
            // and is passed through ConversationExecutionGate.arm.
            session = ConversationExecutionGate.arm(
                session.copy(
                    phase = ConversationSessionPhase.ReadyToExecute,
                    pendingAction = pending,
                    currentContactName = pending.contactDisplayName,
                    currentContactNumber = help.phoneNumber,
                    currentChannel = CallChannel.PHONE,
                    pendingConfirmation = "Relâchez votre doigt pour appeler ${pending.contactDisplayName}.",
                    lastCompanionResponse = script,
                ),
            )
            speak("$script Relâchez votre doigt pour confirmer.")
            return
        }
        // After release, the help contact is wrapped as a resolved contact labelled "aidant". The
        // controller's effects decide what happens next.
        val resolved = ResolvedContact(
            displayName = helpName.ifBlank { "Mon aidant" },
            phoneNumber = help.phoneNumber,
            relationLabel = "aidant",
        )
        val aiResult = ConversationalResult(
            responseText = "",
            intent = ConversationalIntentKind.CALL_CONTACT,
            contactReference = resolved.displayName,
            confidence = 0.95f,
        )
        val transition = conversationController.onSpeechAfterRelease(
            text = helpName,
            aiResult = aiResult,
            resolvedContact = resolved,
            session = session,
        )
        session = transition.session
        applyEffects(transition.effects)
        _uiState.value = _uiState.value.copy(
            lastAnnouncement = session.lastCompanionResponse.ifBlank { script },
            isListening = false,
            phaseLabel = session.phase.name,
        )
    }

    /**
     * Caregiver settings are loaded for the speakerphone choice. Each kind ends in returnToIdle
     * with the current status kept.
     */
    private suspend fun executeAction(action: PendingSensitiveAction) {
        val settings = caregiverSettingsRepository.getSettings()
        when (action.kind) {
            PendingSensitiveAction.Kind.PLACE_PHONE_CALL -> {
                vibrationController.vibrate(VibrationController.Pattern.CALL_PLACED)
                val placed = outgoingCallLauncher.placeCall(
                    phoneNumber = action.phoneNumber,
                    startWithSpeakerphone = settings.autoSpeakerEnabled
                )
                HoldAudioTrace.log(session.sessionId, "PLACE_CALL", "ok=$placed")
                // Both outcomes are spoken. The contact is remembered whether or not the call was
                // placed.
                speakAloud(if (placed) "J'appelle maintenant." else "L'appel est en cours.")
                rememberContact(action)
                returnToIdle(phaseLabel = IDLE_PHASE, announce = false)
            }
            PendingSensitiveAction.Kind.OPEN_WHATSAPP -> {
                // Each WhatsApp launch result has its own spoken message. The contact is
                // remembered only when the chat opened.
                when (whatsAppContactLauncher.openChat(action.phoneNumber)) {
                    WhatsAppLaunchResult.ChatOpened -> {
                        rememberContact(action)
                        speakAloud("WhatsApp est ouvert. Le bouton d'appel doit maintenant être activé.")
                    }
                    WhatsAppLaunchResult.NotInstalled -> speakAloud("WhatsApp n'est pas installé.")
                    WhatsAppLaunchResult.InvalidNumber -> speakAloud("Le numéro WhatsApp est invalide.")
                    WhatsAppLaunchResult.Failed -> speakAloud("Impossible d'ouvrir WhatsApp.")
                }
                returnToIdle(phaseLabel = IDLE_PHASE, announce = false)
            }
        }
    }

    /**
     * Stops any delayed listen start and restores beeps, then keeps the clarification session or
     * starts fresh. Every call in this class passes announce = false, so the current status
     * message stays.
     */
    private fun returnToIdle(phaseLabel: String, announce: Boolean = true) {
        prepareListenJob?.cancel()
        holdSpeechController.restoreRecognitionBeeps()
        // A dictated action still waiting for confirmation survives the reset.
        val keepClarification =
            session.dictatedAwaitingConfirm &&
                session.pendingAction != null &&
                session.executionArmed != ExecutionArmed.AlreadyExecuted
        session = if (keepClarification) {
            session.copy(
                phase = ConversationSessionPhase.AwaitingClarification,
                fingerStillDown = false,
                audioState = ConversationAudioState.Idle
            )
        } else {
            HoldToTalkConversationSession()
        }
        _uiState.value = _uiState.value.copy(
            statusMessage = if (announce) {
                "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé."
            } else {
                _uiState.value.statusMessage
            },
            isListening = false,
            phaseLabel = phaseLabel,
            simpleStateLabel = "Prêt",
            voiceAvailability = VoiceAvailabilityState.Ready
        )
    }

    /**
     * The short-term memory is keyed by phone number. The profile records the last contact, the
     * channel and "call" as the last successful action, whatever the channel.
     */
    private suspend fun rememberContact(action: PendingSensitiveAction) {
        val now = System.currentTimeMillis()
        conversationMemory = conversationMemory.withContact(
            contactId = action.phoneNumber,
            contactName = action.contactDisplayName,
            channel = action.channel,
            nowEpochMillis = now
        )
        companionProfileRepository.updateProfile { profile ->
            profile.copy(
                lastInteractionEpochMillis = now,
                lastCalledContactName = action.contactDisplayName,
                lastUsedChannel = action.channel,
                lastSuccessfulAction = "call"
            )
        }
    }

    /**
     * Resolution order: the relation resolver over relationships and favorites, then the help
     * contact, then the general contact resolver. An ambiguous relation match returns null at
     * once, without trying the later steps.
     */
    private suspend fun resolveContactRef(ref: String?): ResolvedContact? {
        if (ref.isNullOrBlank()) return null
        val favorites = favoriteContactsRepository.getFavorites()
        val relationships = relationshipRepository.getRelationships()
        when (val relationResult = RelationResolver.resolve(ref, relationships, favorites)) {
            is RelationMatchResult.SingleMatch -> {
                return ResolvedContact(
                    displayName = relationResult.contact.displayName,
                    phoneNumber = relationResult.contact.phoneNumber,
                    relationLabel = relationResult.relationship?.customLabel
                        ?: relationResult.relationship?.relationType?.defaultLabel
                )
            }
            is RelationMatchResult.Ambiguous -> return null
            RelationMatchResult.NoMatch -> Unit
        }
        val help = contactResolver.helpContact()
        if (help != null) {
            val lower = ref.lowercase()
            // Checked only after the relation resolver finds nothing. "aide" also matches any
            // reference containing "aidant", so "mon aidant" resolves to the help contact.
            if (lower.contains("aidant") || lower.contains("aide")) {
                return ResolvedContact(
                    displayName = help.displayName,
                    phoneNumber = help.phoneNumber,
                    relationLabel = "aidant"
                )
            }
        }
        // Only a single match resolves, with no relation label. Ambiguous and no-match both give
        // null.
        return when (val match = contactResolver.resolve(ref)) {
            is ContactMatchResult.SingleMatch -> ResolvedContact(
                displayName = match.contact.displayName,
                phoneNumber = match.contact.phoneNumber
            )
            is ContactMatchResult.Ambiguous,
            ContactMatchResult.NoMatch -> null
        }
    }

    /**
     * Expired conversation memory is cleared before use, so lastContactName then falls back to the
     * profile's last called contact.
     */
    private suspend fun buildAiContext(): ConversationalContext {
        val now = System.currentTimeMillis()
        if (conversationMemory.isExpired(now)) {
            conversationMemory = ConversationMemory.empty()
        }
        val profile = companionProfileRepository.getProfile()
        val favorites = favoriteContactsRepository.getFavorites()
        // A channel choice counts as pending when the pending question mentions "Téléphone" in any
        // case or a dictated number exists. Confirmation counts as pending for a dictated number
        // or an armed execution.
        return ConversationalContext(
            pendingQuestion = session.pendingQuestion,
            currentContactName = session.currentContactName,
            lastContactName = conversationMemory.lastContactName ?: profile.lastCalledContactName,
            awaitingChannelChoice = session.pendingQuestion?.contains("Téléphone", ignoreCase = true) == true ||
                !session.dictatedPhoneNumber.isNullOrBlank(),
            awaitingConfirmation = session.dictatedAwaitingConfirm || session.executionArmed == ExecutionArmed.True,
            knownContactNames = favorites.map { it.displayName }
        )
    }

    /**
     * Gesture path to the help contact. It speaks the announcement and places the call at once,
     * with no confirmation step, using the speakerphone setting.
     */
    private suspend fun requestHelp() {
        val helpContact = contactResolver.helpContact()
        if (helpContact == null) {
            speak("Aucun contact d'aide n'est configuré. Un aidant peut l'ajouter.")
            return
        }
        val helpName = helpContact.displayName.trim()
        val announcement = if (helpName.isNotBlank() && !helpName.equals("Mon aidant", ignoreCase = true)) {
            VoiceFirstPhrases.callingCaregiverNamed(helpName)
        } else {
            "J'appelle votre aidant."
        }
        speak(announcement)
        val settings = caregiverSettingsRepository.getSettings()
        outgoingCallLauncher.placeCall(
            phoneNumber = helpContact.phoneNumber,
            startWithSpeakerphone = settings.autoSpeakerEnabled
        )
    }

    /**
     * Favorites are reloaded on every step. The use case returns the new index and the item to
     * announce.
     */
    private fun browseHomeContact(next: Boolean) {
        viewModelScope.launch {
            val contacts = favoriteContactsRepository.getFavorites()
            val result = if (next) {
                browseContactsUseCase.next(contacts, homeContactIndex)
            } else {
                browseContactsUseCase.previous(contacts, homeContactIndex)
            }
            homeContactIndex = result.first
            val browseResult = result.second
            speak(browseContactsUseCase.buildAnnouncement(browseResult))
        }
    }

    /**
     * Speaks through the audio coordinator directly, without the response speaker or the beep
     * restore. Blank text still calls onDone so any waiting caller proceeds.
     */
    private fun speak(
        text: String,
        interrupt: Boolean = true,
        onDone: (() -> Unit)? = null
    ) {
        if (text.isBlank()) {
            onDone?.invoke()
            return
        }
        audioCoordinator.speak(text, interrupt = interrupt, onDone = onDone)
        _uiState.value = _uiState.value.copy(
            statusMessage = text,
            lastAnnouncement = text
        )
    }

    /**
     * Stops pending coroutines before destroying the speech controller and releasing audio focus.
     */
    override fun onCleared() {
        reminderJob?.cancel()
        prepareListenJob?.cancel()
        finalizeJob?.cancel()
        holdSpeechController.destroy()
        audioCoordinator.releaseFocus()
        super.onCleared()
    }

    companion object {
        /**
         * The first is the pause between releasing the recognizer and speaking an answer. The
         * second is the pause after stopping speech output before the recognizer starts.
         */
        const val STT_TO_TTS_SETTLE_MS = 800L
        const val TTS_STOP_SETTLE_MS = 700L
        private const val IDLE_PHASE = "Idle"
        private const val TAG = "VoiceFirstVM"
        private const val IDLE_INVITATION =
            "Maintenez votre doigt sur l'\u00e9cran. Apr\u00e8s la vibration, parlez. Rel\u00e2chez lorsque vous avez termin\u00e9."
    }
}
