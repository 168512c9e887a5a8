package fr.dorvoza.app.core.speech

/** Étapes d'une session maintien-pour-parler ([HoldToTalkSpeechController]). */
enum class SpeechSessionState {
    Idle,
    Starting,
    Listening,
    Stopping,
    Finalizing,
    Cancelled,
    Error,
}
