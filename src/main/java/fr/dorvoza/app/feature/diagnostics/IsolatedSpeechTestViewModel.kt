/*
 * Runs one speech-recognition trial from start to finish and publishes its progress as a single
 * state flow. startIsolatedTest first checks readiness. A coroutine then stops text-to-speech,
 * waits 180 ms, takes recognition focus and starts listening. Recognizer events add lines to the
 * log and update the phase and transcript. A run ends through success, fail or stop, and each of
 * these cancels the pending job, releases the recognizer engine and audio focus, and sets running
 * to false. timeoutJob is shared state: it first holds the start coroutine, then the 12 s timeout.
 */
package fr.dorvoza.app.feature.diagnostics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import fr.dorvoza.app.core.audio.CompanionAudioCoordinator
import fr.dorvoza.app.core.conversation.ConversationHaptic
import fr.dorvoza.app.core.speech.SpeechErrorCodes
import fr.dorvoza.app.core.speech.SpeechRecognitionManager
import fr.dorvoza.app.core.speech.VoiceDiagnosticEngine
import fr.dorvoza.app.core.speech.VoiceErrorMessages
import fr.dorvoza.app.core.vibration.VibrationController

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Pipeline minimal : stopTtsFully → delay 180 ms → startListening (SpeechRecognitionManager réel).
 */
