package fr.dorvoza.app.core.audio

import android.content.Context
import android.media.AudioManager
import android.util.Log

/**
 * Coupe les flux où le moteur de reconnaissance joue ses bips de début et de fin, puis les
 * rétablit. Le flux média (voix de l'application) n'est jamais coupé.
 */
class RecognitionBeepSuppressor(context: Context) {

    private val audioManager =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Flux coupés par [suppress], les seuls que [restore] rétablit. */
    private val mutedStreams = mutableSetOf<Int>()

    @Synchronized
    fun suppress() {
        for (stream in BEEP_STREAMS) {
            // A stream the user had already muted is left alone, so restore never unmutes it.
            if (stream in mutedStreams || audioManager.isStreamMute(stream)) continue
            try {
                audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0)
                mutedStreams += stream
            } catch (e: SecurityException) {
                // Do Not Disturb can refuse changes to the notification stream.
                Log.w(TAG, "mute refusé stream=$stream", e)
            }
        }
    }

    @Synchronized
    fun restore() {
        for (stream in mutedStreams) {
            try {
                audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0)
            } catch (e: SecurityException) {
                Log.w(TAG, "unmute refusé stream=$stream", e)
            }
        }
        mutedStreams.clear()
    }

    companion object {
        private const val TAG = "RecognitionBeeps"
        private val BEEP_STREAMS = intArrayOf(AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION)
    }
}
