/*
 * Holds one user's settings and last-call memory in an immutable data class whose defaults
 * describe a new French-speaking local user, with two flags derived from stored fields.
 */
package fr.dorvoza.app.core.profile

import fr.dorvoza.app.domain.model.CallChannel

data class UserCompanionProfile(
    val userId: String = "local_user",
    val firstName: String = "",
    val lastName: String = "",
    val language: String = "fr-FR",
    val companionName: String = DEFAULT_COMPANION_NAME,
    val speechRateOverride: Float? = null,
    val preferredVolumePercent: Int? = null,
    val hearingImpaired: Boolean = false,
    val callConfirmationRequired: Boolean = true,
    val primaryContactId: String? = null,
    val helpContactId: String? = null,
    val lastInteractionEpochMillis: Long? = null,
    val lastCalledContactId: String? = null,
    val lastCalledContactName: String? = null,
    val lastUsedChannel: CallChannel? = null,
    val lastSuccessfulAction: String? = null,
    val phrasingPreference: PhrasingPreference = PhrasingPreference.STANDARD,
    val privacyMode: PrivacyMode = PrivacyMode.LOCAL_MEMORY_ENABLED,
    val greetingStyle: GreetingStyle = GreetingStyle.BRIEF,
    val slowerSpeechRequestCount: Int = 0,
    val onboardingCompanionIntroduced: Boolean = false,
) {
    /**
     * A first name made only of whitespace counts as no name, because isNotBlank is false for
     * blank strings.
     */
    val hasName: Boolean get() = firstName.isNotBlank()
    /**
     * Only LOCAL_MEMORY_ENABLED turns memory on, so any other PrivacyMode value reads as disabled.
     */
    val memoryEnabled: Boolean get() = privacyMode == PrivacyMode.LOCAL_MEMORY_ENABLED

    companion object {
        /**
         * Also the default for companionName, so a profile built without arguments uses this name.
         */
        const val DEFAULT_COMPANION_NAME = "Compagnon"
        val SUGGESTED_COMPANION_NAMES = listOf("Compagnon", "Jean", "Allô Papa")
    }
}
