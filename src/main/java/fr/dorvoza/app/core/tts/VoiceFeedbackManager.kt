package fr.dorvoza.app.core.tts

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Gestionnaire central de la synthèse vocale (Text-to-Speech), en français.
 *
 * Si le moteur n'est pas prêt au moment d'un appel à [speak], le texte est mis en attente
 * et lu dès que le moteur est opérationnel.
 */
class VoiceFeedbackManager(private val appContext: Context) {

    companion object {
        private const val TAG = "VoiceFeedbackManager"

        const val CALL_RELATED_STREAM: Int = 0
    }

    /** État de disponibilité du moteur TTS. */
    enum class ReadinessState {
        /** Moteur pas encore initialisé. */
        NOT_INITIALIZED,
        /** Moteur prêt, voix française disponible. */
        READY,
        /** Moteur ou voix française indisponibles sur cet appareil. */
        UNAVAILABLE
    }

    private var textToSpeech: TextToSpeech? = null
    private val pendingUtterances: MutableList<PendingUtterance> = mutableListOf()

    private val _readiness = MutableStateFlow(ReadinessState.NOT_INITIALIZED)
    val readiness: StateFlow<ReadinessState> = _readiness

    private val _isSpeaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = _isSpeaking

    private var speechRate: Float = 0.85f
    private var speechPitch: Float = 1.0f
    private var speechVolume: Float = 1.0f

    /** Callbacks onDone indexés par identifiant d'élocution. */
    private val utteranceDoneCallbacks = ConcurrentHashMap<String, () -> Unit>()

    /**
     * Initialise le moteur TTS. Idempotent : ne fait rien si le moteur existe déjà.
     */
    fun initialize(initialRate: Float = 0.85f, initialPitch: Float = 1.0f) {
        // Rate and pitch are stored even when the engine already exists. In that case they only
        // reach the engine on the next creation or through updateVoiceSettings.
        this.speechRate = initialRate
        this.speechPitch = initialPitch

        if (textToSpeech != null) return

        textToSpeech = TextToSpeech(appContext) { status ->
            if (status != TextToSpeech.SUCCESS) {
                _readiness.value = ReadinessState.UNAVAILABLE
                return@TextToSpeech
            }

            // This callback runs asynchronously. If shutdown has cleared the field by then, the
            // result belongs to a released engine and is ignored.
            val engine = textToSpeech ?: return@TextToSpeech
            val languageResult = engine.setLanguage(Locale.FRENCH)
            val frenchSupported =
                languageResult != TextToSpeech.LANG_MISSING_DATA &&
                    languageResult != TextToSpeech.LANG_NOT_SUPPORTED

            if (!frenchSupported) {
                Log.w(TAG, "Voix française indisponible sur cet appareil (résultat=$languageResult)")
                _readiness.value = ReadinessState.UNAVAILABLE
                return@TextToSpeech
            }

            engine.setSpeechRate(speechRate)
            engine.setPitch(speechPitch)
            engine.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            engine.setOnUtteranceProgressListener(
                object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        _isSpeaking.value = true
                    }

                    override fun onDone(utteranceId: String?) {
                        _isSpeaking.value = false
                        dispatchUtteranceDone(utteranceId)
                    }

                    @Deprecated("Requis par l'API UtteranceProgressListener")
                    override fun onError(utteranceId: String?) {
                        _isSpeaking.value = false
                        dispatchUtteranceDone(utteranceId)
                    }

                    override fun onError(utteranceId: String?, errorCode: Int) {
                        _isSpeaking.value = false
                        dispatchUtteranceDone(utteranceId)
                    }

                    // A flushed or stopped utterance reports here instead of onDone.
                    override fun onStop(utteranceId: String?, interrupted: Boolean) {
                        _isSpeaking.value = false
                        dispatchUtteranceDone(utteranceId)
                    }
                }
            )
            _readiness.value = ReadinessState.READY

