/*
 * Backs a caregiver settings screen by joining two sources of state: persisted CaregiverSettings
 * from the repository, and a separately held CaregiverSettingsScreenState filled from device
 * probes and from test outcomes. Every setter goes through updateSettings, which writes in a
 * coroutine, so settings.value can lag behind a write. The voice test methods refresh the voice
 * diagnostic before they read it, then put their outcome in speechRecognitionResult for the
 * screen. The two export methods build text reports and store them in screen state fields for the
 * UI to share.
 */
package fr.dorvoza.app.feature.caregiver

import android.content.Intent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import fr.dorvoza.app.core.diagnostics.DiagnosticsReporter
import fr.dorvoza.app.core.gestures.GestureConfiguration
import fr.dorvoza.app.core.hardware.ExitGestureConflictDetector
import fr.dorvoza.app.core.hardware.ExitGestureMode
import fr.dorvoza.app.core.launcher.LauncherStateController
import fr.dorvoza.app.core.permissions.PermissionCoordinator
import fr.dorvoza.app.core.speech.SpeechErrorCodes
import fr.dorvoza.app.core.speech.SpeechRecognitionManager
import fr.dorvoza.app.core.speech.VoiceDiagnosticEngine
import fr.dorvoza.app.core.telecom.DialerRoleManager
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.core.whatsapp.WhatsAppAvailabilityChecker
import fr.dorvoza.app.domain.model.CaregiverSettings
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import fr.dorvoza.app.feature.onboarding.InstallationProgressRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CaregiverSettingsViewModel(
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
    private val favoriteContactsRepository: FavoriteContactsRepository,
    private val voiceFeedbackManager: VoiceFeedbackManager,
    private val speechRecognitionManager: SpeechRecognitionManager,
    private val dialerRoleManager: DialerRoleManager,
    private val permissionCoordinator: PermissionCoordinator,
    private val diagnosticsReporter: DiagnosticsReporter,
    private val launcherStateController: LauncherStateController,
    private val whatsAppAvailabilityChecker: WhatsAppAvailabilityChecker,
    private val installationProgressRepository: InstallationProgressRepository,
    private val voiceDiagnosticEngine: VoiceDiagnosticEngine,
    private val exitGestureConflictDetector: ExitGestureConflictDetector,
) : ViewModel() {

    /**
     * SharingStarted.Eagerly starts collecting when the view model is built. Until the repository
     * emits, the value is a default CaregiverSettings(), so any read made right after construction
     * sees defaults rather than the stored values.
     */
    val settings: StateFlow<CaregiverSettings> =
        caregiverSettingsRepository
            .observeSettings()
            .stateIn(viewModelScope, SharingStarted.Eagerly, CaregiverSettings())

    /**
     * Each update below replaces the whole value with a copy of the current one. Fields an update
     * does not name keep their earlier values, such as the voice diagnostic during a device
     * refresh.
     */
    private val _screenState = MutableStateFlow(CaregiverSettingsScreenState())
    val screenState: StateFlow<CaregiverSettingsScreenState> = _screenState

    /**
     * Runs one probe so the role, permission and exit-gesture fields are filled on first display.
     * Later device changes, such as after a role request returns, show up only when
     * refreshDeviceState is called again.
     */
    init {
        refreshDeviceState()
    }

    fun refreshDeviceState() {
        val launcherState = launcherStateController.refresh()
        val exitGestureDecision = exitGestureConflictDetector.currentDecision()
        // This when has no else branch, so a new ExitGestureMode value needs its own label here
        // before this expression compiles.
        val exitGestureLabel =
            when (exitGestureDecision.mode) {
                ExitGestureMode.DUAL_VOLUME_KEYS ->
                    "Deux touches de volume"
                ExitGestureMode.SINGLE_VOLUME_KEY_FALLBACK ->
                    "Volume + seul"
            }
        // Only device-derived fields are replaced, so speech test results, the voice diagnostic
        // and the exported reports survive a refresh.
        _screenState.value = _screenState.value.copy(
            dialerRoleGranted = launcherState.isDefaultDialer,
            homeRoleGranted = launcherState.isDefaultHome,
            homeRoleAvailable = launcherState.homeRoleAvailable,
            permissions = permissionCoordinator.snapshot(),
            whatsAppAvailable = whatsAppAvailabilityChecker.isAnyWhatsAppInstalled(),
            fastExitModeLabel = exitGestureLabel,
        )
    }

    /**
     * A null return means the controller could not build a request, and the caller has nothing to
     * launch.
     */
    fun createDialerRoleRequestIntent(): Intent? = launcherStateController.createDialerRoleRequestIntent()

    fun createHomeRoleRequestIntent(): Intent? = launcherStateController.createHomeRoleRequestIntent()

    fun openClassicAndroidExit(): Boolean = launcherStateController.openClassicAndroidExit()

    fun openDefaultDialerAppSelector(): Boolean = launcherStateController.openDefaultDialerAppSelector()

    fun announceBeforeRestoringSamsungDialer() {
        voiceFeedbackManager.speak(
            text =
                "Le sélecteur d'application Téléphone va s'ouvrir. " +
                    "Choisissez Téléphone pour restaurer l'application du fabricant.",
        )
    }

    /**
     * Reads the cached dialerRoleGranted flag instead of asking the device. Call
     * refreshDeviceState first, or the spoken message can describe the role as it was at the last
     * refresh.
     */
    fun announceDialerRoleState() {
        val message =
            if (screenState.value.dialerRoleGranted) {
                "Allô Papa est toujours l'application Téléphone par défaut. Aucun changement effectué."
            } else {
                "Le téléphone du fabricant est maintenant l'application Téléphone par défaut."
            }
        voiceFeedbackManager.speak(text = message)
    }

    fun setAutoSpeaker(enabled: Boolean) {
        updateSettings { current -> current.copy(autoSpeakerEnabled = enabled) }
    }

    fun setConfirmBeforeCall(enabled: Boolean) {
        updateSettings { current -> current.copy(confirmBeforeCall = enabled) }
    }

    fun setDoubleTapToAnswer(enabled: Boolean) {
        updateSettings { current -> current.copy(doubleTapToAnswer = enabled) }
    }

    fun setLongPressToReject(enabled: Boolean) {
        updateSettings { current -> current.copy(longPressToReject = enabled) }
    }

    fun setImmediateHelp(enabled: Boolean) {
        updateSettings { current -> current.copy(immediateHelpCallWithoutConfirmation = enabled) }
    }

    fun setAnnounceUnknownDigits(enabled: Boolean) {
        updateSettings { current -> current.copy(announceUnknownNumberDigits = enabled) }
    }

    /**
     * The name is stored trimmed, so "  Marie " is saved as "Marie". An all-whitespace input is
     * saved as an empty string.
     */
    fun setUserFirstName(name: String) {
        updateSettings { current ->
            current.copy(userFirstName = name.trim())
        }
    }

    fun setLauncherPreference(enabled: Boolean) {
        updateSettings { current -> current.copy(launcherPreferenceEnabled = enabled) }
    }

    /**
     * The window is clamped to the GestureConfiguration bounds. A value below
     * MIN_MULTI_TAP_WINDOW_MS is stored as that minimum, and one above the maximum is stored as
     * the maximum.
     */
    fun setGestureMultiTapWindowMs(value: Long) {
        updateSettings { current ->
            current.copy(gestureMultiTapWindowMs = value.coerceIn(GestureConfiguration.MIN_MULTI_TAP_WINDOW_MS, GestureConfiguration.MAX_MULTI_TAP_WINDOW_MS))
        }
    }

    /**
     * The long-press threshold is clamped the same way, to the GestureConfiguration long-press
     * bounds.
     */
    fun setGestureLongPressThresholdMs(value: Long) {
        updateSettings { current ->
            current.copy(gestureLongPressThresholdMs = value.coerceIn(GestureConfiguration.MIN_LONG_PRESS_MS, GestureConfiguration.MAX_LONG_PRESS_MS))
        }
    }

    /**
     * The value is clamped to 2_000..15_000 ms. For example, 500 is stored as 2_000, 20_000 as
     * 15_000, and 7_000 is kept as is.
     */
    fun setVolumeFirstStageThresholdMs(value: Long) {
        updateSettings { current ->
            current.copy(volumeFirstStageThresholdMs = value.coerceIn(2_000L, 15_000L))
        }
    }

    /**
     * The value is clamped to 1_000..10_000 ms, so 0 is stored as 1_000 and 12_000 as 10_000.
     */
    fun setVolumeExtraHoldMs(value: Long) {
        updateSettings { current ->
            current.copy(volumeExtraHoldMs = value.coerceIn(1_000L, 10_000L))
        }
    }

    /**
     * The stored rate is not clamped, unlike the timing setters.
     */
    fun setSpeechRate(rate: Float) {
        updateSettings { current -> current.copy(speechRate = rate) }
        // The write above runs in a coroutine and may not be visible yet, so the new rate is
        // passed directly. The pitch comes from settings.value, which may still hold the older
        // stored pitch or the defaults.
        voiceFeedbackManager.updateVoiceSettings(rate = rate, pitch = settings.value.speechPitch)
    }

    /**
     * Each call launches its own coroutine in viewModelScope and hands the transform to the
     * repository to apply. The call returns before the write ends, and the write is cancelled if
     * the view model is cleared first.
     */
    fun updateSettings(transform: (CaregiverSettings) -> CaregiverSettings) {
        viewModelScope.launch {
            caregiverSettingsRepository.updateSettings(transform)
        }
    }

    fun testTextToSpeech() {
        voiceFeedbackManager.speak(
            text =
                "Ceci est un test de la voix d'Allô Papa. Si vous entendez cette phrase clairement, tout fonctionne.",
        )
    }

    /**
     * The refresh comes first so the availability flags are current. A null diagnostic does not
     * block listening; only a diagnostic showing both the standard and the on-device recognizer
     * unavailable stops the test early.
     */
    fun testSpeechRecognition() {
        refreshVoiceDiagnostic()
        val diagnostic = _screenState.value.voiceDiagnostic
        if (diagnostic != null &&
            !diagnostic.standardRecognizerAvailable &&
            !diagnostic.onDeviceRecognizerAvailable
        ) {
            _screenState.value =
                _screenState.value.copy(
                    speechRecognitionResult = "Aucun service de reconnaissance vocale n'est disponible sur ce téléphone.",
                )
            return
        }
        _screenState.value = _screenState.value.copy(speechRecognitionResult = "Écoute en cours…")
        // The callback runs once per recognizer event. Each event that produces a message replaces
        // the displayed text and then runs the diagnostic again.
        speechRecognitionManager.startListening { event ->
            // Partial results, RMS changes and end of listening leave the message untouched.
            val message =
                when (event) {
                    is SpeechRecognitionManager.Event.Result ->
                        "Reconnu : « ${event.text} »"
                    is SpeechRecognitionManager.Event.PartialResult ->
                        return@startListening
                    // NoMatch, ListeningStarted, BeginningOfSpeech and ListeningEnded are compared
                    // as single values, while the other events are matched by type because they
                    // carry data.
                    SpeechRecognitionManager.Event.NoMatch ->
                        "Je n'ai pas compris. Recommencez après la vibration."
                    is SpeechRecognitionManager.Event.Error ->
                        "Erreur : ${SpeechErrorCodes.format(event.code)}"
                    SpeechRecognitionManager.Event.ListeningStarted ->
                        "onReadyForSpeech reçu — écoute…"
                    SpeechRecognitionManager.Event.BeginningOfSpeech ->
                        "onBeginningOfSpeech reçu"
                    is SpeechRecognitionManager.Event.RmsChanged ->
                        return@startListening
                    is SpeechRecognitionManager.Event.EngineSelected ->
                        "Moteur : ${event.type} (${event.serviceComponent})"
                    SpeechRecognitionManager.Event.ListeningEnded ->
                        return@startListening
                }
            _screenState.value = _screenState.value.copy(speechRecognitionResult = message)
            refreshVoiceDiagnostic()
        }
    }

    fun refreshVoiceDiagnostic() {
        // The previous diagnostic, null on the first call, is handed to diagnose, and the result
        // replaces it in screen state.
        val diagnostic = voiceDiagnosticEngine.diagnose(_screenState.value.voiceDiagnostic)
        _screenState.value = _screenState.value.copy(voiceDiagnostic = diagnostic)
    }

    fun testMicrophonePermission() {
        refreshVoiceDiagnostic()
        // With no diagnostic, the method ends here: nothing is spoken and the displayed result is
        // left unchanged.
        val diagnostic = _screenState.value.voiceDiagnostic ?: return
        val message =
            buildString {
                // The displayed line has the form "Permission=true AppOps=false GlobalMic=true".
                append("Permission=${diagnostic.permissionGranted} ")
                append("AppOps=${diagnostic.appOpAllowed} ")
                append("GlobalMic=${diagnostic.globalMicEnabled}")
            }
        _screenState.value = _screenState.value.copy(speechRecognitionResult = message)
        voiceFeedbackManager.speak(
            if (diagnostic.permissionGranted && diagnostic.appOpAllowed) {
                if (!diagnostic.globalMicEnabled) {
                    "L'accès général au microphone est désactivé sur le téléphone."
                } else {
                    "Le service vocal est prêt."
                }
            } else {
                "Le microphone n'est pas autorisé. Un aidant doit l'autoriser dans les réglages."
            },
        )
    }

    fun testHoldToTalkHint() {
        voiceFeedbackManager.speak(
            "Je vous écoute. Puis une vibration indique que le micro est prêt.",
        )
        refreshVoiceDiagnostic()
    }

    fun restartVoiceService() {
        // The order is: release the engine, refresh the diagnostic, speak, then set the displayed
        // result. So the refresh runs after the engine is released.
        speechRecognitionManager.releaseRecognizerEngine()
        refreshVoiceDiagnostic()
        voiceFeedbackManager.speak(
            "Je redémarre la reconnaissance.",
        )
        _screenState.value =
            _screenState.value.copy(speechRecognitionResult = "Service vocal redémarré.")
    }

    fun exportVoiceDiagnosticReport() {
        refreshVoiceDiagnostic()
        // With no diagnostic, voiceDiagnosticExport keeps its previous value.
        val diagnostic = _screenState.value.voiceDiagnostic ?: return
        // The report has a heading line, then one key=value line per diagnostic field, each ended
        // by appendLine.
        val report =
            buildString {
                appendLine("ALLO PAPA — Diagnostic vocal")
                appendLine("permissionGranted=${diagnostic.permissionGranted}")
                appendLine("appOpAllowed=${diagnostic.appOpAllowed}")
                appendLine("globalMicEnabled=${diagnostic.globalMicEnabled}")
                appendLine("standardRecognizerAvailable=${diagnostic.standardRecognizerAvailable}")
                appendLine("onDeviceRecognizerAvailable=${diagnostic.onDeviceRecognizerAvailable}")
                appendLine("selectedRecognizerType=${diagnostic.selectedRecognizerType}")
                appendLine("readyForSpeechReceived=${diagnostic.readyForSpeechReceived}")
                appendLine("beginningOfSpeechReceived=${diagnostic.beginningOfSpeechReceived}")
                appendLine("partialResultReceived=${diagnostic.partialResultReceived}")
                appendLine("finalResultReceived=${diagnostic.finalResultReceived}")
                appendLine("lastErrorCode=${diagnostic.lastErrorCode}")
                appendLine("lastErrorMessage=${diagnostic.lastErrorMessage}")
                appendLine("availability=${diagnostic.availability}")
            }
        _screenState.value =
            _screenState.value.copy(voiceDiagnosticExport = report)
    }

    /**
     * onComplete runs only after reset returns, inside the coroutine. It is never called if
     * viewModelScope is cancelled first.
     */
    fun resetExpressOnboarding(onComplete: () -> Unit = {}) {
        viewModelScope.launch {
            installationProgressRepository.reset()
            onComplete()
        }
    }

    /**
     * The settings come from getSettings instead of settings.value, so the report does not take
     * the defaults the eager StateFlow holds before its first emission.
     */
    fun exportDiagnosticsReport() {
        viewModelScope.launch {
            val favoriteCount = favoriteContactsRepository.getFavorites().size
            val caregiverSettings = caregiverSettingsRepository.getSettings()
            val report =
                diagnosticsReporter.buildReport(
                    favoriteContactsCount = favoriteCount,
                    onboardingCompleted = caregiverSettings.onboardingCompleted,
                )
            // The report text is stored in screen state only after both repository reads and the
            // build have finished.
            _screenState.value =
                _screenState.value.copy(
                    diagnosticsReportText = report.toShareableText(),
                )
        }
    }
}
