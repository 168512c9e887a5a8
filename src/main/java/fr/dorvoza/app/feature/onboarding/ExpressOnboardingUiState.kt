/*
 * Holds the immutable state of the express onboarding screen: its phase, progress step and label,
 * role-request statuses, permission denials, contact search and selections, and the manual
 * caregiver fields. The defaults describe the flow before any step has run. Progress text comes
 * from the companion's labels through progressAnnouncement.
 */
package fr.dorvoza.app.feature.onboarding

import fr.dorvoza.app.core.contacts.SystemContactSummary
import fr.dorvoza.app.core.permissions.PermissionCoordinator.AppPermission

data class ExpressOnboardingUiState(
    val phase: ExpressOnboardingPhase = ExpressOnboardingPhase.Welcome,
    val progressStepIndex: Int = 1,
    val progressLabel: String = LABEL_START,
    val announcement: String = "",
    val dialerRoleStatus: RoleStepStatus = RoleStepStatus.PENDING,
    val homeRoleStatus: RoleStepStatus = RoleStepStatus.PENDING,
    val awaitingRolesAcknowledgement: Boolean = false,
    val pendingEssentialDenials: List<AppPermission> = emptyList(),
    val limitedCapabilities: Set<AppPermission> = emptySet(),
    val permissionDenialCounts: Map<AppPermission, Int> = emptyMap(),
    val contactsSearchQuery: String = "",
    val systemContacts: List<SystemContactSummary> = emptyList(),
    val primaryContactSelection: SystemContactSummary? = null,
    val helpContactSameAsPrimary: Boolean = true,
    val helpContactSelection: SystemContactSummary? = null,
    val caregiverSetupMode: CaregiverSetupMode = CaregiverSetupMode.SAME_AS_PRIMARY,
    val manualCaregiverName: String = "Mon aidant",
    val manualCaregiverPhone: String = "",
    val manualCaregiverWhatsApp: String = "",
    val manualCaregiverUsePhoneForWhatsApp: Boolean = true,
    val manualCaregiverPhoneError: String? = null,
    val isFinished: Boolean = false,
) {
    /**
     * Computed from phase on every read rather than stored, so it always matches the current phase
     * after a copy.
     */
    val applicationScreenId: String
        get() = ExpressOnboardingPhase.applicationScreenIdFor(phase)

    companion object {
        // Used as the denominator in every announcement; stepIndex is printed as given and is not
        // checked against it.
        private const val TOTAL_PROGRESS_STEPS = 4

        const val LABEL_START = "Démarrage"
        const val LABEL_ROLES = "Rôles système"
        const val LABEL_PERMISSIONS = "Autorisations"
        const val LABEL_CONTACTS = "Contacts"

        // For example, progressAnnouncement(2, LABEL_ROLES) gives "Configuration 2 sur 4 : rôles
        // système", with the label lowercased.
        fun progressAnnouncement(stepIndex: Int, label: String): String =
            "Configuration $stepIndex sur $TOTAL_PROGRESS_STEPS : ${label.lowercase()}"
    }
}
