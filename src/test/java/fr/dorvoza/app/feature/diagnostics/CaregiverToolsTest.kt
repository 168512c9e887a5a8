/*
 * Checks the caregiver tools under Robolectric: the settings view model's snapshot of permissions,
 * WhatsApp and roles, the isolated speech test going from listening to a recognized phrase, and
 * the launcher actions that build role requests and open the Android home settings. Each test
 * first sets up shadowed system state (granted permissions, an installed package, available or
 * held roles), then calls the view model and reads its state flow. Settings view models are ended
 * through finish, which cancels their scope before settleWork, while the speech test view model
 * goes straight to settleWork.
 */
package fr.dorvoza.app.feature.diagnostics

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.SpeechRecognizer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.permissions.PermissionCoordinator.AppPermission
import fr.dorvoza.app.feature.app
import fr.dorvoza.app.feature.caregiverSettingsViewModel
import fr.dorvoza.app.feature.clearStore
import fr.dorvoza.app.feature.settleWork
import java.time.Duration
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The caregiver tools: diagnostics, isolated speech test and launcher roles, built as DorvoZaNavHost builds them. */
@RunWith(RobolectricTestRunner::class)
class CaregiverToolsTest {

    /**
     * Getters rather than stored values, so each access reads app when it is used, not when the
     * test class is built.
     */
    private val container get() = app.container
    /**
     * Shadow of the platform RoleManager: a test declares which roles exist with addAvailableRole
     * and which the app holds with addHeldRole.
     */
    private val roles get() = shadowOf(app.getSystemService(RoleManager::class.java))

    @Before
    fun setUp() = clearStore()

    @After
    fun tearDown() = clearStore()

    /** Ends the view model's own work (the settings view model observes the store for good, so it is stopped). */
    private fun finish(viewModel: ViewModel) {
        viewModel.viewModelScope.cancel()
        settleWork(viewModel)
    }

    @Test
    fun diagnosticsShowGrantedPermissionHeldRoleAndInstalledWhatsApp() {
        // The view model exists before the device state is arranged, so the asserted values must
        // come from refreshDeviceState, not from construction.
        val viewModel = caregiverSettingsViewModel()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // An otherwise empty PackageInfo named com.whatsapp is enough for whatsAppAvailable to
        // read true below.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        // ROLE_HOME is both available and held; ROLE_DIALER is never added, so the dialer flag
        // must read false.
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        roles.addHeldRole(RoleManager.ROLE_HOME)

        viewModel.refreshDeviceState()
        val state = viewModel.screenState.value
        // Only RECORD_AUDIO was granted, so MICROPHONE maps to true and CONTACTS to false.
        assertEquals(true, state.permissions[AppPermission.MICROPHONE])
        assertEquals(false, state.permissions[AppPermission.CONTACTS])
        assertTrue(state.whatsAppAvailable)
        // Both role flags are compared as one list, so a single failure message reports the pair.
        assertEquals(listOf(true, false), listOf(state.homeRoleGranted, state.dialerRoleGranted))
        finish(viewModel)
    }

    @Test
    fun isolatedSpeechTestShowsTheRecognizedPhrase() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // On-device recognition is marked available before the view model is built.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        // Built directly from the container's speech, audio, diagnostic and vibration services.
        val viewModel = IsolatedSpeechTestViewModel(
            speechRecognitionManager = container.speechRecognitionManager,
            audioCoordinator = container.companionAudioCoordinator,
            voiceDiagnosticEngine = container.voiceDiagnosticEngine,
            vibrationController = container.vibrationController,
        )

        viewModel.startIsolatedTest()
        // 200 ms of main-looper time lets the start sequence run until a recognizer exists and the
        // phase reads Listening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("Listening", viewModel.uiState.value.phase)
        // The newest recognizer Robolectric recorded is the one the test started; its shadow fires
        // callbacks the way the platform would.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Ready for speech, then one result phrase: the view model must end with phase OK, that
        // transcript, and running false.
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("quelle heure est-il")) },
        )

        val state = viewModel.uiState.value
        assertEquals(listOf("OK", "quelle heure est-il", false), listOf(state.phase, state.transcript, state.running))
        // Unlike finish, there is no scope cancel here: this view model only has its own pending
        // work settled.
        settleWork(viewModel)
    }

    @Test
    fun launcherActionsAskForTheRightRolesAndLeaveToAndroidHomeSettings() {
        val viewModel = caregiverSettingsViewModel()
        // Both roles are only made available, not held, which is the state where request intents
        // are built.
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        roles.addAvailableRole(RoleManager.ROLE_DIALER)

        // Each request intent carries its role in EXTRA_ROLE_NAME; a null intent yields null
        // through the safe call and fails the comparison.
        assertEquals(RoleManager.ROLE_HOME, viewModel.createHomeRoleRequestIntent()?.getStringExtra(Intent.EXTRA_ROLE_NAME))
        assertEquals(RoleManager.ROLE_DIALER, viewModel.createDialerRoleRequestIntent()?.getStringExtra(Intent.EXTRA_ROLE_NAME))

        // The exit must report success and leave the Android home settings screen as the next
        // started activity.
        assertTrue(viewModel.openClassicAndroidExit())
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).nextStartedActivity.action)
        finish(viewModel)
    }
}
