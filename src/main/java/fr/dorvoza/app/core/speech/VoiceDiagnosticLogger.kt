/*
 * Writes one-line info entries to logcat under a fixed tag, each tagged with a session id and
 * event name. The diagnostic and transcript helpers format their data and pass through log, which
 * cuts the detail to 120 characters.
 */
package fr.dorvoza.app.core.speech

import android.util.Log

class VoiceDiagnosticLogger {
    fun log(sessionId: String, event: String, detail: String = "") {
        val safe = detail.take(120)
        Log.i(TAG, "session=$sessionId event=$event $safe")
    }

    fun logDiagnostic(sessionId: String, result: VoiceDiagnosticResult) {
        log(
            sessionId,
            "diagnostic",
            "perm=${result.permissionGranted} appOp=${result.appOpAllowed} globalMic=${result.globalMicEnabled} " +
                "std=${result.standardRecognizerAvailable} onDevice=${result.onDeviceRecognizerAvailable} " +
                "selected=${result.selectedRecognizerType} avail=${result.availability}",
        )
    }

    fun logTranscriptDebug(sessionId: String, text: String) {
        // Text over 24 characters keeps its first 24 plus an ellipsis, so a 30-character
        // transcript logs as 25 characters.
        val masked = if (text.length <= 24) text else text.take(24) + "…"
        log(sessionId, "transcript_debug", masked)
    }

    companion object {
        private const val TAG = "DorvoZaVoiceDiag"
    }
}
