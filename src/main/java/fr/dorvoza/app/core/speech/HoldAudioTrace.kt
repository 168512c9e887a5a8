/*
 * Sends each hold-to-talk event to Logcat, with detail cut to 120 characters, and the full detail
 * to a VoiceDiagnosticLogger.
 */
package fr.dorvoza.app.core.speech

import android.util.Log

/**
 * Trace centralisée maintien-pour-parler.
 */
object HoldAudioTrace {

    private const val TAG = "HoldAudioTrace"

    private val diag = VoiceDiagnosticLogger()

    fun log(sessionId: String, event: String, detail: String = "") {
        val safeDetail = detail.take(120)
        Log.i(TAG, "session=$sessionId event=$event $safeDetail")
        diag.log(sessionId, event, detail)
    }
}
