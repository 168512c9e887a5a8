/*
 * Relays TextToSpeech progress callbacks back to the pipeline. Completion and both error variants
 * post finishSpeaking to the main handler, so a failed utterance ends the speaking phase the same
 * way a finished one does. onStart only logs, and onDone logs the pipeline's afterSpeak value at
 * the moment of completion.
 */
package fr.dorvoza.app.feature.reboot

import android.speech.tts.UtteranceProgressListener
import android.util.Log

internal class SpeechUtteranceListener(
    private val pipeline: RawSpeechPipeline,
) : UtteranceProgressListener() {

    override fun onStart(utteranceId: String?) {
        Log.i("DorvoZaReboot", "TTS_START id=$utteranceId")
    }

    override fun onDone(utteranceId: String?) {
        Log.i("DorvoZaReboot", "TTS_DONE id=$utteranceId → ${pipeline.afterSpeak}")
        pipeline.mainHandler.post { pipeline.finishSpeaking() }
    }

    /**
     * The one-argument onError is still overridden because it is abstract in
     * UtteranceProgressListener.
     */
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        Log.w("DorvoZaReboot", "TTS_ERROR_LEGACY id=$utteranceId → READY")
        pipeline.mainHandler.post { pipeline.finishSpeaking() }
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
        Log.w("DorvoZaReboot", "TTS_ERROR id=$utteranceId code=$errorCode → READY")
        pipeline.mainHandler.post { pipeline.finishSpeaking() }
    }
}
