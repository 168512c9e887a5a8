/*
 * Names each onboarding step as an enum constant, from welcome to final validation.
 */
package fr.dorvoza.app.feature.onboarding

/**
 * Les 18 étapes du parcours d'onboarding, dans l'ordre canonique.
 */
enum class OnboardingStepId {
    /**
     * Declaration order sets each ordinal and compareTo order, so moving an entry shifts later
     * ones.
     */
    WELCOME,
    LANGUAGE,
    MIC_PERMISSION,
    CONTACTS_PERMISSION,
    PHONE_PERMISSION,
    NOTIFICATIONS_PERMISSION,
    DIALER_ROLE,
    HOME_ROLE,
    USER_NAME,
    PRIMARY_CONTACT,
    HELP_CONTACT,
    WHATSAPP_CHOICE,
    VOICE_TEST,
    MIC_TEST,
    GESTURE_VOLUME_INTRO,
    OUTGOING_CALL_TEST,
    INCOMING_CALL_EXPLANATION,
    FINAL_VALIDATION
}
