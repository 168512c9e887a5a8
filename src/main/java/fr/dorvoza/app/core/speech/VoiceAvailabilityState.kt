package fr.dorvoza.app.core.speech

/** État de disponibilité de la voix, affiché à l'utilisateur et à l'aidant. */
enum class VoiceAvailabilityState {
    Unknown,
    Checking,
    Ready,
    Listening,
    Processing,
    PermissionDenied,
    GlobalMicDisabled,
    NoRecognizer,
    Busy,
    TemporaryError,
}
