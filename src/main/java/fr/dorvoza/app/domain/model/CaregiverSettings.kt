package fr.dorvoza.app.domain.model

import fr.dorvoza.app.core.gestures.GestureConfiguration

/**
 * Immutable caregiver preferences with a usable default for every field, so an instance built with
 * no arguments is a complete configuration. The two gesture timings are read from a fresh
 * GestureConfiguration each time a default is needed, so they follow whatever that class declares
 * rather than numbers copied here. Durations are in milliseconds and the movement tolerance in
 * pixels.
 */
data class CaregiverSettings(
    val speechRate: Float = 0.85f,
    val speechPitch: Float = 1.0f,
    val autoSpeakerEnabled: Boolean = true,
    val confirmBeforeCall: Boolean = true,
    val doubleTapToAnswer: Boolean = false,
    val longPressToReject: Boolean = false,
    val immediateHelpCallWithoutConfirmation: Boolean = false,
    val announceUnknownNumberDigits: Boolean = false,
    val onboardingCompleted: Boolean = false,
    val pinHash: String? = null,
    val pinSalt: String? = null,
    // Prénom de l'utilisateur de l'application.
    // Vide si non renseigné.
    val userFirstName: String = "",
    // Réglages des gestes avancés (multi-tap).
    // Les valeurs par défaut proviennent de GestureConfiguration.
    val gestureMultiTapWindowMs: Long = GestureConfiguration().multiTapWindowMs,
    val gestureLongPressThresholdMs: Long = GestureConfiguration().longPressThresholdMs,
    // Seuils de maintien des touches de volume.
    val volumeFirstStageThresholdMs: Long = 5000L,
    val volumeExtraHoldMs: Long = 3000L,
    // Préférence de l'aidant pour l'écran d'accueil système (launcher).
    // Activée par défaut.
    val launcherPreferenceEnabled: Boolean = true,
    // Parler (hold-to-talk) : active le mode "Parler" par maintien.
    // Activé par défaut.
    val holdToTalkEnabled: Boolean = true,
    // Signal sonore de l'écoute. Désactivé par défaut.
    val listeningBeepEnabled: Boolean = false,
    // Réponse vocale de confirmation d'écoute. Activée par défaut.
    val announceListeningEnabled: Boolean = true,
    // Conversation multi-étapes. Activée par défaut.
    val multiStepConversationEnabled: Boolean = true,
    // Appel entrant : triple tap pour le silence et intervalle de répétition de l'annonce.
    val incomingCallSilenceTripleTapEnabled: Boolean = true,
    val incomingCallAnnouncementRepeatMs: Long = 7000L,
    // Réglages du mode maintien : délai de reconnaissance, tolérance de mouvement,
    // durée maximale de session (90 s) et délai avant le premier guidage vocal.
    val holdRecognitionDelayMs: Long = 400L,
    val holdMovementTolerancePx: Float = 96f,
    val holdMaxSessionDurationMs: Long = 90_000L,
    val holdPromptSpeakAfterMs: Long = 4000L,
    // Mode de l'IA conversationnelle.
    val conversationalAiMode: String = "local_only",
    // Compatibilité TalkBack. Désactivée par défaut.
    val talkBackCompatibleMode: Boolean = false,
) {
    /**
     * A PIN counts as configured only when both the hash and the salt are non-null and not blank;
     * a hash stored without its salt, or an empty or whitespace-only value, reads as no PIN.
     */
    val hasPinConfigured: Boolean
        get() = !pinHash.isNullOrBlank() && !pinSalt.isNullOrBlank()
}
