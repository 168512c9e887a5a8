/*
 * Assembles a DiagnosticsReport from android.os.Build device fields and from the dialer role,
 * speech recognition and permission collaborators. The favorites count and onboarding status come
 * from the caller, so this class needs no contacts access or stored settings of its own.
 */
package fr.dorvoza.app.core.diagnostics

import android.content.Context
import android.os.Build
import fr.dorvoza.app.core.permissions.PermissionCoordinator
import fr.dorvoza.app.core.speech.SpeechRecognitionManager
import fr.dorvoza.app.core.telecom.DialerRoleManager

/**
 * Builds a [DiagnosticsReport] without ever needing a contacts query: only the
 * number of configured favorites is included, never the names or numbers.
 */
class DiagnosticsReporter(
    private val appContext: Context,
    private val permissionCoordinator: PermissionCoordinator,
    private val dialerRoleManager: DialerRoleManager,
    private val speechRecognitionManager: SpeechRecognitionManager
) {
    /**
     * Each call takes a fresh snapshot of every collaborator's current state; nothing is cached
     * between reports.
     */
    fun buildReport(
        favoriteContactsCount: Int,
        onboardingCompleted: Boolean
    ): DiagnosticsReport {
        // Build fields reach Kotlin as platform types, so orEmpty turns any null into an empty
        // string before it reaches the shared text.
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val model = Build.MODEL.orEmpty()
        val androidVersion = Build.VERSION.RELEASE.orEmpty()
        return DiagnosticsReport(
            appVersion = "reboot-010e",
            androidVersion = androidVersion,
            sdkInt = Build.VERSION.SDK_INT,
            deviceManufacturer = manufacturer,
            deviceModel = model,
            isDefaultDialer = dialerRoleManager.isDefaultDialer(),
            speechRecognitionAvailable = speechRecognitionManager.isRecognitionAvailable(),
            usingOnDeviceSpeechEngine = speechRecognitionManager.isUsingOnDeviceEngine(),
            permissions = permissionCoordinator.snapshot(),
            favoriteContactsCount = favoriteContactsCount,
            onboardingCompleted = onboardingCompleted
        )
    }
}
