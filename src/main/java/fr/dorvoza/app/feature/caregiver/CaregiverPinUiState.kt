package fr.dorvoza.app.feature.caregiver

/**
 * enteredDigits holds 0 to MAX_DIGITS characters; isLoading starts true until the stored settings
 * decide the mode.
 */
data class CaregiverPinUiState(
    val mode: PinMode = PinMode.CHECK_EXISTING,
    val enteredDigits: String = "",
    /** Mémorise le premier code saisi en mode CREATE_NEW, en attente de confirmation. */
    val firstEntryForCreation: String? = null,
    val errorMessage: String? = null,
    /** Passe à true quand l'accès parent/aidant est accordé. */
    val unlocked: Boolean = false,
    val isLoading: Boolean = true,
)
