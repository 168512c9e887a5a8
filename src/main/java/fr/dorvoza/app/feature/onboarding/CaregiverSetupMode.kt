package fr.dorvoza.app.feature.onboarding

/**
 * Strategy chosen by the user for designating the caregiver during express onboarding:
 * - [SAME_AS_PRIMARY] duplicates the primary contact.
 * - [SYSTEM_CONTACT] picks an existing contact from the system.
 * - [MANUAL_NUMBER] lets the user type the number.
 * - [CONFIGURE_LATER] postpones the caregiver setup.
 */
enum class CaregiverSetupMode {
    /**
     * Declaration order sets each entry's ordinal, so reordering changes any stored or compared
     * ordinal.
     */
    SAME_AS_PRIMARY,
    SYSTEM_CONTACT,
    MANUAL_NUMBER,
    CONFIGURE_LATER,
}
