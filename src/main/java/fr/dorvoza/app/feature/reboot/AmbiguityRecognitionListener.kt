/*
 * Turns SpeechRecognizer callbacks for one ambiguity listening attempt into calls on
 * RawSpeechPipeline. Ready and end-of-speech events are only logged. Speech start and non-blank
 * partial transcripts are re-posted to the pipeline's main handler. There they mark speech as
 * detected, restart the cancel timer, mirror the partial into the AwaitingAmbiguityChoice state
 * and ask for an early lock. Errors destroy the recognizer before being handed on, and final
 * results are forwarded with this listener's token and session id.
 */
package fr.dorvoza.app.feature.reboot

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * Écouteur SpeechRecognizer pour la phase de levée d'ambiguïté.
 *
 * Chaque instance reçoit son [token] (comparé à [RawSpeechPipeline.listenAttemptToken]) et le
 * [sessionIdAtCreation] pour détecter simultanément :
 *  - une relance interne (nouveau token) → [VoiceChoiceListeningGuard.isCurrent] = false,
 *  - une nouvelle session ambiguïté (ambiguitySessionId différent) → idem.
 *
 * Chaque callback commence par [isStale] ; si l'un des deux marqueurs ne correspond plus,
 * le callback est ignoré (AMBIGUITY_LISTEN_STALE_CALLBACK pour les erreurs et résultats).
 */
internal class AmbiguityRecognitionListener(
    private val token: Long,
    private val pipeline: RawSpeechPipeline,
    private val sessionIdAtCreation: Long,
) : RecognitionListener {

    /**
     * True as soon as either marker differs. It reads the pipeline fields on every call, so a
     * check made before a post and the one inside it can disagree.
     */
    private fun isStale(): Boolean =
        !VoiceChoiceListeningGuard.isCurrent(token, pipeline.listenAttemptToken) ||
        !VoiceChoiceListeningGuard.isCurrent(sessionIdAtCreation, pipeline.ambiguitySessionId)

    override fun onReadyForSpeech(params: Bundle?) {
        if (isStale()) return
        pipeline.logAmbiguityEvent("LISTENING_READY", "token=$token")
    }

    override fun onBeginningOfSpeech() {
        if (isStale()) return
        // The pipeline changes run on the main handler. Staleness is checked again inside because
        // a new attempt or session can start between posting and running, and a null ambiguity
        // session means there is nothing left to update.
        pipeline.mainHandler.post {
            if (isStale() || pipeline.ambiguitySession == null) return@post
            pipeline.speechDetectedThisAttempt = true
            pipeline.logAmbiguityEvent("SPEECH_BEGIN", "token=$token")
            pipeline.scheduleCancelTimer()
        }
    }

    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        if (isStale()) return
        pipeline.logAmbiguityEvent("SPEECH_END", "token=$token")
    }

    override fun onError(error: Int) {
        if (isStale()) {
            Log.i("DorvoZaReboot", "AMBIGUITY_LISTEN_STALE_CALLBACK event=onError code=$error token=$token")
            return
        }
        // The recognizer is destroyed before the error handler runs. The token and session id go
        // along so the handler can match them against the pipeline too.
        pipeline.destroyRecognizer()
        pipeline.handleAmbiguitySpeechError(error, token, sessionIdAtCreation)
    }

    override fun onResults(results: Bundle?) {
        if (isStale()) {
            Log.i("DorvoZaReboot", "AMBIGUITY_LISTEN_STALE_CALLBACK event=onResults token=$token")
            return
        }
        // Only the top hypothesis is used. A null bundle or an empty list yields "", which is
        // still forwarded as a final result.
        val raw = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull().orEmpty()
        pipeline.handleAmbiguityFinalResult(raw, token, sessionIdAtCreation)
    }

    override fun onPartialResults(partialResults: Bundle?) {
        if (isStale()) return
        val partial = partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull().orEmpty()
        // Blank partials are dropped here, so they neither count as speech nor restart the cancel
        // timer.
        if (partial.isBlank()) return
        pipeline.mainHandler.post {
            // attemptResolved also discards partials that arrive once the attempt already has an
            // outcome.
            if (isStale() || pipeline.ambiguitySession == null || pipeline.attemptResolved) return@post
            pipeline.speechDetectedThisAttempt = true
            pipeline.logAmbiguityEvent("PARTIAL_RESULT", "len=${partial.length}")
            pipeline.scheduleCancelTimer()
            val current = pipeline.state
            // The transcript is mirrored only while the state is still AwaitingAmbiguityChoice;
            // copy keeps its other fields.
            if (current is RawSpeechState.AwaitingAmbiguityChoice) {
                pipeline.setState(current.copy(lastTranscript = partial))
            }
            pipeline.evaluatePartialForEarlyLock(partial, token, sessionIdAtCreation)
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
