/*
 * Lists the inputs the express onboarding flow reacts to: user choices on its steps and the
 * results of permission and role requests.
 */
package fr.dorvoza.app.feature.onboarding

import fr.dorvoza.app.core.permissions.PermissionCoordinator

sealed class ExpressOnboardingEvent {
    data object ContinueFromWelcome : ExpressOnboardingEvent()
    /**
     * Pairs each permission with a Boolean outcome, so one event reports the whole batch.
     */
    data class PermissionsResult(
        val results: Map<PermissionCoordinator.AppPermission, Boolean>
    ) : ExpressOnboardingEvent()
    data object RetryDeniedPermission : ExpressOnboardingEvent()
    data object ContinueInLimitedMode : ExpressOnboardingEvent()
    data object ContactsStepFinished : ExpressOnboardingEvent()
    /**
     * Dialer and home role outcomes arrive as separate events, each with its own flag.
     */
    data class DialerRoleResult(val granted: Boolean) : ExpressOnboardingEvent()
    data class HomeRoleResult(val granted: Boolean) : ExpressOnboardingEvent()
    data object AcknowledgeIncompleteRoles : ExpressOnboardingEvent()
    data object ReadyScreenFinished : ExpressOnboardingEvent()
}
