/*
 * Speaks text via the injected call, allowing one second for a start; otherwise it resets the
 * engine once, pauses, retries with a longer limit, and reports start and retry.
 */
package fr.dorvoza.app.core.tts

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Vérifie le [UtteranceProgressListener.onStart] et réinitialise le moteur une fois si besoin.
 */
class TtsDeliveryWatchdog(
    private val speakOnce: suspend (String) -> Boolean,
    private val reinitEngine: suspend () -> Unit
) {
    data class DeliveryResult(
        val started: Boolean,
        val retried: Boolean,
        val error: String? = null
    )

    suspend fun deliver(text: String): DeliveryResult {
        /**
         * Blank text returns at once, without speaking or resetting the engine.
         */
        if (text.isBlank()) {
            return DeliveryResult(started = false, retried = false, error = "blank")
        }
        Log.i(TAG, "deliver text=${text.take(48)}")
        /**
         * A timeout yields null, so it counts as not started, just like false.
         */
        var started = withTimeoutOrNull(1_000L) { speakOnce(text) } == true
        if (started) {
            Log.i(TAG, "onStart OK first attempt")
            return DeliveryResult(started = true, retried = false)
        }
        Log.w(TAG, "onStart missing — reinit once")
        reinitEngine()
        delay(350L)
        started = withTimeoutOrNull(1_500L) { speakOnce(text) } == true
        Log.i(TAG, "retry started=$started")
        /**
         * Reached only after one reset; the error is set only when the retry also fails.
         */
        return DeliveryResult(
            started = started,
            retried = true,
            error = if (!started) "tts_unavailable" else null
        )
    }

    companion object {
        private const val TAG = "TtsDeliveryWatchdog"
    }
}
