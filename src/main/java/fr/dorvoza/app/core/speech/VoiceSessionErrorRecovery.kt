/*
 * Maps speech error codes to RecoveryPlan values that carry a French user message and a flag for
 * rebuilding the recognizer. Unlike VoiceRecoveryManager, client and busy errors here ask for a
 * new recognizer. The numeric constants equal the SpeechRecognizer error values, so platform codes
 * compare directly. The resetSpeechSession overloads only clear the given result buffer.
 */
package fr.dorvoza.app.core.speech

/** Maps Android [android.speech.SpeechRecognizer] error codes to user-facing recovery plans. */
object VoiceSessionErrorRecovery {
    const val ERROR_AUDIO = 3
    const val ERROR_CLIENT = 5
    const val ERROR_INSUFFICIENT_PERMISSIONS = 9
    const val ERROR_NETWORK = 2
    const val ERROR_NETWORK_TIMEOUT = 1
    const val ERROR_NO_MATCH = 7
    const val ERROR_RECOGNIZER_BUSY = 8
    const val ERROR_SERVER = 4
    const val ERROR_SPEECH_TIMEOUT = 6
    const val ERROR_TOO_MANY_REQUESTS = 10

    /**
     * @param hasPartialTranscript true when a partial transcript is already available, in which case
     * no message is shown for client, timeout and no-match errors.
     */
    fun planForSpeechError(code: Int, hasPartialTranscript: Boolean): RecoveryPlan =
        when (code) {
            // -1 is treated like an audio failure.
            -1, ERROR_AUDIO ->
                RecoveryPlan(userMessage = "Le microphone n'est pas disponible.")
            // The recognizer is rebuilt whether or not a partial transcript exists. Only the
            // message depends on it: the message is blank when partial text is available.
            ERROR_CLIENT ->
                RecoveryPlan(
                    userMessage = if (hasPartialTranscript) {
                        ""
                    } else {
                        "L'écoute a été interrompue. Reposez votre doigt pour recommencer."
                    },
                    recreateRecognizer = true,
                )
            ERROR_INSUFFICIENT_PERMISSIONS ->
                RecoveryPlan(userMessage = "Le microphone n'est pas autorisé.")
            // The no-speech wording comes from VoiceSessionPhrases, so changing that constant
            // changes this message as well.
            ERROR_SPEECH_TIMEOUT, ERROR_NO_MATCH ->
                RecoveryPlan(
                    userMessage = if (hasPartialTranscript) {
                        ""
                    } else {
                        VoiceSessionPhrases.NOTHING_HEARD
                    },
                )
            ERROR_NETWORK, ERROR_NETWORK_TIMEOUT ->
                RecoveryPlan(userMessage = "Le téléphone n'a pas de réseau. Réessayez.")
            ERROR_SERVER ->
                RecoveryPlan(userMessage = "La reconnaissance vocale est indisponible. Réessayez.")
            // A busy recognizer is recreated, so the next hold starts on a fresh instance.
            ERROR_RECOGNIZER_BUSY ->
                RecoveryPlan(
                    userMessage = "Le micro est occupé. Réessayez.",
                    recreateRecognizer = true,
                )
            // No recreation is requested here. The user is only asked to wait before retrying.
            ERROR_TOO_MANY_REQUESTS ->
                RecoveryPlan(
                    userMessage = "Trop de demandes. Attendez un instant puis réessayez.",
                )
            else ->
                RecoveryPlan(
                    userMessage = "L'écoute a été interrompue. Reposez votre doigt pour recommencer.",
                )
        }

    /**
     * Clears the hold-to-talk buffer by calling its reset. The overload below does the same for
     * the robust buffer type.
     */
    fun resetSpeechSession(buffer: HoldToTalkSpeechResultBuffer) {
        buffer.reset()
    }

    fun resetSpeechSession(buffer: RobustSpeechResultBuffer) {
        buffer.reset()
    }

    /**
     * No branch above overrides returnToIdle, so every plan returns to idle. recreateRecognizer is
     * true only for client and busy errors.
     */
    data class RecoveryPlan(
        val userMessage: String,
        val recreateRecognizer: Boolean = false,
        val returnToIdle: Boolean = true,
    )
}
