/*
 * Checks that CompanionCaregiverViewModel, built from the app container, saves the profile changes
 * it receives into the companion profile repository. Four setters run back to back with no wait
 * between them. settleWork then runs the main looper until no child coroutine of the view model is
 * active, and only after that is the profile read back with runBlocking. The shared store is
 * cleared before and after, so no earlier profile affects the result.
 */
package fr.dorvoza.app.feature.caregiver.companion

import fr.dorvoza.app.core.profile.GreetingStyle
import fr.dorvoza.app.core.profile.PrivacyMode
import fr.dorvoza.app.feature.app
import fr.dorvoza.app.feature.clearStore
import fr.dorvoza.app.feature.settleWork
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompanionCaregiverTest {

    @Before
    fun setUp() = clearStore()

    @After
    fun tearDown() = clearStore()

    @Test
    fun companionScreenActionsChangeTheStoredProfile() {
        val container = app.container
        val viewModel = CompanionCaregiverViewModel(
            companionProfileRepository = container.companionProfileRepository,
            relationshipRepository = container.relationshipRepository,
            favoriteContactsRepository = container.favoriteContactsRepository,
            preferenceMemoryRepository = container.preferenceMemoryRepository,
            habitRepository = container.habitRepository,
            caregiverSettingsRepository = container.caregiverSettingsRepository,
            learnPreferenceUseCase = container.learnPreferenceUseCase,
        )
        viewModel.setCompanionName("Léon")
        // The padded name is expected back as "Jean", so surrounding spaces are trimmed before
        // storing.
        viewModel.setFirstNameOverride(" Jean ")
        viewModel.setGreetingStyle(GreetingStyle.COMPLETE)
        viewModel.setPrivacyMode(PrivacyMode.LOCAL_MEMORY_DISABLED)
        // Waits for the view model's own work to end: setPrivacyMode goes on erasing the memory
        // after the profile is saved, and an edit left pending would hold the store for the next test.
        settleWork(viewModel)
        // LOCAL_MEMORY_DISABLED must leave memoryEnabled false in the stored profile.
        assertEquals(false, runBlocking { container.companionProfileRepository.getProfile() }.memoryEnabled)

        val profile = runBlocking { container.companionProfileRepository.getProfile() }
        assertEquals(listOf("Léon", "Jean", GreetingStyle.COMPLETE), listOf(profile.companionName, profile.firstName, profile.greetingStyle))
    }
}