class IsolatedSpeechTestViewModel(
    private val speechRecognitionManager: SpeechRecognitionManager,
    private val audioCoordinator: CompanionAudioCoordinator,
    private val voiceDiagnosticEngine: VoiceDiagnosticEngine,
    private val vibrationController: VibrationController,
) : ViewModel() {

    /**
     * Every update copies the current value, so a field not named in a copy keeps its previous
     * value. The log therefore persists until the next run clears it.
     */
    private val _uiState = MutableStateFlow(IsolatedSpeechUiState())
    val uiState: StateFlow<IsolatedSpeechUiState> = _uiState

    private var timeoutJob: Job? = null

    fun startIsolatedTest() {
        // Prevents overlapping runs: a call made while a run is active is ignored.
        if (_uiState.value.running) return
        // Drops any job left over from an earlier run before the state is reset.
        timeoutJob?.cancel()
        _uiState.value = _uiState.value.copy(
            running = true,
            phase = "Diagnostic",
            transcript = "",
            lastError = "",
            log = "",
        )

        // Runs synchronously, before any coroutine starts. If the result is not ready, the run
        // ends here without stopping TTS or starting the recognizer.
        val diag = voiceDiagnosticEngine.diagnose(null)
        append("diag perm=${diag.permissionGranted} appOp=${diag.appOpAllowed} std=${diag.standardRecognizerAvailable} onDevice=${diag.onDeviceRecognizerAvailable}")
        if (!diag.isReadyForHoldToTalk) {
            // A blank message is replaced by fixed text, so lastError is never empty on this path.
            fail(diag.userFacingMessage.ifBlank { "Diagnostic non prêt" })
            return
        }

        // Held in timeoutJob until the timeout replaces it, so Stop within the 180 ms also cancels
        // the start.
        timeoutJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(phase = "StopTTS")
            append("TTS_STOP_REQUESTED")
            audioCoordinator.stopTtsFully()
            delay(180)
            append("TTS_STOPPED")

            audioCoordinator.requestRecognitionFocus()
            _uiState.value = _uiState.value.copy(phase = "Listening")
            append("START_LISTENING")
            // Result, NoMatch and Error end the run through success or fail. ListeningEnded only
            // logs, so the run stays active until one of the others or the timeout arrives.
            speechRecognitionManager.startListening { event ->
                when (event) {
                    is SpeechRecognitionManager.Event.EngineSelected ->
                        append("RECOGNIZER_CREATED type=${event.type} component=${event.serviceComponent}")
                    is SpeechRecognitionManager.Event.ListeningStarted -> {
                        append("ON_READY_FOR_SPEECH")
                        vibrationController.vibrateForConversation(ConversationHaptic.MIC_READY)
                        append("MICRO_READY_VIBRATION")
                        _uiState.value = _uiState.value.copy(phase = "Ready — parlez")
                    }
                    is SpeechRecognitionManager.Event.BeginningOfSpeech ->
                        append("ON_BEGINNING_OF_SPEECH")
                    is SpeechRecognitionManager.Event.RmsChanged -> {
                        // Only levels above 2 dB are logged. For example, 1.5 is skipped and 7.04
                        // is logged as 7.0, formatted in the default locale.
                        if (event.rmsDb > 2f) {
                            append("onRmsChanged rms=${"%.1f".format(event.rmsDb)}")
                        }
                    }
                    is SpeechRecognitionManager.Event.PartialResult -> {
                        append("ON_PARTIAL_RESULTS")
                        // The timeout reads transcript later, so any partial text prevents the
                        // timeout failure.
                        _uiState.value = _uiState.value.copy(transcript = event.text)
                    }
                    is SpeechRecognitionManager.Event.Result -> {
                        append("ON_RESULTS")
                        success(event.text)
                    }
                    is SpeechRecognitionManager.Event.NoMatch ->
                        fail("NO_MATCH / SPEECH_TIMEOUT — ${SpeechErrorCodes.format(android.speech.SpeechRecognizer.ERROR_NO_MATCH)}")
                    is SpeechRecognitionManager.Event.Error ->
                        fail(VoiceErrorMessages.diagnosticLine(event.code))
                    is SpeechRecognitionManager.Event.ListeningEnded ->
                        append("onEndOfSpeech")
                }
            }

            // After this reassignment, cancel calls reach the timeout instead of the start
            // coroutine, which has nothing left to do.
            timeoutJob = viewModelScope.launch {
                delay(12_000)
                // If the run has already ended, this does nothing. Otherwise listening stops, and
                // another 800 ms is allowed for a Result or Error.
                if (!_uiState.value.running) return@launch
                speechRecognitionManager.stopListening()
                delay(800)
                // Example: with no events for 12.8 s, transcript is still blank, so the run fails.
                // A partial result within that time prevents this failure.
                if (_uiState.value.running && _uiState.value.transcript.isBlank()) {
                    fail("Timeout 12s sans résultat")
                }
            }
        }
    }

    /**
     * Leaves transcript, lastError and log unchanged, so the last outcome stays visible.
     */
    fun stop() {
        timeoutJob?.cancel()
        speechRecognitionManager.cancel()
        speechRecognitionManager.releaseRecognizerEngine()
        audioCoordinator.releaseFocus()
        _uiState.value = _uiState.value.copy(running = false, phase = "Idle")
    }

    private fun success(text: String) {
        // Cancelling here means the timeout cannot fail a run that has already succeeded.
        timeoutJob?.cancel()
        speechRecognitionManager.releaseRecognizerEngine()
        audioCoordinator.releaseFocus()
        _uiState.value = _uiState.value.copy(
            running = false,
            phase = "OK",
            transcript = text,
            lastError = "",
        )
        append("SUCCESS transcript='$text'")
        // Reads the transcript back aloud after the run is marked finished and focus is released.
        audioCoordinator.speak("J'ai entendu : $text", true)
    }

    private fun fail(message: String) {
        timeoutJob?.cancel()
        speechRecognitionManager.cancel()
        speechRecognitionManager.releaseRecognizerEngine()
        audioCoordinator.releaseFocus()
        _uiState.value = _uiState.value.copy(
            running = false,
            phase = "Error",
            lastError = message,
        )
        append("FAIL $message")
    }

    private fun append(line: String) {
        // Keeps only the last 2500 characters, so the oldest text is cut, possibly partway through
        // a line. trim removes the leading newline when the log is empty: "" plus "X" gives "\nX",
        // which becomes "X".
        val next = (_uiState.value.log + "\n" + line).trim().takeLast(2500)
        _uiState.value = _uiState.value.copy(log = next)
    }

    /**
     * Ends any active run so the recognizer and focus are released when this ViewModel is cleared.
     */
    override fun onCleared() {
        stop()
        super.onCleared()
    }
}
