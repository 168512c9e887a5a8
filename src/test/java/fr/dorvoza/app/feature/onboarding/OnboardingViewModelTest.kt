/*
 * Runs the full guided onboarding from start to end. Each OnboardingStepId, in declaration order,
 * must be the current step; its controls are applied, pending work settles, and the view model
 * moves on. First the shadow system is prepared: a French voice initialised as the main activity
 * does it, on-device recognition, a default SIM account for outgoing calls, and the role manager.
 * At the end the test checks that every step except the last is marked SUCCESS, that onboarding is
 * complete, and that the test call dialled the primary number. It also checks that the store holds
 * the trimmed first name and one primary favourite with its WhatsApp number.
 */
package fr.dorvoza.app.feature.onboarding

import android.Manifest
import android.app.role.RoleManager
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import fr.dorvoza.app.feature.app
import fr.dorvoza.app.feature.clearStore
import fr.dorvoza.app.feature.settle
import fr.dorvoza.app.feature.settleWork
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class OnboardingViewModelTest {

    @Before
    fun setUp() = clearStore()

    @After
    fun tearDown() = clearStore()

    @Test
    fun stepsInOrderEachStoredThenOnboardingDone() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // A default outgoing tel account lets the outgoing call test place a call that the telecom
        // shadow records.
        telecom.setDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL, PhoneAccountHandle(ComponentName(app, "Sim"), "sim"))
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        val container = app.container
        container.voiceFeedbackManager.initialize() // as MainActivity does
        // The shadow engine never reports initialisation by itself, so its listener is fired with
        // SUCCESS before any step speaks.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        val viewModel = OnboardingViewModel(
            permissionCoordinator = container.permissionCoordinator,
            dialerRoleManager = container.dialerRoleManager,
            homeRoleManager = container.homeRoleManager,
            favoriteContactsRepository = container.favoriteContactsRepository,
            caregiverSettingsRepository = container.caregiverSettingsRepository,
            voiceFeedbackManager = container.voiceFeedbackManager,
            speechRecognitionManager = container.speechRecognitionManager,
            outgoingCallLauncher = container.outgoingCallLauncher,
            contactResolver = container.contactResolver,
        )
        val state = viewModel.uiState
        // What each page's controls do before its button moves on; a system dialog's answer comes
        // back to the screen's launcher, which refreshes the checks.
        fun granted(vararg permissions: String): () -> Unit = {
            shadowOf(app).grantPermissions(*permissions)
            viewModel.refreshAutomaticChecks()
        }
        fun roleGranted(role: String): () -> Unit = { roles.addHeldRole(role); viewModel.refreshAutomaticChecks() }
        // One action per step; getValue below fails at once if a step exists in OnboardingStepId
        // without an entry here.
        val controls: Map<OnboardingStepId, () -> Unit> = mapOf(
            OnboardingStepId.WELCOME to viewModel::markWelcomeSeen,
            OnboardingStepId.LANGUAGE to viewModel::confirmLanguage,
            OnboardingStepId.MIC_PERMISSION to granted(Manifest.permission.RECORD_AUDIO),
            OnboardingStepId.CONTACTS_PERMISSION to granted(Manifest.permission.READ_CONTACTS),
            OnboardingStepId.PHONE_PERMISSION to granted(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE),
            OnboardingStepId.NOTIFICATIONS_PERMISSION to granted(Manifest.permission.POST_NOTIFICATIONS),
            OnboardingStepId.DIALER_ROLE to roleGranted(RoleManager.ROLE_DIALER),
            OnboardingStepId.HOME_ROLE to roleGranted(RoleManager.ROLE_HOME),
            OnboardingStepId.USER_NAME to { viewModel.saveUserFirstName(" Jean ") },
            // Saved with a typo, then again once fixed: one primary contact remains.
            OnboardingStepId.PRIMARY_CONTACT to {
                viewModel.savePrimaryContact("Maire", "0601020304")
                // The first save finishes before the corrected one, so the single favourite
                // asserted at the end comes from a second save over a stored contact, not from two
                // overlapping writes.
                settleWork(viewModel)
                viewModel.savePrimaryContact("Marie", "0601020304")
            },
            OnboardingStepId.HELP_CONTACT to { viewModel.saveHelpContact("", "", sameAsPrimary = true) },
            OnboardingStepId.WHATSAPP_CHOICE to { viewModel.setPrimaryContactWhatsApp(true, "0611223344") },
            OnboardingStepId.VOICE_TEST to viewModel::testVoice,
            OnboardingStepId.MIC_TEST to {
                viewModel.testMicrophone()
                // The microphone test creates its recognizer asynchronously, so the result is only
                // delivered once one exists.
                settle { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                    Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("bonjour")) },
                )
            },
            OnboardingStepId.GESTURE_VOLUME_INTRO to viewModel::acknowledgeGestureVolumeIntro,
            OnboardingStepId.OUTGOING_CALL_TEST to viewModel::testOutgoingCall,
            OnboardingStepId.INCOMING_CALL_EXPLANATION to viewModel::acknowledgeIncomingCallExplanation,
            OnboardingStepId.FINAL_VALIDATION to viewModel::finishOnboarding,
        )

        // A first refresh sets the current step before the loop checks it.
        viewModel.refreshAutomaticChecks()
        OnboardingStepId.entries.forEach { step ->
            assertEquals(step, state.value.currentStepId)
            controls.getValue(step)()
            // The view model's own work ends before moving on: an edit left pending would hold the store.
            settleWork(viewModel)
            viewModel.goToNextStep()
        }

        // The final validation step is left out of the SUCCESS map by dropLast(1), while
        // isComplete must still hold.
        assertEquals(OnboardingStepId.entries.dropLast(1).associateWith { StepStatus.SUCCESS }, state.value.stepStatuses)
        assertTrue(state.value.isComplete)
        // The outgoing call test dialled the primary contact's number as a tel URI.
        assertEquals(Uri.fromParts("tel", "0601020304", null), telecom.lastOutgoingCall.address)
        runBlocking {
            val settings = container.caregiverSettingsRepository.getSettings()
            // The name was saved as " Jean " and must be stored trimmed, with onboarding marked
            // done.
            assertEquals("Jean" to true, settings.userFirstName to settings.onboardingCompleted)
            val marie = container.favoriteContactsRepository.getFavorites().single()
            assertEquals(listOf("Marie", "0601020304", "0611223344"), listOf(marie.displayName, marie.phoneNumber, marie.whatsappNumber))
            assertTrue(marie.isPrimaryContact && marie.isEmergencyContact)
        }
    }
}
