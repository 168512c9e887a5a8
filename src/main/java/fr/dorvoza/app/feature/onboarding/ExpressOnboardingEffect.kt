/*
 * Lists the side effects the express onboarding flow can ask for: saving step progress, speaking a
 * message, launching permission and dialer or home role requests, and navigating home. Each case
 * is a singleton object, except Speak and LaunchPermissionRequest, which carry data.
 */
package fr.dorvoza.app.feature.onboarding

import fr.dorvoza.app.core.permissions.PermissionCoordinator

sealed class ExpressOnboardingEffect {
    data object PersistWelcomeAccepted : ExpressOnboardingEffect()
    data class Speak(val message: String) : ExpressOnboardingEffect()
    data object PersistPermissionsRequested : ExpressOnboardingEffect()
    /**
     * Holds the whole list of permissions to ask for as a single request, not one effect per
     * permission.
     */
    data class LaunchPermissionRequest(
        val permissions: List<PermissionCoordinator.AppPermission>
    ) : ExpressOnboardingEffect()
    data object PersistContactsStepDone : ExpressOnboardingEffect()
    data object PersistDialerRoleRequested : ExpressOnboardingEffect()
    data object LaunchDialerRoleRequest : ExpressOnboardingEffect()
    data object PersistHomeRoleRequested : ExpressOnboardingEffect()
    data object LaunchHomeRoleRequest : ExpressOnboardingEffect()
    data object PersistInstallationCompleted : ExpressOnboardingEffect()
    data object NavigateHome : ExpressOnboardingEffect()
}
