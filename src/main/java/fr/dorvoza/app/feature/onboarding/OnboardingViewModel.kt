/*
 * Drives a step-by-step setup flow. Each public method handles one user action, carries out its
 * effect (a permission or role check, a repository write, a spoken prompt, or a speech or call
 * test) and records the outcome as a StepStatus in a map inside a single OnboardingUiState held in
 * a StateFlow. Every change replaces that state with a modified copy, so observers of uiState see
 * each update. Repository writes run in viewModelScope coroutines, while status checks and the
 * voice and microphone tests update state directly. Navigation only moves an index over the
 * OnboardingStepId entries, and completion is gated by canFinish and persisted through the
 * caregiver settings repository.
 */
package fr.dorvoza.app.feature.onboarding

import android.content.Intent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import fr.dorvoza.app.core.contacts.ContactResolver
import fr.dorvoza.app.core.launcher.HomeRoleManager
import fr.dorvoza.app.core.permissions.PermissionCoordinator
import fr.dorvoza.app.core.permissions.PermissionCoordinator.AppPermission
import fr.dorvoza.app.core.speech.SpeechRecognitionManager
import fr.dorvoza.app.core.telecom.DialerRoleManager
import fr.dorvoza.app.core.telecom.OutgoingCallLauncher
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Onboarding ViewModel.
 *
 * It exposes one method per user action rather than whole-state "step"
 * transitions so the UI screen can stay dumb.
 *
 * `finishOnboarding()` only allows finishing onboarding when the three
 * critical steps are successful — microphone permission, phone permission
 * and chosen primary contact.
 */
