/*
 * Unit-tests two plain onboarding controllers without Android. The first splits a permission
 * result map into essential and optional denials and sets a retry limit. The second picks which
 * role to request next and decides when reactivation is needed. Each controller is called
 * directly, with no view model or store involved.
 */
package fr.dorvoza.app.feature.onboarding

import fr.dorvoza.app.core.permissions.PermissionCoordinator.AppPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OnboardingSequenceTest {

    @Test
    fun deniedPermissionsSplitIntoEssentialAndOptional() {
        val controller = PermissionSequenceController()
        val outcome = controller.evaluate(
            mapOf(
                AppPermission.CALL_PHONE to false,
                AppPermission.MICROPHONE to false,
                AppPermission.NOTIFICATIONS to false,
                AppPermission.CONTACTS to true,
            ),
        )
        assertFalse(outcome.allGranted)
        // Essential denials come out with the microphone first even though CALL_PHONE comes first
        // in the input; CONTACTS was granted, so it appears in neither list.
        assertEquals(listOf(AppPermission.MICROPHONE, AppPermission.CALL_PHONE), outcome.deniedEssential)
        assertEquals(listOf(AppPermission.NOTIFICATIONS), outcome.deniedOptional)
        // A retry is offered after one attempt but not after two.
        assertTrue(controller.shouldOfferRetry(1))
        assertFalse(controller.shouldOfferRetry(2))
    }

    @Test
    fun rolesAreRequestedDialerFirstThenHome() {
        val controller = RoleSequenceController()
        // The dialer is requested first while missing, and home only once the dialer is held.
        // Reactivation is needed only when onboarding was completed and a role is missing.
        assertEquals(RoleSequenceController.NextRole.DIALER, controller.nextRole(RoleSequenceController.RoleProgress(false, true)))
        assertEquals(RoleSequenceController.NextRole.HOME, controller.nextRole(RoleSequenceController.RoleProgress(true, false)))
        assertTrue(controller.isSequenceComplete(RoleSequenceController.RoleProgress(true, true)))
        assertTrue(controller.isReactivationNeeded(onboardingCompleted = true, dialerRoleGranted = true, homeRoleGranted = false))
        assertFalse(controller.isReactivationNeeded(onboardingCompleted = false, dialerRoleGranted = false, homeRoleGranted = false))
    }
}
