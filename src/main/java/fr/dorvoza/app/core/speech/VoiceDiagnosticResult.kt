package fr.dorvoza.app.core.speech

/**
 * Result of the caregiver voice test.
 * [availability] gives the reason when [isReadyForHoldToTalk] is false.
 */
data class VoiceDiagnosticResult(
    val permissionGranted: Boolean = false,
    val appOpAllowed: Boolean = false,
    /** Global Android "microphone access" switch. */
    val globalMicEnabled: Boolean = true,
    val standardRecognizerAvailable: Boolean = false,
    val onDeviceRecognizerAvailable: Boolean = false,
    val selectedRecognizerType: SelectedRecognizerType = SelectedRecognizerType.NONE,
    val recognizerCreated: Boolean = false,
    val readyForSpeechReceived: Boolean = false,
    val beginningOfSpeechReceived: Boolean = false,
    val partialResultReceived: Boolean = false,
    val finalResultReceived: Boolean = false,
    val lastErrorCode: Int? = null,
    val lastErrorMessage: String? = null,
    val recoveryAttempted: Boolean = false,
    val recoverySucceeded: Boolean = false,
    val checkedAtEpochMs: Long = System.currentTimeMillis(),
    /** Latency from startListening() to onReadyForSpeech (ms). */
    val startToReadyMs: Long? = null,
    /** Latency from startListening() to the first final result (ms). */
    val startToResultMs: Long? = null,
    val attemptCount: Int = 0,
    val userFacingMessage: String = "",
    /** Voice availability state used for display. */
    val availability: VoiceAvailabilityState = VoiceAvailabilityState.Unknown,
) {
    /** Requires at least one recognizer and the Ready state. */
    val isReadyForHoldToTalk: Boolean
        get() = permissionGranted &&
            appOpAllowed &&
            globalMicEnabled &&
            (standardRecognizerAvailable || onDeviceRecognizerAvailable) &&
            availability == VoiceAvailabilityState.Ready
}
