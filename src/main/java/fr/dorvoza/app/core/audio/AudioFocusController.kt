package fr.dorvoza.app.core.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/** Focus audio exclusif le temps d'une reconnaissance vocale. */
class AudioFocusController(context: Context) {

    private val audioManager =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val recognitionRequest =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()

    fun requestRecognitionFocus() {
        audioManager.requestAudioFocus(recognitionRequest)
    }

    fun releaseFocus() {
        audioManager.abandonAudioFocusRequest(recognitionRequest)
    }
}
