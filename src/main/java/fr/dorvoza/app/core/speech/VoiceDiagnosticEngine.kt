/*
 * Works out whether speech recognition can run right now, from the microphone permission, the
 * record-audio app-op, the phone-wide microphone privacy toggle and the recognizer probe, and then
 * folds live session events into that snapshot. diagnose builds a fresh VoiceDiagnosticResult,
 * carrying session fields over from an earlier result, and withSessionProgress returns copies with
 * updated flags and a derived availability state and message. A blocking state set by diagnose
 * survives every withSessionProgress call until diagnose runs again. When the app-op or privacy
 * check cannot be made, it counts as passed.
 */
package fr.dorvoza.app.core.speech

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.SensorPrivacyManager
import android.os.Build
import android.os.Process
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat

class VoiceDiagnosticEngine(
    private val appContext: Context,
    private val factory: SpeechRecognizerFactory = SpeechRecognizerFactory(appContext),
) {

    fun diagnose(previous: VoiceDiagnosticResult? = null): VoiceDiagnosticResult {
        val permissionGranted = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        val appOpAllowed = checkAppOpRecordAudio()
        val globalMicEnabled = checkGlobalMicEnabled()
        // The probe pair is (standard available, on-device available), unpacked on the next two
        // lines.
        val probe = factory.probeAvailability()
        val standard = probe.first
        val onDevice = probe.second
        // Checks run in priority order. For example, with permission granted, the app-op allowed,
        // the global mic off and a recognizer present, the result is GlobalMicDisabled and not
        // Ready.
        val availability = when {
            !permissionGranted || !appOpAllowed -> VoiceAvailabilityState.PermissionDenied
            !globalMicEnabled -> VoiceAvailabilityState.GlobalMicDisabled
            !standard && !onDevice -> VoiceAvailabilityState.NoRecognizer
            else -> VoiceAvailabilityState.Ready
        }
        // The type is chosen apart from availability, so it can be ON_DEVICE even when permission
        // is denied. On-device wins when both kinds exist.
        val type = when {
            onDevice -> SelectedRecognizerType.ON_DEVICE
            standard -> SelectedRecognizerType.STANDARD
            else -> SelectedRecognizerType.NONE
        }
        val msg = when (availability) {
            VoiceAvailabilityState.PermissionDenied -> when {
                !permissionGranted || !appOpAllowed ->
                    "Le microphone n'est pas autorisé. Un aidant doit l'autoriser dans les réglages."
                else -> "Le microphone n'est pas autorisé. Un aidant doit l'autoriser dans les réglages."
            }
            VoiceAvailabilityState.GlobalMicDisabled ->
                "L'accès général au microphone est désactivé sur le téléphone."
            VoiceAvailabilityState.NoRecognizer ->
                "Aucun service de reconnaissance vocale n'est disponible sur ce téléphone."
            // When Ready, the message says whether the standard service is being used because no
            // local recognizer exists.
            VoiceAvailabilityState.Ready ->
                if (!onDevice && standard) "La reconnaissance locale n'est pas disponible. J'utilise le service vocal standard."
                else "Le service vocal est prêt."
            else -> VoiceErrorMessages.forAvailability(availability)
        }
        // Session progress flags, timings and the attempt count carry over from the previous
        // result; only the probes and checkedAtEpochMs are refreshed.
        return VoiceDiagnosticResult(
            permissionGranted = permissionGranted,
            appOpAllowed = appOpAllowed,
            globalMicEnabled = globalMicEnabled,
            standardRecognizerAvailable = standard,
            onDeviceRecognizerAvailable = onDevice,
            selectedRecognizerType = type,
            recognizerCreated = previous?.recognizerCreated ?: false,
            readyForSpeechReceived = previous?.readyForSpeechReceived ?: false,
            beginningOfSpeechReceived = previous?.beginningOfSpeechReceived ?: false,
            partialResultReceived = previous?.partialResultReceived ?: false,
            finalResultReceived = previous?.finalResultReceived ?: false,
            lastErrorCode = previous?.lastErrorCode,
            lastErrorMessage = previous?.lastErrorMessage,
            recoveryAttempted = previous?.recoveryAttempted ?: false,
            recoverySucceeded = previous?.recoverySucceeded ?: false,
            availability = availability,
            checkedAtEpochMs = System.currentTimeMillis(),
            startToReadyMs = previous?.startToReadyMs,
            startToResultMs = previous?.startToResultMs,
            attemptCount = previous?.attemptCount ?: 0,
            userFacingMessage = msg,
        )
    }

    /**
     * A null argument keeps the base value, so a field such as lastErrorCode cannot be cleared
     * back to null here; only diagnose resets it.
     */
    fun withSessionProgress(
        base: VoiceDiagnosticResult,
        ready: Boolean? = null,
        beginning: Boolean? = null,
        partial: Boolean? = null,
        final: Boolean? = null,
        created: Boolean? = null,
        errorCode: Int? = null,
        errorMessage: String? = null,
        recoveryAttempted: Boolean? = null,
        recoverySucceeded: Boolean? = null,
        startToReadyMs: Long? = null,
        startToResultMs: Long? = null,
        listening: Boolean = false,
        processing: Boolean = false,
    ): VoiceDiagnosticResult {
        // Processing outranks listening, which outranks any error; an error becomes TemporaryError
        // from Ready, Listening or Processing, and busy always maps to Busy.
        val nextAvail = when {
            processing -> VoiceAvailabilityState.Processing
            listening -> VoiceAvailabilityState.Listening
            // Busy is checked before the base state. With base Ready and errorCode
            // ERROR_RECOGNIZER_BUSY, the result is Busy.
            errorCode == SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> VoiceAvailabilityState.Busy
            // Any other error from Busy or TemporaryError falls to the else branch and keeps that
            // state.
            errorCode != null && base.availability in listOf(
                VoiceAvailabilityState.Ready,
                VoiceAvailabilityState.Listening,
                VoiceAvailabilityState.Processing,
            ) ->
                VoiceAvailabilityState.TemporaryError
            else -> base.availability
        }
        // Permission, probe, recognizer-type, checkedAtEpochMs and attemptCount fields are left as
        // in base.
        return base.copy(
            recognizerCreated = created ?: base.recognizerCreated,
            readyForSpeechReceived = ready ?: base.readyForSpeechReceived,
            beginningOfSpeechReceived = beginning ?: base.beginningOfSpeechReceived,
            partialResultReceived = partial ?: base.partialResultReceived,
            finalResultReceived = final ?: base.finalResultReceived,
            lastErrorCode = errorCode ?: base.lastErrorCode,
            lastErrorMessage = errorMessage ?: base.lastErrorMessage,
            recoveryAttempted = recoveryAttempted ?: base.recoveryAttempted,
            recoverySucceeded = recoverySucceeded ?: base.recoverySucceeded,
            startToReadyMs = startToReadyMs ?: base.startToReadyMs,
            startToResultMs = startToResultMs ?: base.startToResultMs,
            // Blocking states are kept until a new diagnosis
            availability = if (base.availability == VoiceAvailabilityState.PermissionDenied ||
                base.availability == VoiceAvailabilityState.GlobalMicDisabled ||
                base.availability == VoiceAvailabilityState.NoRecognizer
            ) base.availability else nextAvail,
            userFacingMessage = when (nextAvail) {
                // The message follows nextAvail, not the stored availability. With a blocking base
                // and listening=true, availability stays blocked while the message becomes the
                // listening one.
                VoiceAvailabilityState.Listening -> "Je vous écoute."
                VoiceAvailabilityState.Processing -> "J'analyse."
                VoiceAvailabilityState.Busy -> "La reconnaissance vocale est occupée. Je la redémarre."
                VoiceAvailabilityState.TemporaryError -> "La reconnaissance vocale a rencontré un problème. Reposez votre doigt pour recommencer."
                else -> base.userFacingMessage
            },
        )
    }

    /**
     * Only MODE_ALLOWED counts as allowed, so modes such as MODE_IGNORED or MODE_DEFAULT yield
     * false. A missing service or a thrown exception yields true.
     */
    private fun checkAppOpRecordAudio(): Boolean = try {
        val ops = appContext.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
            ?: return true
        val mode = ops.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_RECORD_AUDIO,
            Process.myUid(),
            appContext.packageName,
        )
        mode == AppOpsManager.MODE_ALLOWED
    } catch (_: Exception) {
        true
    }

    // The sensor privacy check is not public API, so it is looked up by reflection
    private fun checkGlobalMicEnabled(): Boolean = try {
        // Below Android 12 the microphone privacy toggle is not queried and the microphone is
        // taken as enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            true
        } else {
            val mgrClass = SensorPrivacyManager::class.java
            // The sensor id comes from the static MICROPHONE field of the nested Sensors class.
            val sensorsClass = Class.forName("android.hardware.SensorPrivacyManager\$Sensors")
            val microphone = sensorsClass.getField("MICROPHONE").getInt(null)
            val spm = appContext.getSystemService(SensorPrivacyManager::class.java)
                ?: return true
            // The first public method with that name and a single parameter is taken; if none
            // exists, the mic counts as enabled.
            val method = mgrClass.methods.firstOrNull {
                it.name == "isSensorPrivacyEnabled" && it.parameterTypes.size == 1
            } ?: return true
            // A result that is not a Boolean is read as privacy off, that is, microphone enabled.
            val enabled = method.invoke(spm, microphone) as? Boolean ?: false
            // Privacy enabled means the microphone is blocked, hence the inversion.
            !enabled
        }
    } catch (_: Exception) {
        true
    }
}
