package fr.dorvoza.app.core.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Voie de secours de la synthèse vocale : chaque essai lit le texte avec un moteur TTS neuf,
 * distinct de [VoiceFeedbackManager], et n'est réussi que si le moteur confirme le début de
 * lecture ([UtteranceProgressListener.onStart]).
 */
class AudibleSpeechGateway(context: Context) {

    private val appContext = context.applicationContext

    /** Jusqu'à [maxAttempts] essais ; true dès qu'un essai a réellement commencé à parler. */
    suspend fun speakGuaranteed(text: String, maxAttempts: Int): Boolean {
        if (text.isBlank()) return false
        repeat(maxAttempts) { attempt ->
            val started = speakOnce(text)
            Log.i(TAG, "attempt=${attempt + 1} started=$started")
            if (started) return true
        }
        return false
    }

    private suspend fun speakOnce(text: String): Boolean {
        val started = CompletableDeferred<Boolean>()
        var engine: TextToSpeech? = null
        engine = TextToSpeech(appContext) { status ->
            val tts = engine
            if (status != TextToSpeech.SUCCESS || tts == null ||
                tts.setLanguage(Locale.FRENCH) < TextToSpeech.LANG_AVAILABLE
            ) {
                started.complete(false)
                return@TextToSpeech
            }
            tts.setOnUtteranceProgressListener(
                object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        started.complete(true)
                    }

                    // The engine of a started utterance is released once it has been spoken.
                    override fun onDone(utteranceId: String?) {
                        tts.shutdown()
                    }

                    @Deprecated("Requis par l'API UtteranceProgressListener")
                    override fun onError(utteranceId: String?) {
                        started.complete(false)
                        tts.shutdown()
                    }
                }
            )
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UUID.randomUUID().toString()) != TextToSpeech.SUCCESS) {
                started.complete(false)
            }
        }
        val ok = withTimeoutOrNull(START_TIMEOUT_MS) { started.await() } == true
        if (!ok) engine.shutdown()
        return ok
    }

    companion object {
        private const val TAG = "AudibleSpeechGateway"
        private const val START_TIMEOUT_MS = 2_500L
    }
}
