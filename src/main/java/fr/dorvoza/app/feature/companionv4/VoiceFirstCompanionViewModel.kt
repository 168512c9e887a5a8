package fr.dorvoza.app.feature.companionv4

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.ai.ConversationalAiProvider
import fr.dorvoza.app.core.audio.CompanionAudioCoordinator
import fr.dorvoza.app.core.contacts.ContactResolver
import fr.dorvoza.app.core.conversation.ConversationTimingPolicy
import fr.dorvoza.app.core.conversation.HoldToTalkConversationController
import fr.dorvoza.app.core.conversation.HoldToTalkConversationSession
import fr.dorvoza.app.core.conversation.PendingSensitiveAction
import fr.dorvoza.app.core.intent.CriticalIntentRouter
import fr.dorvoza.app.core.intent.IntentProcessingGuard
import fr.dorvoza.app.core.memory.ConversationMemory
import fr.dorvoza.app.core.profile.CompanionProfileRepository
import fr.dorvoza.app.core.profile.RelationshipRepository
import fr.dorvoza.app.core.speech.HoldToTalkSpeechController
import fr.dorvoza.app.core.speech.VoiceAvailabilityState
import fr.dorvoza.app.core.speech.VoiceDiagnosticEngine
import fr.dorvoza.app.core.speech.VoiceDiagnosticResult
import fr.dorvoza.app.core.system.DeviceStatusReader
import fr.dorvoza.app.core.telecom.CallController
import fr.dorvoza.app.core.telecom.OutgoingCallLauncher
import fr.dorvoza.app.core.touch.HoldGestureDecision
import fr.dorvoza.app.core.touch.SessionTerminalGuard
import fr.dorvoza.app.core.tts.CompanionResponseSpeaker
import fr.dorvoza.app.core.vibration.VibrationController
import fr.dorvoza.app.core.whatsapp.WhatsAppContactLauncher
import fr.dorvoza.app.domain.contacts.BrowseContactsUseCase
import fr.dorvoza.app.domain.repository.CallHistoryRepository
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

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
     * Shared by all intent handling in this view model so only one intent is processed at a time.
     */
    private val intentGuard = IntentProcessingGuard()

    private val _uiState = MutableStateFlow(VoiceFirstUiState())
    val uiState: StateFlow<VoiceFirstUiState> = _uiState

    private val _navigationEvent = MutableStateFlow<VoiceFirstNavigationEvent?>(null)
    val navigationEvent: StateFlow<VoiceFirstNavigationEvent?> = _navigationEvent

    private var session = HoldToTalkConversationSession()
    private var conversationMemory = ConversationMemory.empty()
    private var hasGreeted = false
    private var reminderJob: Job? = null
    private var timingPolicy = ConversationTimingPolicy()

    /**
     * Atomic flags guard against overlapping interpretation or listen starts when gesture
     * callbacks and coroutines race.
     */
    private val interpretationInFlight = AtomicBoolean(false)
    private val listenStartToken = AtomicBoolean(false)
    private var finalizeJob: Job? = null
    private var prepareListenJob: Job? = null
    private var speechDetected = false
    private var consecutiveVoiceFailures = 0
    private var homeContactIndex = 0
    private var pendingActionSnapshot: PendingSensitiveAction? = null
    private var lastVoiceDiagnostic: VoiceDiagnosticResult = VoiceDiagnosticResult()
    private val terminalGuard = SessionTerminalGuard()

    /**
     * Navigation is a single slot: the UI must clear it after handling, or the same event stays
     * visible to new collectors.
     */
    fun consumeNavigationEvent() {
        _navigationEvent.value = null
    }

    fun refreshVoiceAvailability() {
        // Diagnoses with no argument and caches the result so lastVoiceDiagnostic() and the
        // greeting check read the same snapshot the UI shows.
        val diagnostic = voiceDiagnosticEngine.diagnose(null)
        lastVoiceDiagnostic = diagnostic
        holdSpeechController.refreshDiagnostic()
        _uiState.value = _uiState.value.copy(
            voiceAvailability = diagnostic.availability,
            statusLabel = when (diagnostic.availability) {
                // Only the three listed failure states read "À réessayer"; every other non-Ready
                // state still shows "Prêt".
                VoiceAvailabilityState.Ready -> "Prêt"
                VoiceAvailabilityState.PermissionDenied,
                VoiceAvailabilityState.GlobalMicDisabled,
                VoiceAvailabilityState.NoRecognizer,
                -> "À réessayer"
                else -> "Prêt"
            },
            // Falls back to the hold instructions when the diagnostic has no message.
            bannerTitle = when (diagnostic.availability) {
                // Ready always shows the fixed hold instructions, even when the diagnostic carries
                // a message; other states prefer the diagnostic's own message.
                VoiceAvailabilityState.Ready ->
                    "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé."
                else -> diagnostic.userFacingMessage.ifBlank {
                    "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé."
                }
            },
        )
    }

    fun lastVoiceDiagnostic(): VoiceDiagnosticResult = lastVoiceDiagnostic

    fun announceGreeting() {
        viewModelScope.launch {
            audioCoordinator.refreshTalkBackMode()
            // Runs before the greeting so the NoRecognizer check below sees a fresh diagnostic
            // rather than the default empty result.
            refreshVoiceAvailability()
            val settings = caregiverSettingsRepository.getSettings()
            // Replaces the whole policy from caregiver settings on each greeting, so values
            // changed by a caregiver take effect the next time this runs.
            timingPolicy = ConversationTimingPolicy(
                holdPromptSecondsAfterConnect = settings.holdPromptSpeakAfterMs,
                sessionMaxDurationMs = settings.holdMaxSessionDurationMs,
                incomingCallRepeatMs = settings.incomingCallAnnouncementRepeatMs,
            )
            val profile = companionProfileRepository.getProfile()
            // The profile's first name wins; the caregiver's setting is used only when the profile
            // name is blank. If both are blank the greeting omits the name.
            val name = profile.firstName.ifBlank { settings.userFirstName }
            val greeting = if (name.isNotBlank()) {
                "Bonjour $name. Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé."
            } else {
                "Bonjour. Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé."
            }
            // Set before speaking, so the flag is already true while the greeting is still
            // playing.
            hasGreeted = true
            // The banner keeps only the instructions; the spoken greeting adds the name, which is
            // stored separately in userFirstName.
            _uiState.value = _uiState.value.copy(
                userFirstName = name,
                companionName = profile.companionName,
                bannerTitle = "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé.",
                batteryPercent = deviceStatusReader.batteryLevelPercent(),
            )
            speak(greeting)
            // Speaks a second notice after the greeting only when no recognizer exists, pointing
            // the user to gestures instead of voice.
            if (lastVoiceDiagnostic.availability == VoiceAvailabilityState.NoRecognizer) {
                speak("Le service vocal doit être vérifié par un aidant. Les gestes restent disponibles.", false)
            }
        }
    }

    fun onHoldDecision(decision: HoldGestureDecision) {
        // HoldContinued is ignored on purpose; only start, release, cancel and short press change
        // state.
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

    companion object {
        /**
         * Pause between speech recognition ending and text-to-speech starting, in milliseconds.
         */
        const val STT_TO_TTS_SETTLE_MS = 800L
        /**
         * Pause after stopping text-to-speech before another audio step, in milliseconds.
         */
        const val TTS_STOP_SETTLE_MS = 700L
    }
}
