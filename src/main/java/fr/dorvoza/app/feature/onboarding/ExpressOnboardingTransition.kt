/*
 * Pairs the next Express onboarding UI state with the effects it emits.
 */
package fr.dorvoza.app.feature.onboarding

data class ExpressOnboardingTransition(
    val newState: ExpressOnboardingUiState,
    val effects: List<ExpressOnboardingEffect>
)
