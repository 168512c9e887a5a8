package fr.dorvoza.app.feature.onboarding

/**
 * UI state of the onboarding journey.
 *
 * `stepStatuses` holds the status of each step; a step absent from the map
 * has not been started.
 */
data class OnboardingUiState(
    val currentStepIndex: Int = 0,
    val stepStatuses: Map<OnboardingStepId, StepStatus> = emptyMap(),
    /** Result of the microphone test, if any. */
    val micTestResult: String? = null,
    /** Primary contact saved. */
    val primaryContactSaved: Boolean = false,
    /** Help contact saved. */
    val helpContactSaved: Boolean = false,
    /** First name of the user. */
    val userFirstName: String = "",
    /** Whether the primary contact has WhatsApp. */
    val primaryContactHasWhatsApp: Boolean = false,
    val isComplete: Boolean = false,
) {
    /**
     * Throws IndexOutOfBoundsException unless currentStepIndex is within 0 until
     * OnboardingStepId.entries.size, so the index must be kept in that range.
     */
    val currentStepId: OnboardingStepId
        get() = OnboardingStepId.entries[currentStepIndex]
}
