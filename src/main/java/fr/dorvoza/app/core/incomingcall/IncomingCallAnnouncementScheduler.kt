/*
 * Plays the incoming-call alert: start vibrates, starts the ringtone when allowed, then launches a
 * coroutine in the caller's scope. That coroutine waits a short pause and lowers the ringtone. It
 * speaks who is calling and the gesture instructions, restores the ringtone, waits, and speaks one
 * reminder. The coroutine shares announcementJob and silencedByUser with stop and
 * silenceAnnouncementsOnly, and checks the flag after each suspension. speakAndAwait turns the
 * speech-done callback into a suspension, so each step waits for the previous phrase to finish.
 */
package fr.dorvoza.app.core.incomingcall

import android.util.Log

import fr.dorvoza.app.core.conversation.VoiceFirstPhrases
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.core.vibration.VibrationController

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Annonce vocale différée de l'appel entrant : pause initiale de
 * [pauseBeforeAnnounceMs], annonce de l'appelant, rappel après [reminderAfterMs].
 */
class IncomingCallAnnouncementScheduler(
    private val voiceFeedbackManager: VoiceFeedbackManager,
    private val vibrationController: VibrationController,
    private val ringtoneController: IncomingCallRingtoneController,
    private val pauseBeforeAnnounceMs: Long = 500L,
    private val reminderAfterMs: Long = 8_000L,
) {
    private var announcementJob: Job? = null
    /**
     * Set to true by stop and silenceAnnouncementsOnly; the launched coroutine checks it after
     * each suspension and ends early when it is true.
     */
    private var silencedByUser: Boolean = false

    fun start(
        callerName: String?,
        isKnownContact: Boolean,
        hasNumber: Boolean,
        scope: CoroutineScope,
    ) {
        // Cancels any earlier announcement and stops the previous ringtone and vibration before a
        // new call's alert begins.
        stop()
        // Needed because stop just set the flag to true; without this reset the new coroutine
        // would exit at its first check.
        silencedByUser = false
        vibrationController.vibrate(VibrationController.Pattern.INCOMING_CALL)
        ringtoneController.startIfAllowed()
        // A known contact with a blank name is not announced by name: it falls through to the
        // hasNumber branch, or else to the unknown-caller phrase.
        val callerAnnouncement = when {
            isKnownContact && !callerName.isNullOrBlank() ->
                VoiceFirstPhrases.incomingCallerAnnouncement(callerName)
            hasNumber -> VoiceFirstPhrases.incomingCallerUnregisteredAnnouncement()
            else -> VoiceFirstPhrases.incomingCallerUnknownAnnouncement()
        }
        // Uses the same known-and-named condition as the announcement, so the reminder names the
        // caller only when the announcement did.
        val reminderAnnouncement = if (isKnownContact && !callerName.isNullOrBlank()) {
            VoiceFirstPhrases.incomingCallerReminder(callerName)
        } else {
            "Un appel entrant continue."
        }
        Log.i(TAG, "ANNOUNCE_START known=$isKnownContact hasNumber=$hasNumber name=${callerName?.take(24)}")
        announcementJob = scope.launch {
            delay(pauseBeforeAnnounceMs)
            if (silencedByUser) return@launch
            ringtoneController.duckForAnnouncement()
            speakAndAwait(callerAnnouncement, interruptCurrent = true)
            if (silencedByUser) {
                // Restores the ringtone level lowered just before the announcement, since the rest
                // of the sequence is skipped.
                ringtoneController.restoreAfterAnnouncement()
                return@launch
            }
            speakAndAwait(
                "Un toucher pour décrocher. Deux touchers pour refuser. Trois touchers pour couper la sonnerie.",
                interruptCurrent = false,
            )
            ringtoneController.restoreAfterAnnouncement()
            if (silencedByUser) return@launch
            // With the defaults, the reminder starts 8000 ms after the instructions finish, which
            // is at least 8500 ms after start.
            delay(reminderAfterMs)
            if (silencedByUser) return@launch
            ringtoneController.duckForAnnouncement()
            speakAndAwait(reminderAnnouncement, interruptCurrent = false)
            ringtoneController.restoreAfterAnnouncement()
            Log.i(TAG, "ANNOUNCE_REMINDER_DONE")
        }
    }

    /** Interrompt les annonces vocales sans arrêter la sonnerie ni les vibrations. */
    fun silenceAnnouncementsOnly() {
        silencedByUser = true
        announcementJob?.cancel()
        announcementJob = null
        // The cancelled job will not reach its own restore call, so the lowered ringtone level is
        // restored here.
        ringtoneController.restoreAfterAnnouncement()
        voiceFeedbackManager.clearPendingDoneCallbacks()
        voiceFeedbackManager.interrupt()
    }

    fun stop() {
        silencedByUser = true
        announcementJob?.cancel()
        announcementJob = null
        ringtoneController.stop()
        vibrationController.cancel()
        voiceFeedbackManager.clearPendingDoneCallbacks()
        voiceFeedbackManager.interrupt()
    }

    private suspend fun speakAndAwait(text: String, interruptCurrent: Boolean) {
        suspendCancellableCoroutine<Unit> { cont ->
            voiceFeedbackManager.speak(text, interruptCurrent) {
                // The callback can arrive after the coroutine was cancelled; resuming only while
                // it is still active avoids resuming a finished continuation.
                if (cont.isActive) {
                    cont.resume(Unit)
                }
            }
        }
    }

    companion object {
        private const val TAG = "IncomingCallAnnounce"
    }
}
