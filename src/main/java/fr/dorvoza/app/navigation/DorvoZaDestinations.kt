/*
 * Holds the route strings for the elder and caregiver screens as compile-time constants, so
 * navigation code shares one spelling per screen. Each value must stay unique, since two routes
 * with the same string would clash.
 */
package fr.dorvoza.app.navigation

/**
 * Tables de routes de la navigation DorvoZa.
 */
object DorvoZaDestinations {
    // Parcours aîné.
    const val ONBOARDING = "onboarding"
    const val HOME = "home"
    const val EXPRESS_ONBOARDING = "express_onboarding"

    // Parcours aidant.
    const val CAREGIVER_PIN = "caregiver_pin"
    const val CAREGIVER_LAUNCHER = "caregiver_launcher"
    const val CAREGIVER_SETTINGS = "caregiver_settings"
    const val CAREGIVER_FAVORITES = "caregiver_favorites"
    const val CAREGIVER_COMPANION = "caregiver_companion"
    const val CAREGIVER_ISOLATED_SPEECH = "caregiver_isolated_speech"

    const val VOICE_CONTACTS = "voice_contacts"

    const val CAREGIVER_DIAGNOSTICS = "caregiver_diagnostics"
    const val GESTURE_TRAINING = "gesture_training"
}
