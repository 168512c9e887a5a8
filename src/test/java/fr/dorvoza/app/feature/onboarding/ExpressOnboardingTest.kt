/*
 * Drives the express onboarding view model through its phases under Robolectric and checks what
 * gets stored. One case saves a phonebook contact as the primary and emergency favourite, linked
 * by a caregiver relationship. Another corrects a manual caregiver number after a rejected entry.
 * atTheContactsStep grants every app permission, seeds one phonebook row, builds the view model
 * from the app container and walks it from Welcome past the roles step. The last test feeds events
 * straight to the coordinator, which turns an event and a state into a new state with no view
 * model involved.
 */
package fr.dorvoza.app.feature.onboarding

import fr.dorvoza.app.core.permissions.PermissionCoordinator.AppPermission
import fr.dorvoza.app.core.profile.RelationType
import fr.dorvoza.app.feature.app
import fr.dorvoza.app.feature.clearStore
import fr.dorvoza.app.feature.phonebook
import fr.dorvoza.app.feature.settle
import fr.dorvoza.app.feature.settleWork
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpressOnboardingTest {

    @Before
    fun setUp() = clearStore()

    @After
    fun tearDown() = clearStore()

    @Test
    fun expressOnboardingStoresPhonebookContactAsPrimaryAndCaregiverThenCompletes() {
        val container = app.container
        val viewModel = atTheContactsStep()
        val state = viewModel.uiState
        viewModel.onPrimaryContactSelected(state.value.systemContacts.single())
        viewModel.onContactsConfirmed()
        // Completion happens asynchronously, so the test waits for the Completed phase before
        // pressing Ready, then waits for finished.
        settle { state.value.phase == ExpressOnboardingPhase.Completed }
        viewModel.onReadyButtonClicked()
        settle { viewModel.finished.value }

        runBlocking {
            val marie = container.favoriteContactsRepository.getFavorites().single()
            // The favourite keeps the phonebook row's name, number and contact id, seeded in
            // atTheContactsStep as 7, Marie Dupont, 0601020304.
            assertEquals(listOf("Marie Dupont", "0601020304", "7"), listOf(marie.displayName, marie.phoneNumber, marie.systemContactId))
            assertTrue(marie.isPrimaryContact && marie.isEmergencyContact)
            val relationship = container.relationshipRepository.getRelationships().single()
            // The chosen contact is linked as the caregiver through its own favourite id.
            assertEquals(RelationType.CAREGIVER to marie.id, relationship.relationType to relationship.contactId)
            assertTrue(container.caregiverSettingsRepository.getSettings().onboardingCompleted)
        }
    }

    @Test
    fun aManualCaregiverNumberFixedAfterARefusalSavesThePrimaryOnce() {
        val viewModel = atTheContactsStep()
        val state = viewModel.uiState
        viewModel.onPrimaryContactSelected(state.value.systemContacts.single())
        viewModel.onCaregiverModeChanged(CaregiverSetupMode.MANUAL_NUMBER)
        // The two-digit number 12 is refused on the first confirm, so only pending work is settled
        // before the number is corrected.
        viewModel.onManualCaregiverPhoneChanged("12")
        viewModel.onContactsConfirmed()
        settleWork(viewModel)
        viewModel.onManualCaregiverPhoneChanged("0605060708")
        viewModel.onContactsConfirmed()
        settle { state.value.phase == ExpressOnboardingPhase.Completed }

        val favorites = runBlocking { app.container.favoriteContactsRepository.getFavorites() }
        // Exactly two favourites: Marie once, despite two confirms, and the manual caregiver under
        // the name Mon aidant.
        assertEquals(listOf("Marie Dupont", "Mon aidant"), favorites.map { it.displayName })
    }

    private fun atTheContactsStep(): ExpressOnboardingViewModel {
        // Every AppPermission is granted through its manifest name, so no permission dialog
        // interrupts the walk.
        shadowOf(app).grantPermissions(*AppPermission.entries.map { it.manifestPermission }.toTypedArray())
        // A single phonebook row; the tests take it with single(), which fails if the picker lists
        // any other contact.
        phonebook(Triple("7", "Marie Dupont", "0601020304"))
        val container = app.container
        val viewModel = ExpressOnboardingViewModel(
            permissionCoordinator = container.permissionCoordinator,
            dialerRoleManager = container.dialerRoleManager,
            homeRoleManager = container.homeRoleManager,
            systemContactsReader = container.systemContactsReader,
            favoriteContactsRepository = container.favoriteContactsRepository,
            caregiverSettingsRepository = container.caregiverSettingsRepository,
            installationProgressRepository = container.installationProgressRepository,
            voiceFeedbackManager = container.voiceFeedbackManager,
            whatsAppAvailabilityChecker = container.whatsAppAvailabilityChecker,
            relationshipRepository = container.relationshipRepository,
        )
        val state = viewModel.uiState

        viewModel.initialize()
        settleWork(viewModel)
        assertEquals(ExpressOnboardingPhase.Welcome, state.value.phase)
        // Permissions are granted, so Continue goes to the roles; this device grants no dialer role.
        viewModel.onContinueClicked()
        settle { state.value.awaitingRolesAcknowledgement }
        // Accepting the incomplete roles is what moves the flow on to choosing essential contacts.
        viewModel.onAcknowledgeIncompleteRolesClicked()
        settle { state.value.phase == ExpressOnboardingPhase.SelectingEssentialContacts }
        return viewModel
    }

    @Test
    fun aRefusedEssentialPermissionIsStillPromptedAfterTheOtherIsGrantedOnRetry() {
        val coordinator = ExpressOnboardingCoordinator()
        // Local extension that folds each event into the state the coordinator returns, keeping
        // only newState from handle's result.
        fun ExpressOnboardingUiState.then(event: ExpressOnboardingEvent) = coordinator.handle(event, this).newState
        val state = ExpressOnboardingUiState()
            .then(ExpressOnboardingEvent.ContinueFromWelcome)
            .then(ExpressOnboardingEvent.PermissionsResult(mapOf(AppPermission.MICROPHONE to false, AppPermission.CALL_PHONE to false)))
            .then(ExpressOnboardingEvent.RetryDeniedPermission)
            .then(ExpressOnboardingEvent.PermissionsResult(mapOf(AppPermission.MICROPHONE to true)))
        // The microphone was granted on the retry but CALL_PHONE stays denied, so the flow stays
        // in limited mode for it, with retry still offered.
        assertEquals(ExpressOnboardingPhase.LimitedMode(AppPermission.CALL_PHONE, canRetry = true), state.phase)
    }
}
