/*
 * Turns a speech recognizer error code into a RecoveryAction that tells the hold-to-talk caller
 * what to announce and how to continue. plan chooses the action from the error code and whether
 * partial text exists, and resetSession clears the per-session flag. Every branch sets
 * recreateRecognizer to false, and an empty announce means nothing is spoken.
 */
package fr.dorvoza.app.core.speech

import android.speech.SpeechRecognizer

/**
 * Recovery plan for Android [SpeechRecognizer] error codes on Papa's hold-to-talk flow.
 */
class VoiceRecoveryManager {
    /**
     * Every field except announce and recreateRecognizer has a false or zero default, so each
     * branch below names only the flags it turns on.
     */
    data class RecoveryAction(
        val announce: String,
        val recreateRecognizer: Boolean,
        val preferStandardFallback: Boolean = false,
        val usePartialFallback: Boolean = false,
        val waitMs: Long = 0L,
        val allowAutoRetry: Boolean = false,
    )

    private var autoRecoveryUsed: Boolean = false

    /**
     * Call this at the start of each new listening session so the previous session's state does
     * not carry over.
     */
    fun resetSession() {
        autoRecoveryUsed = false
    }

    fun plan(
        errorCode: Int,
        hasPartial: Boolean,
        onDeviceAvailable: Boolean,
    ): RecoveryAction {
        val allowOneAutoRetry = !autoRecoveryUsed
        return when (errorCode) {
            // Network and server failures yield an empty announcement with no fallback and no
            // retry, so nothing is spoken for them.
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            SpeechRecognizer.ERROR_SERVER,
            SpeechRecognizer.ERROR_SERVER_DISCONNECTED,
            -> RecoveryAction(
                announce = "",
                recreateRecognizer = false,
                preferStandardFallback = false,
                allowAutoRetry = false,
            )

            SpeechRecognizer.ERROR_AUDIO -> RecoveryAction(
                announce = "Le microphone n'est pas disponible.",
                recreateRecognizer = false,
            )

            SpeechRecognizer.ERROR_CLIENT -> RecoveryAction(
                announce = "",
                recreateRecognizer = false,
                allowAutoRetry = false,
            )

            // With partial text, the action is silent and sets usePartialFallback so the caller
            // can keep what was heard. For example, ERROR_NO_MATCH with hasPartial true gives
            // announce "" and usePartialFallback true. Without partial text, the user is told to
            // start again.
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
            SpeechRecognizer.ERROR_NO_MATCH,
            -> {
                if (hasPartial) {
                    RecoveryAction(announce = "", recreateRecognizer = false, usePartialFallback = true)
                } else {
                    RecoveryAction(
                        "Je n'ai rien entendu. Recommencez après la vibration.",
                        recreateRecognizer = false,
                    )
                }
            }

            SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
                RecoveryAction("", recreateRecognizer = false, allowAutoRetry = false)

            // The message tells the user that a helper must grant the permission, because the
            // listening flow cannot grant it itself.
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> RecoveryAction(
                "Le microphone n'est pas autorisé. Un aidant doit l'autoriser dans les réglages.",
                recreateRecognizer = false,
            )

            else -> RecoveryAction(VoiceErrorMessages.papaMessage(errorCode), recreateRecognizer = false)
        }
    }
}
