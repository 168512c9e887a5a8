package fr.dorvoza.app.core.telecom

import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.core.vibration.VibrationController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Annonce vocale + vibration répétée pour un appel entrant.
 *
 *   - vibration immédiate ;
 *   - annonce vocale immédiate « Appel de [Prénom] » ou « numéro inconnu » ;
 *   - répétition identique après [REPEAT_DELAY_MS] pendant au plus
 *     [MAX_EXTRA_REPEATS] cycles additionnels ;
 *   - arrêt explicite via [stop].
 *
 * La boucle de répétition tourne dans la portée passée à [announce].
 *
 * [announce] appelé deux fois d'affilée annule la première boucle
 * avant de lancer la seconde.
 */
class IncomingCallAnnouncer(
    private val voiceFeedbackManager: VoiceFeedbackManager,
    private val vibrationController: VibrationController,
) {

    private var repeatJob: Job? = null

    fun announce(callerName: String?, isKnownContact: Boolean, scope: CoroutineScope) {
        // Cancels any earlier loop and vibration first, so two calls in a row never run two loops
        // at once.
        stop()
        vibrationController.vibrate(VibrationController.Pattern.INCOMING_CALL)
        speakAnnouncement(callerName, isKnownContact)
        // Total of three announcements: one now, then two more at 12 s and 24 s unless stop
        // cancels the job; cancelling the scope also ends it.
        repeatJob = scope.launch {
            repeat(MAX_EXTRA_REPEATS) {
                delay(REPEAT_DELAY_MS)
                vibrationController.vibrate(VibrationController.Pattern.INCOMING_CALL)
                speakAnnouncement(callerName, isKnownContact)
            }
        }
    }

    private fun speakAnnouncement(callerName: String?, isKnownContact: Boolean) {
        // A known contact with a blank or null name still falls back to the unknown-number
        // wording.
        val message = if (isKnownContact && !callerName.isNullOrBlank()) {
            "Appel de $callerName. Dites décrocher ou refuser."
        } else {
            "Appel d'un numéro inconnu. Dites décrocher ou refuser."
        }
        // Every cycle repeats the same message; the name is captured once at announce time.
        voiceFeedbackManager.speak(message, true)
    }

    /** Stoppe la répétition + la vibration. */
    fun stop() {
        repeatJob?.cancel()
        repeatJob = null
        vibrationController.cancel()
    }

    companion object {
        private const val REPEAT_DELAY_MS: Long = 12_000L
        private const val MAX_EXTRA_REPEATS: Int = 2
    }
}
