package fr.dorvoza.app.core.speech

import android.content.Context
import android.os.Build
import android.speech.SpeechRecognizer

/** Sonde et crée les moteurs [SpeechRecognizer] : standard (service système) ou embarqué. */
class SpeechRecognizerFactory(private val context: Context) {

    /** (moteur standard disponible, moteur embarqué disponible). */
    fun probeAvailability(): Pair<Boolean, Boolean> = Pair(
        SpeechRecognizer.isRecognitionAvailable(context),
        // The on-device engine exists only from Android 12.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context),
    )

    fun create(onDevice: Boolean): SpeechRecognizer =
        if (onDevice) {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        } else {
            SpeechRecognizer.createSpeechRecognizer(context)
        }
}
