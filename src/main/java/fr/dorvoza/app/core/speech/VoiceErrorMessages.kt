package fr.dorvoza.app.core.speech

import android.speech.SpeechRecognizer

/**
 * User-facing and status messages for voice input (French).
 */
object VoiceErrorMessages {
    const val PREPARING = "Préparation du micro"

    const val YOU_MAY_SPEAK = "Vous pouvez parler."

    const val SERVICE_READY = "Le service vocal est prêt."

    const val LISTENING = "Je vous écoute."

    const val ANALYZING = "J'analyse."

    const val TRY_AGAIN = "Recommencez."

    const val RESTARTING = "Je redémarre la reconnaissance."

    const val NOTHING_HEARD = "Je n'ai rien entendu. Recommencez après la vibration."

    const val NOT_UNDERSTOOD = "Je n'ai pas compris. Recommencez après la vibration."

    const val PERMISSION_DENIED = "Le microphone n'est pas autorisé. Un aidant doit l'autoriser dans les réglages."

    /** The system-wide microphone access switch is off (not the app permission). */
    const val GLOBAL_MIC_DISABLED = "L'accès général au microphone est désactivé sur le téléphone."

    const val NO_RECOGNIZER = "Aucun service de reconnaissance vocale n'est disponible sur ce téléphone."

    const val MIC_HARDWARE_UNAVAILABLE = "Le microphone n'est pas disponible."

    const val DEGRADED_GESTURES = "La voix n'est pas disponible. Les gestes restent utilisables."

    const val CAREGIVER_MUST_CHECK = "Le service vocal doit être vérifié par un aidant. Les gestes restent disponibles."

    /** Listening was interrupted before completion. */
    const val LISTENING_INTERRUPTED = "L'écoute a été interrompue. Reposez votre doigt pour recommencer."

    /** Generic temporary error. */
    const val TEMPORARY_ERROR = "La reconnaissance vocale a rencontré un problème. Reposez votre doigt pour recommencer."

    /** The voice service was not yet ready when listening started. */
    const val NOT_READY_YET = "Le service vocal n'était pas encore prêt. Recommencez et attendez la vibration."

    /** On-device recognition is absent; the standard service is used instead. */
    const val ON_DEVICE_ABSENT_FALLBACK = "La reconnaissance locale n'est pas disponible. J'utilise le service vocal standard."

    /** The standard service is occupied by another request. */
    const val RECOGNIZER_BUSY = "La reconnaissance vocale est occupée. Je la redémarre."

    /** [SpeechRecognizer] error code → simple French text (no raw English for the user). */
    fun papaMessage(errorCode: Int): String = when (errorCode) {

        // Same text as MIC_HARDWARE_UNAVAILABLE, written out here rather than through the
        // constant, so a change to one does not reach the other.
        SpeechRecognizer.ERROR_AUDIO -> "Le microphone n'est pas disponible."

        // No match and speech timeout both mean nothing usable was heard, so the user gets one
        // instruction to retry after the vibration.
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
            NOTHING_HEARD
        // The busy text tells the user a restart is under way, so it fits only where a restart
        // follows.
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> RECOGNIZER_BUSY

        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> PERMISSION_DENIED

        // All three network-related codes share one message; the user cannot act differently on
        // any of them.
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED ->
            "Le téléphone n'a pas de réseau. Réessayez."

        // -1: no recognition service available
        -1 -> NO_RECOGNIZER

        else -> TEMPORARY_ERROR
    }

    /**
     * Secondary diagnostic line with a readable error code, so an
     * adult can report it; never shown as the main message.
     */
    fun diagnosticLine(errorCode: Int): String =
        "Code STT ${SpeechErrorCodes.format(errorCode)}"

    /** Message according to a lifecycle state without a recent error. */
    fun forAvailability(state: VoiceAvailabilityState): String = when (state) {

        // Used only when no recent error applies; errors are turned into text by papaMessage
        // instead.
        VoiceAvailabilityState.Ready -> SERVICE_READY

        VoiceAvailabilityState.Listening -> LISTENING

        VoiceAvailabilityState.Processing -> ANALYZING

        // The same text serves both the denied state and ERROR_INSUFFICIENT_PERMISSIONS, so a
        // caregiver sees one instruction whichever path reports it.
        VoiceAvailabilityState.PermissionDenied -> PERMISSION_DENIED

        VoiceAvailabilityState.GlobalMicDisabled -> GLOBAL_MIC_DISABLED

        VoiceAvailabilityState.NoRecognizer -> NO_RECOGNIZER

        VoiceAvailabilityState.Busy -> RECOGNIZER_BUSY

        VoiceAvailabilityState.TemporaryError -> TEMPORARY_ERROR

        // Checking and Unknown both fall back to the preparing text; the when has no else, so a
        // new state must be added here before it compiles.
        VoiceAvailabilityState.Checking,
        VoiceAvailabilityState.Unknown,
        -> PREPARING
    }
}