class OnboardingViewModel(
    private val permissionCoordinator: PermissionCoordinator,
    private val dialerRoleManager: DialerRoleManager,
    private val homeRoleManager: HomeRoleManager,
    private val favoriteContactsRepository: FavoriteContactsRepository,
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
    private val voiceFeedbackManager: VoiceFeedbackManager,
    private val speechRecognitionManager: SpeechRecognitionManager,
    private val outgoingCallLauncher: OutgoingCallLauncher,
    private val contactResolver: ContactResolver,
) : ViewModel() {

    /**
     * Single source of truth for the screen: writes go through _uiState, while the UI reads the
     * read-only uiState view of the same flow.
     */
    private val _uiState = MutableStateFlow(OnboardingUiState())
    val uiState: StateFlow<OnboardingUiState> = _uiState

    /** Refreshes permission / role statuses. */
    fun refreshAutomaticChecks() {
        // Each check maps a granted permission or held role to SUCCESS and anything else to
        // NOT_STARTED. A permission revoked since the last refresh therefore drops an earlier
        // SUCCESS back to NOT_STARTED.
        setStatus(
            OnboardingStepId.MIC_PERMISSION,
            if (permissionCoordinator.isGranted(AppPermission.MICROPHONE)) StepStatus.SUCCESS
            else StepStatus.NOT_STARTED,
        )
        setStatus(
            OnboardingStepId.CONTACTS_PERMISSION,
            if (permissionCoordinator.isGranted(AppPermission.CONTACTS)) StepStatus.SUCCESS
            else StepStatus.NOT_STARTED,
        )
        // The phone step needs both CALL_PHONE and PHONE_STATE; with only one of them granted it
        // stays NOT_STARTED.
        val phoneGranted = permissionCoordinator.isGranted(AppPermission.CALL_PHONE) &&
            permissionCoordinator.isGranted(AppPermission.PHONE_STATE)
        setStatus(
            OnboardingStepId.PHONE_PERMISSION,
            if (phoneGranted) StepStatus.SUCCESS else StepStatus.NOT_STARTED,
        )
        setStatus(
            OnboardingStepId.NOTIFICATIONS_PERMISSION,
            if (permissionCoordinator.isGranted(AppPermission.NOTIFICATIONS)) StepStatus.SUCCESS
            else StepStatus.NOT_STARTED,
        )
        setStatus(
            OnboardingStepId.DIALER_ROLE,
            if (dialerRoleManager.isDefaultDialer()) StepStatus.SUCCESS else StepStatus.NOT_STARTED,
        )
        setStatus(
            OnboardingStepId.HOME_ROLE,
            if (homeRoleManager.isDefaultHome()) StepStatus.SUCCESS else StepStatus.NOT_STARTED,
        )
    }

    fun markWelcomeSeen() {
        // The step is marked done before the greeting is spoken, so its status does not depend on
        // speech output.
        setStatus(OnboardingStepId.WELCOME, StepStatus.SUCCESS)
        voiceFeedbackManager.speak("Bienvenue. Cet assistant va configurer Allô Papa avec vous, étape par étape.", true)
    }

    fun confirmLanguage() {
        // Only records the acknowledgement and speaks a fixed notice; no language setting is
        // stored.
        setStatus(OnboardingStepId.LANGUAGE, StepStatus.SUCCESS)
        voiceFeedbackManager.speak("Allô Papa fonctionne en français. C'est la seule langue disponible pour le moment.", true)
    }

    /**
     * Both return whatever the role manager provides, possibly null. The role steps change status
     * only through refreshAutomaticChecks, not here.
     */
    fun createDialerRoleIntent(): Intent? = dialerRoleManager.createRequestRoleIntent()
    fun createHomeRoleIntent(): Intent? = homeRoleManager.createRequestRoleIntent()

    fun saveUserFirstName(firstName: String) {
        viewModelScope.launch {
            // The name is trimmed for storage and again for the UI state, so both hold the same
            // value: a name with surrounding spaces is saved without them. The UI state changes
            // only after the settings write has returned.
            caregiverSettingsRepository.updateSettings { it.copy(userFirstName = firstName.trim()) }
            _uiState.value = _uiState.value.copy(userFirstName = firstName.trim())
            setStatus(OnboardingStepId.USER_NAME, StepStatus.SUCCESS)
        }
    }

    /**
     * Remembers the id generated on the first save so that later saves reuse it. It is held only
     * in this ViewModel instance.
     */
    private var savedPrimaryContactId: String? = null

    fun savePrimaryContact(name: String, phoneNumber: String) {
        viewModelScope.launch {
            // The primary contact always takes position 0. Saved again (after fixing a typo), it
            // keeps its id and so replaces the first entry.
            val contact = FavoriteContact(
                id = savedPrimaryContactId ?: UUID.randomUUID().toString(),
                displayName = name.trim(),
                phoneNumber = phoneNumber.trim(),
                voiceAliases = emptyList(),
                priority = 0,
                isPrimaryContact = true,
            )
            // Set before the repository call, so a second save reuses the same id.
            savedPrimaryContactId = contact.id
            favoriteContactsRepository.addOrUpdate(contact)
            _uiState.value = _uiState.value.copy(primaryContactSaved = true)
            setStatus(OnboardingStepId.PRIMARY_CONTACT, StepStatus.SUCCESS)
        }
    }

    fun saveHelpContact(name: String, phoneNumber: String, sameAsPrimary: Boolean) {
        viewModelScope.launch {
            if (sameAsPrimary) {
                // Marks the existing primary contact as the emergency contact instead of creating
                // a second entry. The name and number arguments are ignored in this branch.
                contactResolver.primaryContact()?.let { primary ->
                    favoriteContactsRepository.addOrUpdate(primary.copy(isEmergencyContact = true))
                }
            } else {
                // A separate help contact gets a fresh id and a priority equal to the current
                // number of favorites, which places it after the existing entries. For example,
                // with only the primary contact stored, it gets priority 1.
                val contact = FavoriteContact(
                    id = UUID.randomUUID().toString(),
                    displayName = name.trim(),
                    phoneNumber = phoneNumber.trim(),
                    voiceAliases = emptyList(),
                    priority = favoriteContactsRepository.getFavorites().size,
                    isEmergencyContact = true,
                )
                favoriteContactsRepository.addOrUpdate(contact)
            }
            _uiState.value = _uiState.value.copy(helpContactSaved = true)
            setStatus(OnboardingStepId.HELP_CONTACT, StepStatus.SUCCESS)
        }
    }

    fun setPrimaryContactWhatsApp(hasWhatsApp: Boolean, whatsappNumber: String?) {
        viewModelScope.launch {
            val primary = contactResolver.primaryContact()
            if (primary != null) {
                // With WhatsApp, the given number is used unless it is null or blank, in which
                // case the primary phone number is reused, and preferredChannel is cleared to
                // null. Without WhatsApp, the WhatsApp number is removed and preferredChannel is
                // set to CallChannel.PHONE.
                favoriteContactsRepository.addOrUpdate(
                    primary.copy(
                        whatsappNumber = if (hasWhatsApp) (whatsappNumber?.takeIf { it.isNotBlank() } ?: primary.phoneNumber) else null,
                        preferredChannel = if (hasWhatsApp) null else CallChannel.PHONE,
                    ),
                )
            }
            // The UI flag and step status are set whether or not a primary contact exists. With no
            // primary contact, nothing is persisted.
            _uiState.value = _uiState.value.copy(primaryContactHasWhatsApp = hasWhatsApp)
            setStatus(OnboardingStepId.WHATSAPP_CHOICE, StepStatus.SUCCESS)
        }
    }

    fun acknowledgeGestureVolumeIntro() {
        // An acknowledgement-only step: SUCCESS is recorded without any check.
        setStatus(OnboardingStepId.GESTURE_VOLUME_INTRO, StepStatus.SUCCESS)
    }

    fun testVoice() {
        // IN_PROGRESS is replaced within this same call by SUCCESS or FAILED.
        setStatus(OnboardingStepId.VOICE_TEST, StepStatus.IN_PROGRESS)
        voiceFeedbackManager.speak("Ceci est un test de la voix d'Allô Papa.", true)
        // The TTS engine is asynchronous; the step succeeds as long as the
        // engine reports itself READY.
        val readiness = voiceFeedbackManager.readiness.value
        // Readiness is read right after the speak call, so the result reflects the engine state at
        // that moment. Any value other than READY gives FAILED.
        val ok = readiness == VoiceFeedbackManager.ReadinessState.READY
        setStatus(OnboardingStepId.VOICE_TEST, if (ok) StepStatus.SUCCESS else StepStatus.FAILED)
    }

    fun testMicrophone() {
        // Without a recognition engine, the test fails at once with an explanatory message and no
        // listening starts.
        if (!speechRecognitionManager.isRecognitionAvailable()) {
            _uiState.value = _uiState.value.copy(
                micTestResult = "Aucun moteur de reconnaissance vocale disponible.",
            )
            setStatus(OnboardingStepId.MIC_TEST, StepStatus.FAILED)
            return
        }
        setStatus(OnboardingStepId.MIC_TEST, StepStatus.IN_PROGRESS)
        // micTestResult also carries prompts and errors, not only the result. The screen
        // shows it as the current mic-test message.
        _uiState.value = _uiState.value.copy(micTestResult = "Dites un mot pour tester le microphone…")
        // The callback may run later. Result, NoMatch and Error each overwrite the message and
        // move the step to SUCCESS or FAILED, while any other event leaves the state unchanged.
        speechRecognitionManager.startListening { event ->
            when (event) {
                is SpeechRecognitionManager.Event.Result -> {
                    _uiState.value = _uiState.value.copy(micTestResult = "Très bien, j'ai entendu : « ${event.text} »")
                    setStatus(OnboardingStepId.MIC_TEST, StepStatus.SUCCESS)
                }
                SpeechRecognitionManager.Event.NoMatch -> {
                    _uiState.value = _uiState.value.copy(micTestResult = "Je n'ai rien entendu. Réessayez.")
                    setStatus(OnboardingStepId.MIC_TEST, StepStatus.FAILED)
                }
                is SpeechRecognitionManager.Event.Error -> {
                    // The engine's numeric error code is shown as received.
                    _uiState.value = _uiState.value.copy(micTestResult = "Erreur du microphone (code ${event.code}).")
                    setStatus(OnboardingStepId.MIC_TEST, StepStatus.FAILED)
                }
                else -> Unit
            }
        }
    }

    /**
     * Opens a regular outgoing call to the primary contact to verify that
     * outgoing calls work.
     */
    fun testOutgoingCall() {
        viewModelScope.launch {
            // Without a primary contact, the test fails at once and no call is attempted.
            val primary = contactResolver.primaryContact() ?: run {
                setStatus(OnboardingStepId.OUTGOING_CALL_TEST, StepStatus.FAILED)
                return@launch
            }
            setStatus(OnboardingStepId.OUTGOING_CALL_TEST, StepStatus.IN_PROGRESS)
            val settings = caregiverSettingsRepository.getSettings()
            // Whether the call starts on speakerphone follows the caregiver setting
            // autoSpeakerEnabled.
            outgoingCallLauncher.placeCall(primary.phoneNumber, startWithSpeakerphone = settings.autoSpeakerEnabled)
            // SUCCESS is recorded once placeCall returns; it does not wait for the call to be
            // answered.
            setStatus(OnboardingStepId.OUTGOING_CALL_TEST, StepStatus.SUCCESS)
        }
    }

    fun acknowledgeIncomingCallExplanation() {
        // An acknowledgement-only step, like the gesture and volume introduction.
        setStatus(OnboardingStepId.INCOMING_CALL_EXPLANATION, StepStatus.SUCCESS)
    }

    fun canFinish(): Boolean {
        val statuses = _uiState.value.stepStatuses
        val critical = listOf(
            OnboardingStepId.MIC_PERMISSION,
            OnboardingStepId.PHONE_PERMISSION,
            OnboardingStepId.PRIMARY_CONTACT,
        )
        // Only the three listed steps matter. A step with no map entry counts as not done, because
        // null never equals SUCCESS.
        return critical.all { statuses[it] == StepStatus.SUCCESS }
    }

    fun finishOnboarding() {
        // When canFinish is false this returns with no effect, so isComplete stays false.
        if (!canFinish()) return
        viewModelScope.launch {
            caregiverSettingsRepository.updateSettings { current ->
                current.copy(onboardingCompleted = true)
            }
            // isComplete is set only after the onboardingCompleted flag has been written.
            _uiState.value = _uiState.value.copy(isComplete = true)
        }
    }

    /**
     * UI navigation helper. Moves to the given step when the index is valid.
     */
    fun goToStep(index: Int) {
        // Out-of-range indexes are ignored, so goToNextStep on the last step and goToPreviousStep
        // on the first leave the index unchanged. With N entries, the valid indexes are 0 to N-1.
        if (index !in OnboardingStepId.entries.indices) return
        _uiState.value = _uiState.value.copy(currentStepIndex = index)
    }

    fun goToNextStep() {
        goToStep(_uiState.value.currentStepIndex + 1)
    }

    fun goToPreviousStep() {
        goToStep(_uiState.value.currentStepIndex - 1)
    }

    private fun setStatus(step: OnboardingStepId, status: StepStatus) {
        // Map plus pair returns a new map with that step's status added or replaced, so each step
        // holds exactly one status and the whole state is emitted again.
        _uiState.value = _uiState.value.copy(
            stepStatuses = _uiState.value.stepStatuses + (step to status),
        )
    }
}
