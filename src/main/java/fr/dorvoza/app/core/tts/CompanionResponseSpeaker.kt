/*
 * Speaks a companion reply after first showing it: the text goes to onDisplay, the music stream
 * volume is raised if too low, the TTS engine is rebuilt, and delivery goes through
 * TtsDeliveryWatchdog. The watchdog is built with trySpeakStarted as its speak-once callback and
 * with an engine reset that stops TTS, recreates it and waits 400 ms. If the watchdog reports no
 * start, AudibleSpeechGateway gets two attempts, and an error haptic fires when that also fails.
 */
package fr.dorvoza.app.core.tts

import android.content.Context
import android.media.AudioManager
import android.util.Log
import fr.dorvoza.app.core.audio.CompanionAudioCoordinator
import fr.dorvoza.app.core.audio.RecognitionBeepSuppressor
import fr.dorvoza.app.core.conversation.ConversationHaptic
import fr.dorvoza.app.core.vibration.VibrationController
import kotlinx.coroutines.delay

/**
 * Affichage avant vocal ; watchdog TTS avec retry ; MUSIC volume jamais mis à 0.
 */
class CompanionResponseSpeaker(
    private val appContext: Context,
    private val audioCoordinator: CompanionAudioCoordinator,
    private val audibleSpeechGateway: AudibleSpeechGateway,
    private val beepSuppressor: RecognitionBeepSuppressor,
    private val vibrationController: VibrationController,
) {
    /**
     * started is true when the watchdog reports a start or the gateway fallback succeeds; retried
     * is set to true whenever speakResponse runs the gateway fallback.
     */
    data class SpeakOutcome(
        val displayed: String,
        val started: Boolean,
        val retried: Boolean,
    )

    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val watchdog = TtsDeliveryWatchdog(
        speakOnce = { trySpeakStarted(it) },
        reinitEngine = {
            audioCoordinator.stopTtsFully()
            audioCoordinator.recreateTtsEngine()
            delay(400)
        },
    )

    suspend fun speakResponse(
        text: String,
        onDisplay: (String) -> Unit,
    ): SpeakOutcome {
        // Blank text returns early, so onDisplay is never called and nothing is spoken.
        if (text.isBlank()) return SpeakOutcome("", false, false)

        onDisplay(text)
        beepSuppressor.restore()
        ensureMusicVolume()

        // Libérer le micro / STT avant le moteur TTS
        audioCoordinator.stopTtsFully()
        // The engine is recreated on every reply, then 350 ms pass before the first watchdog
        // attempt.
        audioCoordinator.recreateTtsEngine()
        delay(350)

        val delivery = watchdog.deliver(text)
        if (delivery.started) {
            Log.i(TAG, "TTS delivered started=${delivery.started} retried=${delivery.retried}")
            return SpeakOutcome(text, delivery.started, delivery.retried)
        }

        Log.w(TAG, "watchdog failed — gateway fallback")
        val gatewayOk = audibleSpeechGateway.speakGuaranteed(text, maxAttempts = 2)
        if (!gatewayOk) {
            vibrationController.vibrateForConversation(ConversationHaptic.ERROR)
        }
        return SpeakOutcome(text, gatewayOk, retried = true)
    }

    private suspend fun trySpeakStarted(text: String): Boolean {
        if (!audioCoordinator.isTtsReady()) {
            audioCoordinator.recreateTtsEngine()
            delay(400)
        }
        if (!audioCoordinator.isTtsReady()) return false

        audioCoordinator.speak(text)
        // Polls isTtsSpeaking up to 20 times at 50 ms intervals, so a start is awaited for about
        // one second before falling back to the gateway.
        repeat(20) {
            if (audioCoordinator.isTtsSpeaking()) {
                Log.i(TAG, "TTS onStart (isSpeaking)")
                return true
            }
            delay(50)
        }
        // Démarrage non confirmé : repli sur la passerelle
        return audibleSpeechGateway.speakGuaranteed(text, maxAttempts = 1)
    }

    /** Remonte le volume MUSIC s'il est trop bas, pour que la voix reste audible. */
    private fun ensureMusicVolume() {
        try {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // The threshold is one fifth of max, at least 1; with max 15, a current volume of 2 is
            // below 3 and is raised to (15 × 0.7).toInt() = 10.
            if (cur < (max / 5).coerceAtLeast(1)) {
                val target = (max * 0.7f).toInt().coerceIn(1, max)
                // Flags 0 sets the volume without showing the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                Log.i(TAG, "music_volume $cur → $target (MUSIC never muted by beep suppressor)")
            }
        } catch (error: Exception) {
            Log.w(TAG, "ensureMusicVolume failed", error)
        }
    }

    companion object {
        private const val TAG = "CompanionResponseSpeaker"
    }
}
