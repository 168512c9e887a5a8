/*
 * An immutable snapshot of caregiver settings data: role grants, status for each permission,
 * speech and voice diagnostics, volume-key support and WhatsApp availability.
 */
package fr.dorvoza.app.feature.caregiver

import fr.dorvoza.app.core.hardware.HardwareCompatibilityReporter
import fr.dorvoza.app.core.hardware.VolumeKeyContextSupport
import fr.dorvoza.app.core.permissions.PermissionCoordinator
import fr.dorvoza.app.core.speech.VoiceDiagnosticResult

/**
 * The defaults give the state before any check: both roles not granted, home role assumed
 * available, no permission status, and the nullable results null. volumeKeyContexts is read from
 * HardwareCompatibilityReporter each time a state is built without it. Changes go through copy.
 */
data class CaregiverSettingsScreenState(
    val dialerRoleGranted: Boolean = false,
    val homeRoleGranted: Boolean = false,
    val homeRoleAvailable: Boolean = true,
    val permissions: Map<PermissionCoordinator.AppPermission, Boolean> = emptyMap(),
    val versionName: String = "reboot-010e",
    val speechRecognitionResult: String? = null,
    val diagnosticsReportText: String? = null,
    val volumeKeyContexts: List<VolumeKeyContextSupport> = HardwareCompatibilityReporter.contexts,
    val whatsAppAvailable: Boolean = false,
    val voiceDiagnostic: VoiceDiagnosticResult? = null,
    val voiceDiagnosticExport: String? = null,
    val fastExitModeLabel: String = "Deux touches de volume",
)
