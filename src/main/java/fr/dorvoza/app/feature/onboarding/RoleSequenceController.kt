package fr.dorvoza.app.feature.onboarding

/**
 * Sequence of Android role requests — pure logic.
 *
 * Order: dialer role first, then home role.
 */
class RoleSequenceController {

    /**
     * NONE is returned exactly when isSequenceComplete is true.
     */
    enum class NextRole { DIALER, HOME, NONE }

    /**
     * Attempted means requested, not granted, so a refused role still moves the sequence forward.
     */
    data class RoleProgress(
        val dialerAttempted: Boolean,
        val homeAttempted: Boolean,
    )

    /** Next role to request. */
    fun nextRole(progress: RoleProgress): NextRole =
        when {
            /**
             * Dialer always comes before home; home is never proposed while the dialer role is
             * unattempted.
             */
            !progress.dialerAttempted -> NextRole.DIALER
            !progress.homeAttempted -> NextRole.HOME
            else -> NextRole.NONE
        }

    /** Sequence finished once each role has been attempted. */
    fun isSequenceComplete(progress: RoleProgress): Boolean =
        progress.dialerAttempted && progress.homeAttempted

    /**
     * Reactivation needed if a role is missing after the onboarding
     * was completed.
     */
    fun isReactivationNeeded(
        onboardingCompleted: Boolean,
        dialerRoleGranted: Boolean,
        homeRoleGranted: Boolean,
    ): Boolean =
        onboardingCompleted && (dialerRoleGranted.not() || homeRoleGranted.not())
}
