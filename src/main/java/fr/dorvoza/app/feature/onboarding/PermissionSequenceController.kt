package fr.dorvoza.app.feature.onboarding

import fr.dorvoza.app.core.permissions.PermissionCoordinator

/**
 * Permission sequence of the onboarding — pure logic.
 *
 * Decides which permissions still need requesting, splits the denied ones
 * into essential and optional, and whether a retry should be offered.
 */
class PermissionSequenceController {

    /**
     * allGranted is true exactly when both denied lists are empty, including for an empty results
     * map.
     */
    data class Outcome(
        val allGranted: Boolean,
        val deniedEssential: List<PermissionCoordinator.AppPermission>,
        val deniedOptional: List<PermissionCoordinator.AppPermission>,
    )

    /** The permissions that are not granted yet. */
    fun permissionsToRequest(
        alreadyGranted: (PermissionCoordinator.AppPermission) -> Boolean
    ): List<PermissionCoordinator.AppPermission> =
        PermissionCoordinator.AppPermission.entries.filterNot(alreadyGranted)

    /** Verdict on the results returned by the system. */
    fun evaluate(
        results: Map<PermissionCoordinator.AppPermission, Boolean>
    ): Outcome {
        /**
         * Only permissions present in results with false count as denied; a permission missing
         * from the map is neither denied nor granted.
         */
        val denied = results.filterValues { !it }.keys
        /**
         * Both lists follow the enum declaration order rather than the map's order, so the output
         * stays stable whatever order the system returns.
         */
        return Outcome(
            allGranted = denied.isEmpty(),
            deniedEssential = PermissionCoordinator.AppPermission.entries
                .filter { it in denied && it in ESSENTIAL_PERMISSIONS },
            deniedOptional = PermissionCoordinator.AppPermission.entries
                .filter { it in denied && it !in ESSENTIAL_PERMISSIONS },
        )
    }

    /** Retry while below [MAX_AUTOMATIC_ATTEMPTS] denials. */
    fun shouldOfferRetry(previousDenialCount: Int): Boolean =
        previousDenialCount < MAX_AUTOMATIC_ATTEMPTS

    /**
     * With MAX_AUTOMATIC_ATTEMPTS at 2, shouldOfferRetry gives true for counts 0 and 1 and false
     * from 2 on.
     */
    companion object {
        /** Essential permissions (microphone, phone calls). */
        val ESSENTIAL_PERMISSIONS = setOf(
            PermissionCoordinator.AppPermission.MICROPHONE,
            PermissionCoordinator.AppPermission.CALL_PHONE,
        )

        /** Automatic attempts offered before giving up. */
        const val MAX_AUTOMATIC_ATTEMPTS = 2
    }
}