            // Readiness is set to READY first so that each replayed speak call takes the engine
            // path instead of queueing again.
            flushPendingUtterances()
        }
    }

    private fun flushPendingUtterances() {
        // The queue is snapshotted and cleared before replay, so iteration never runs over a list
        // that is being changed. Each entry gets a fresh utterance id.
        val toSpeak = pendingUtterances.toList()
        pendingUtterances.clear()
        toSpeak.forEach { speak(it.text, it.interruptCurrent, onDone = it.onDone) }
    }

    /**
     * Lit [text] à voix haute.
     *
     * @param interruptCurrent si true, interrompt la phrase en cours avant de lire [text].
     * @param utteranceId identifiant unique de cette élocution (utilisé pour appeler
     *        [onDone] à la fin de la lecture).
     * @param onDone appelé après la lecture complète (ou si rien n'a été lu).
     */
    fun speak(
        text: String,
        interruptCurrent: Boolean = false,
        utteranceId: String = UUID.randomUUID().toString(),
        onDone: (() -> Unit)? = null
    ) {
        if (text.isBlank()) {
            onDone?.invoke()
            return
        }

        val engine = textToSpeech
        if (_readiness.value == ReadinessState.READY && engine != null) {
            if (onDone != null) {
                // The callback is registered before engine.speak so that a fast onDone or onError
                // from the listener can find it.
                utteranceDoneCallbacks[utteranceId] = onDone
            }
            val queueMode =
                if (interruptCurrent) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            // Volume de l'élocution TTS.
            val params = Bundle().apply {
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, speechVolume)
            }
            val speakResult = engine.speak(text, queueMode, params, utteranceId)
            // If the engine rejects the request, no listener event will follow, so onDone is fired
            // here directly.
            if (speakResult != TextToSpeech.SUCCESS) {
                dispatchUtteranceDone(utteranceId)
            }
            return
        }

        // Text is queued only while NOT_INITIALIZED. In the UNAVAILABLE state nothing is spoken,
        // and onDone still runs below so callers are never left waiting.
        if (_readiness.value == ReadinessState.NOT_INITIALIZED) {
            pendingUtterances.add(PendingUtterance(text, interruptCurrent, onDone))
            return
        }

        onDone?.invoke()
    }

    private fun dispatchUtteranceDone(utteranceId: String?) {
        // Callbacks are keyed by id. A null or blank id cannot match any registered callback.
        if (utteranceId.isNullOrBlank()) return
        // Removing the entry before invoking it guarantees each onDone runs at most once, even if
        // both onDone and onError arrive.
        utteranceDoneCallbacks.remove(utteranceId)?.invoke()
    }

    /** Interrompt immédiatement toute lecture en cours. */
    fun interrupt() {
        textToSpeech?.stop()
        _isSpeaking.value = false
    }

    /**
     * Dropping the callbacks means onDone never fires for utterances that are already queued.
     */
    fun clearPendingDoneCallbacks() {
        utteranceDoneCallbacks.clear()
        _isSpeaking.value = false
    }

    /**
     * Coupe le TTS et annule les callbacks en attente.
     */
    fun prepareAfterSpeechRecognition() {
        try {
            textToSpeech?.stop()
        } catch (e: Exception) {}
        // As in clearPendingDoneCallbacks, in-flight utterances lose their onDone.
        utteranceDoneCallbacks.clear()
        _isSpeaking.value = false
    }

    /**
     * Libère le moteur et en recrée un avec les mêmes réglages.
     */
    fun recreateEngine() {
        // The settings are captured before shutdown. Volume is reapplied after initialize, so the
        // clamp runs again.
        val rate = speechRate
        val pitch = speechPitch
        val volume = speechVolume
        Log.i(TAG, "recreateEngine after STT")
        shutdown()
        initialize(rate, pitch)
        updateSpeechVolume(volume)
    }

    /** Met à jour la vitesse et la tonalité des prochaines élocutions. */
    fun updateVoiceSettings(rate: Float, pitch: Float) {
        speechRate = rate
        speechPitch = pitch
        textToSpeech?.setSpeechRate(rate)
        textToSpeech?.setPitch(pitch)
    }

    /** Volume logique [0.1..1] appliqué aux prochaines lectures (param KEY volume). */
    fun updateSpeechVolume(volume: Float) {
        // Values are clamped, for example 1.5 becomes 1.0 and 0.0 becomes 0.1.
        speechVolume = volume.coerceIn(0.1f, 1.0f)
    }

    fun currentSpeechRate(): Float = speechRate
    fun currentSpeechVolume(): Float = speechVolume

    /** Indique si la voix française est réellement disponible sur cet appareil. */
    fun isFrenchVoiceAvailable(): Boolean {
        val engine = textToSpeech ?: return false
        return try {
            // LANG_AVAILABLE is the lowest positive result. Country- and variant-level matches
            // return higher values and also count.
            engine.isLanguageAvailable(Locale.FRENCH) >= TextToSpeech.LANG_AVAILABLE
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /** Libère le moteur TTS. */
    fun shutdown() {
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
        // Resetting to NOT_INITIALIZED makes speak queue texts until the next initialize reports
        // READY.
        _readiness.value = ReadinessState.NOT_INITIALIZED
    }

    private data class PendingUtterance(
        val text: String,
        val interruptCurrent: Boolean,
        val onDone: (() -> Unit)?
    )
}
