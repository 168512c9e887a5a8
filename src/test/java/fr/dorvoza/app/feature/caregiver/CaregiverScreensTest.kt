/*
 * Exercises the caregiver PIN view model and the caregiver settings view model against the
 * container's settings repository and its shared DataStore. The store is emptied before and after
 * each test so one test's PIN cannot reach the next. A PIN is entered digit by digit and then
 * validated, and each result is awaited with settle because the view models finish their store
 * work asynchronously. storePin writes a hash and salt straight into the settings, giving the
 * check-existing mode without going through the screen.
 */
package fr.dorvoza.app.feature.caregiver

import fr.dorvoza.app.data.security.PinHasher
import fr.dorvoza.app.feature.app
import fr.dorvoza.app.feature.caregiverSettingsViewModel
import fr.dorvoza.app.feature.clearStore
import fr.dorvoza.app.feature.settle
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaregiverScreensTest {

    /**
     * A getter, so each use reads app.container again rather than keeping one from construction.
     */
    private val settingsRepository get() = app.container.caregiverSettingsRepository

    @Before
    fun setUp() = clearStore()

    @After
    fun tearDown() = clearStore()

    /**
     * Waits for loading to end, since the mode depends on whether a PIN is already stored.
     */
    private fun pinViewModel() =
        CaregiverPinViewModel(caregiverSettingsRepository = settingsRepository).also { viewModel ->
            settle { !viewModel.uiState.value.isLoading }
        }

    private fun CaregiverPinViewModel.enter(pin: String) {
        pin.forEach(::onDigitPressed)
        onValidatePressed()
    }

    private fun storePin(pin: String) = runBlocking {
        val salt = PinHasher.generateSalt()
        settingsRepository.updateSettings { it.copy(pinHash = PinHasher.hash(pin, salt), pinSalt = salt) }
    }

    @Test
    fun firstUseCreatesThePinAndLaterUseAcceptsIt() {
        val first = pinViewModel()
        assertEquals(PinMode.CREATE_NEW, first.uiState.value.mode)
        first.enter("2468")
        // In CREATE_NEW the same code is entered twice before the screen unlocks.
        first.enter("2468")
        settle { first.uiState.value.unlocked }

        val later = pinViewModel()
        assertEquals(PinMode.CHECK_EXISTING, later.uiState.value.mode)
        later.enter("2468")
        settle { later.uiState.value.unlocked }
    }

    @Test
    fun wrongPinIsRefusedWithItsMessage() {
        storePin("2468")
        val viewModel = pinViewModel()
        viewModel.enter("1357")
        settle { viewModel.uiState.value.errorMessage != null }
        assertEquals("Code incorrect. Réessayez.", viewModel.uiState.value.errorMessage)
        assertFalse(viewModel.uiState.value.unlocked)
    }

    @Test
    fun resetClearsTheStoredPin() {
        storePin("2468")
        pinViewModel().resetPin()
        // settle takes a suspend block, so getSettings can be called in it directly.
        settle { !settingsRepository.getSettings().hasPinConfigured }
        // A fresh view model reads the cleared settings and goes back to creating a PIN.
        assertEquals(PinMode.CREATE_NEW, pinViewModel().uiState.value.mode)
    }

    @Test
    fun settingChangedOnTheSettingsScreenIsStored() {
        val viewModel = caregiverSettingsViewModel()
        viewModel.setImmediateHelp(true)
        settle { viewModel.settings.value.immediateHelpCallWithoutConfirmation }
        // Read from the repository rather than the view model, to show the change reached storage.
        assertTrue(runBlocking { settingsRepository.getSettings() }.immediateHelpCallWithoutConfirmation)
    }
}
