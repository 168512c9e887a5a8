/*
 * Silences an incoming call without ending it. It runs the caller's announcement stop, stops the
 * app ringtone, then asks TelecomManager to silence the system ringer. Only that last step is
 * guarded: any Throwable there is logged and reported as systemRingerSilenced false. The other
 * Result flags are always true, and message tells which case occurred.
 */
package fr.dorvoza.app.core.incomingcall

import android.content.Context
import android.telecom.TelecomManager
import android.util.Log

/**
 * Tente TelecomManager.silenceRinger(), arrête la sonnerie ALLO PAPA et les annonces en cours.
 * Ne raccroche jamais.
 */
class IncomingCallSilenceController(
    private val appContext: Context,
    private val ringtoneController: IncomingCallRingtoneController
) {

    data class Result(
        val systemRingerSilenced: Boolean,
        val appRingtoneStopped: Boolean,
        val announcementsStopped: Boolean,
        val callStillRinging: Boolean,
        val message: String
    )

    fun silenceRinger(stopAnnouncements: () -> Unit): Result {
        /**
         * An exception from this callback is not caught, so it skips both later steps.
         */
        stopAnnouncements()
        ringtoneController.stop()

        val systemSilenced = try {
            val telecom = appContext.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            telecom.silenceRinger()
            true
        } catch (t: Throwable) {
            Log.w(TAG, "silenceRinger indisponible ou refusé", t)
            false
        }

        Log.i(TAG, "SILENCE system=$systemSilenced appRingtone=stopped")
        return Result(
            systemRingerSilenced = systemSilenced,
            appRingtoneStopped = true,
            announcementsStopped = true,
            callStillRinging = true,
            message = if (systemSilenced) {
                "Sonnerie système coupée ; appel toujours entrant."
            } else {
                "Sonnerie ALLO PAPA arrêtée ; silence système non garanti sur cet appareil."
            }
        )
    }

    companion object {
        private const val TAG = "IncomingCallSilence"
    }
}
