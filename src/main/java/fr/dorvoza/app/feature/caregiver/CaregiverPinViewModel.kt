/*
 * Drives the caregiver PIN keypad through one state flow that every handler replaces with a
 * modified copy. At start it reads the repository settings once to choose between checking and
 * creating a PIN, and clears isLoading. Validation requires 4 to 6 digits. It then either checks
 * the entry against the stored salt and hash, or runs a two-entry confirmation that stores a newly
 * salted hash; both successes set unlocked. resetPin blanks the stored credentials and restarts in
 * creation mode.
 */
package fr.dorvoza.app.feature.caregiver

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.data.security.PinHasher
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel du mode parent/aidant. Gère la création ou la vérification
 * du code PIN (jamais conservé en clair : seuls un hash et un sel sont stockés).
 */
class CaregiverPinViewModel(
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CaregiverPinUiState())
    val uiState: StateFlow<CaregiverPinUiState> = _uiState

    init {
        viewModelScope.launch {
            val settings = caregiverSettingsRepository.getSettings()
            // Until this coroutine finishes, the default state shows CHECK_EXISTING with isLoading
            // true.
            val mode = if (settings.hasPinConfigured) PinMode.CHECK_EXISTING else PinMode.CREATE_NEW
            _uiState.value = _uiState.value.copy(mode = mode, isLoading = false)
        }
    }

    fun onDigitPressed(digit: Char) {
        val current = _uiState.value
        // Caps entry at six digits, so a seventh press is ignored; an accepted digit also clears
        // any shown error.
        if (current.enteredDigits.length >= MAX_DIGITS) return
        _uiState.value = current.copy(enteredDigits = current.enteredDigits + digit, errorMessage = null)
    }

    fun onBackspacePressed() {
        val current = _uiState.value
        if (current.enteredDigits.isNotEmpty()) {
            _uiState.value = current.copy(enteredDigits = current.enteredDigits.dropLast(1))
        }
    }

    /**
     * En mode CHECK_EXISTING : vérifie le code saisi.
     * En mode CREATE_NEW : en 2 étapes (saisie puis confirmation).
     */
    fun onValidatePressed() {
        val current = _uiState.value
        // With only three digits, e.g. "123", an error is shown and the digits stay so typing can
        // continue.
        if (current.enteredDigits.length < MIN_DIGITS) {
            _uiState.value = current.copy(errorMessage = "Le code doit contenir au moins $MIN_DIGITS chiffres.")
            return
        }

        when (current.mode) {
            PinMode.CHECK_EXISTING -> verifyPin(current.enteredDigits)
            PinMode.CREATE_NEW -> handlePinCreationStep(current.enteredDigits)
        }
    }

    private fun verifyPin(pin: String) {
        viewModelScope.launch {
            val settings = caregiverSettingsRepository.getSettings()
            // Settings are reread on each attempt, and a missing hash or salt counts as a wrong
            // code.
            val isValid = settings.pinHash != null
                && settings.pinSalt != null
                && PinHasher.verify(pin, settings.pinSalt, settings.pinHash)

            if (isValid) {
                _uiState.value = _uiState.value.copy(unlocked = true)
            } else {
                // A wrong code empties the keypad but keeps CHECK_EXISTING mode, so the user can
                // simply try again.
                _uiState.value = _uiState.value.copy(
                    enteredDigits = "",
                    errorMessage = "Code incorrect. Réessayez.",
                )
            }
        }
    }

    private fun handlePinCreationStep(pin: String) {
        val firstEntry = _uiState.value.firstEntryForCreation
        // The first validation only stores the entry and clears the keypad for the confirmation
        // step.
        if (firstEntry == null) {
            _uiState.value = _uiState.value.copy(firstEntryForCreation = pin, enteredDigits = "", errorMessage = null)
            return
        }
        // A mismatch also discards the first entry, so creation restarts from step one.
        if (firstEntry != pin) {
            _uiState.value = _uiState.value.copy(
                firstEntryForCreation = null,
                enteredDigits = "",
                errorMessage = "Les deux codes ne correspondent pas. Recommencez.",
            )
            return
        }

        viewModelScope.launch {
            val newSalt = PinHasher.generateSalt()
            val newHash = PinHasher.hash(pin, newSalt)
            caregiverSettingsRepository.updateSettings { it.copy(pinHash = newHash, pinSalt = newSalt) }
            _uiState.value = _uiState.value.copy(unlocked = true)
        }
    }

    /** Supprime le code PIN existant (réinitialisation). */
    fun resetPin() {
        viewModelScope.launch {
            // The repository keeps a stored value when given null, so blanks are written: a blank
            // hash or salt reads as no PIN (CaregiverSettings.hasPinConfigured).
            caregiverSettingsRepository.updateSettings { it.copy(pinHash = "", pinSalt = "") }
            // A fresh state replaces everything, dropping any pending first entry, typed digits
            // and unlocked flag.
            _uiState.value = CaregiverPinUiState(mode = PinMode.CREATE_NEW, isLoading = false)
        }
    }

    companion object {
        const val MIN_DIGITS = 4
        const val MAX_DIGITS = 6
    }
}
