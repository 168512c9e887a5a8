package fr.dorvoza.app.feature.onboarding

import fr.dorvoza.app.core.permissions.PermissionCoordinator

/**
 * Snapshot of platform capabilities used during express onboarding, currently the set of
 * granted app permissions.
 */
data class ExpressOnboardingContext(
    val grantedPermissions: Set<PermissionCoordinator.AppPermission> = emptySet(),
)
