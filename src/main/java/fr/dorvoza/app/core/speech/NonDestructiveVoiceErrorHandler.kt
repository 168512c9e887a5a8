/*
 * Turns a voice diagnostic into a French user message. Every outcome reports availability as Ready
 * and asks to clear the error on the next hold and to stay on the companion screen.
 */
package fr.dorvoza.app.core.speech

import android.speech.SpeechRecognizer

object NonDestructiveVoiceErrorHandler {

    fun handle(diagnostic: VoiceDiagnosticResult, hasPartial: Boolean): Outcome {
        // Checks run in order, so permission and microphone problems win over recognizer errors;
        // for example, a denied app op together with ERROR_NO_MATCH yields the authorization
        // message.
        val message = when {
            !diagnostic.permissionGranted || !diagnostic.appOpAllowed ->
                "Le microphone n'est pas autorisé. Un aidant doit l'autoriser dans les réglages."
            !diagnostic.globalMicEnabled ->
                "L'accès général au microphone est désactivé sur le téléphone."
            diagnostic.availability == VoiceAvailabilityState.NoRecognizer ->
                "La voix n'est pas disponible. Les gestes restent utilisables."
            diagnostic.lastErrorCode == SpeechRecognizer.ERROR_AUDIO ->
                "Le microphone n'est pas disponible."
            // When partial text exists, no-match, timeout and any other later code give an empty
            // message, while ERROR_AUDIO and the earlier cases still produce one.
            hasPartial -> ""
            diagnostic.lastErrorCode == SpeechRecognizer.ERROR_NO_MATCH ||
                diagnostic.lastErrorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                "Je n'ai rien entendu. Recommencez après la vibration."
            else -> diagnostic.userFacingMessage.ifBlank {
                "La reconnaissance vocale a rencontré un problème. Reposez votre doigt pour recommencer."
            }
        }
        return Outcome(
            availability = VoiceAvailabilityState.Ready,
            userMessage = message,
            clearErrorOnNextHold = true,
            stayOnCompanionScreen = true
        )
    }

    data class Outcome(
        val availability: VoiceAvailabilityState,
        val userMessage: String,
        val clearErrorOnNextHold: Boolean = true,
        val stayOnCompanionScreen: Boolean = true
    )
}
