/*
 * Runs one press-and-hold speech session on top of SpeechRecognitionManager. start checks a
 * readiness diagnosis and then calls beginListening, which turns engine callbacks into Events for
 * the single listener that start receives. The stop, cancel and release methods end the session.
 * Transcript text collects in the shared buffer. emitFinal is the only path that sets
 * finalEmitted; it publishes the closing text, sends Ended and resumes any caller waiting in
 * stopAndAwaitBestTranscript. While fingerDown holds and stopRequested is clear, no-match and
 * error callbacks can queue delayed restarts on the main looper, guarded by restartPending.
 */
package fr.dorvoza.app.core.speech

import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The manager receives destroy only from this class's destroy(); every other end path cancels or
 * releases its engine so it can be used again.
 */
class HoldToTalkSpeechController(
    private val speechRecognitionManager: SpeechRecognitionManager,
    private val diagnosticEngine: VoiceDiagnosticEngine,
) {
    /**
     * Final can reach the listener more than once per session: once for each result that arrives
     * while the finger is held, and once from emitFinal. Ended follows emitFinal, cancel and
     * recoverFromError.
     */
    sealed class Event {
        data object Ready : Event()
        data object BeginningOfSpeech : Event()
        data class Partial(val result: PartialSpeechResult) : Event()
        data class Final(val result: FinalSpeechResult) : Event()
        /**
         * The defaults, code -1 and TemporaryError, are used by start's readiness failure, which
         * overrides only availability with the diagnosis value.
         */
        data class Error(
            val userMessage: String,
            val code: Int = -1,
            val availability: VoiceAvailabilityState = VoiceAvailabilityState.TemporaryError,
        ) : Event()
        data object NoMatch : Event()
        data object Ended : Event()
        /**
         * Sent early by start when only the standard recognizer exists, and again when the engine
         * reports which recognizer it selected.
         */
        data class EngineInfo(
            val type: SelectedRecognizerType,
            val announceOnDeviceFallback: Boolean,
        ) : Event()
        data class Diagnostic(val result: VoiceDiagnosticResult) : Event()
    }

    /**
     * start reads this to reject a second press, and the stop paths read it to decide whether the
     * engine still needs stopListening.
     */
    private var state: SpeechSessionState = SpeechSessionState.Idle
    /**
     * Cleared by start, cancel and recoverFromError, but not by emitFinal or
     * releaseEngineKeepBuffer, so the last text stays readable until the next hold.
     */
    val buffer = RobustSpeechResultBuffer()
    /**
     * Set only in emitFinal and cleared only in start; after it is set, further emitFinal calls
     * only complete a pending waiter.
     */
    private var finalEmitted = false

    private val recoveryManager = VoiceRecoveryManager()
    private val logger = VoiceDiagnosticLogger()

    /**
     * Restart and timeout runnables are posted here, so they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: ((Event) -> Unit)? = null
    /**
     * Keeps at most one delayed restart queued; the queued runnable clears it itself and rechecks
     * the hold flags before restarting.
     */
    private var restartPending = false
    /**
     * True from start until any stop, cancel, release or recovery path runs.
     */
    private var fingerDown = false
    /**
     * Set from the recovery plan before an error retry and passed to the next beginListening as
     * preferStandardImmediate; start resets it.
     */
    private var preferStandardNext = false
    /**
     * Counts silent restarts after no-match within one hold, up to MAX_HOLD_NO_MATCH_RESTARTS.
     */
    private var holdNoMatchRestarts = 0
    /**
     * Every ending path sets this. Result callbacks read it to choose between a mid-hold event and
     * the closing emitFinal.
     */
    private val stopRequested = AtomicBoolean(false)
    /**
     * Resumes the coroutine suspended in stopAndAwaitBestTranscript; completeFinalize clears it
     * before invoking, so it fires at most once.
     */
    private var pendingFinalizeContinuation: ((String) -> Unit)? = null
    /**
     * At most one fallback timer is armed, because clearFinalizeTimeout removes the old one before
     * any replacement.
     */
    private var finalizeTimeoutRunnable: Runnable? = null
    /**
     * First eight characters of a random UUID, used as the key for logger entries.
     */
    private var sessionId: String = ""
    /**
     * Base time for startToReadyMs and startToResultMs; restarts within a hold do not reset it.
     */
    private var sessionStartMs: Long = 0L
    var lastDiagnostic: VoiceDiagnosticResult = VoiceDiagnosticResult()
        private set

    fun getState(): SpeechSessionState = state

    fun refreshDiagnostic(): VoiceDiagnosticResult {
        // Passing null asks for a fresh diagnosis that is not built on the previous result.
        lastDiagnostic = diagnosticEngine.diagnose(null)
        return lastDiagnostic
    }

    fun suppressRecognitionBeeps() {
        speechRecognitionManager.suppressRecognitionBeeps()
    }

    fun restoreRecognitionBeeps() {
        speechRecognitionManager.restoreRecognitionBeeps()
    }

    /**
     * Does nothing while Starting or Listening, so a second press keeps the current listener.
     * Otherwise it resets the per-hold flags and publishes a Diagnostic event before any Error or
     * EngineInfo event.
     */
    fun start(onEvent: (Event) -> Unit) {
        if (state == SpeechSessionState.Listening || state == SpeechSessionState.Starting) {
            return
        }
        listener = onEvent
        fingerDown = true
        stopRequested.set(false)
        finalEmitted = false
        restartPending = false
        preferStandardNext = false
        holdNoMatchRestarts = 0
        // A stop still awaiting the engine gets its own text now, so its timeout cannot end this
        // new hold.
        completeFinalize(buffer.bestTranscript())
        // Runs after completeFinalize; resetting first would hand the earlier waiter an empty
        // string instead of its text.
        buffer.reset()
        recoveryManager.resetSession()
        sessionId = UUID.randomUUID().toString().take(8)
        sessionStartMs = System.currentTimeMillis()
        state = SpeechSessionState.Starting

        val diag = diagnosticEngine.diagnose(null)
        lastDiagnostic = diag
        logger.logDiagnostic(sessionId, diag)
        onEvent(Event.Diagnostic(diag))

        // When the diagnosis is not ready, the session ends in Error with one Error event and
        // never listens. The message comes from NonDestructiveVoiceErrorHandler and falls back to
        // diag.userFacingMessage when blank.
        if (!diag.isReadyForHoldToTalk) {
            state = SpeechSessionState.Error
            val outcome = NonDestructiveVoiceErrorHandler.handle(diag, false)
            val msg = outcome.userMessage.ifBlank { diag.userFacingMessage }
            onEvent(Event.Error(msg, availability = diag.availability))
            return
        }

        // Announces the standard engine before listening starts, with announceOnDeviceFallback
        // false.
        if (!diag.onDeviceRecognizerAvailable && diag.standardRecognizerAvailable) {
            onEvent(
                Event.EngineInfo(
                    type = SelectedRecognizerType.STANDARD,
                    announceOnDeviceFallback = false,
                ),
            )
        }

        beginListening()
    }

    /**
     * Returns at once if a final was already emitted, or if the buffer already holds a final
     * transcript (emitting it first). Otherwise it stops an active engine and suspends until
     * emitFinal or the timeout supplies text.
     */
    suspend fun stopAndAwaitBestTranscript(timeoutMs: Long = FINALIZATION_TIMEOUT_MS): String {
        fingerDown = false
        restartPending = false
        stopRequested.set(true)
        buffer.markFingerReleased()
        if (finalEmitted) {
            return buffer.bestTranscript()
        }
        if (buffer.finalTranscript.isNotBlank()) {
            val best = buffer.bestTranscript()
            emitFinal(best)
            return best
        }
        // The engine is told to stop only when Starting or Listening; in other states this call
        // just waits for the outcome.
        if (state == SpeechSessionState.Listening || state == SpeechSessionState.Starting) {
            state = SpeechSessionState.Stopping
            speechRecognitionManager.stopListening()
        }

        // Clamps the wait into 1500..3000 ms: the default 2200 stays 2200, 500 becomes 1500 and
        // 10000 becomes 3000.
        val effectiveTimeoutMs = timeoutMs.coerceIn(1500L, 3000L)
        // The coroutine timeout and the handler runnable share one delay; if the coroutine timeout
        // wins, the current best transcript is returned.
        return withTimeoutOrNull(effectiveTimeoutMs) {
            suspendCancellableCoroutine<String> { cont ->
                pendingFinalizeContinuation = { text ->
                    if (cont.isActive) cont.resume(text)
                }
                clearFinalizeTimeout()
                // If no final was emitted yet, the timer publishes the best text, which also
                // resumes the waiter; otherwise it only completes the waiter.
                finalizeTimeoutRunnable = Runnable {
                    if (!finalEmitted) {
                        emitFinal(buffer.bestTranscript())
                    } else {
                        completeFinalize(buffer.bestTranscript())
                    }
                }
                mainHandler.postDelayed(finalizeTimeoutRunnable!!, effectiveTimeoutMs)
            }
        } ?: buffer.bestTranscript()
    }

    /**
     * Non-suspending stop. With no active engine it emits the final at once. Otherwise it stops
     * the engine and arms a fallback emitFinal after FINALIZATION_TIMEOUT_MS. An earlier result
     * reaches emitFinal through the stopRequested branch, which cancels this timer.
     */
    fun stopAndFinalize() {
        fingerDown = false
        restartPending = false
        stopRequested.set(true)
        buffer.markFingerReleased()
        if (state != SpeechSessionState.Listening && state != SpeechSessionState.Starting) {
            emitFinal(buffer.bestTranscript())
            return
        }
        state = SpeechSessionState.Stopping
        speechRecognitionManager.stopListening()
        clearFinalizeTimeout()
        finalizeTimeoutRunnable = Runnable {
            emitFinal(buffer.bestTranscript())
        }
        mainHandler.postDelayed(finalizeTimeoutRunnable!!, FINALIZATION_TIMEOUT_MS)
    }

    /**
     * Drops the waiter without resuming it, so a suspended stopAndAwaitBestTranscript ends only
     * through its coroutine timeout. Clears the buffer, sends Ended without a Final, and detaches
     * the listener.
     */
    fun cancel() {
        fingerDown = false
        restartPending = false
        stopRequested.set(true)
        clearFinalizeTimeout()
        pendingFinalizeContinuation = null
        // Queued restart runnables check for Cancelled and skip beginListening.
        state = SpeechSessionState.Cancelled
        speechRecognitionManager.cancel()
        speechRecognitionManager.releaseRecognizerEngine()
        buffer.reset()
        listener?.invoke(Event.Ended)
        listener = null
    }

    /** Releases the recognizer engine without clearing the transcript buffer. */
    fun releaseEngineKeepBuffer() {
        // Unlike cancel, this leaves state Idle, sends no Ended and keeps buffer text for
        // bestTranscript.
        fingerDown = false
        restartPending = false
        stopRequested.set(true)
        clearFinalizeTimeout()
        pendingFinalizeContinuation = null
        state = SpeechSessionState.Idle
        speechRecognitionManager.cancel()
        speechRecognitionManager.releaseRecognizerEngine()
        listener = null
    }

    /**
     * With recreate true the engine is only released; otherwise it is cancelled first. The buffer
     * is then cleared, a new diagnosis is taken and Ended is sent. The listener stays attached,
     * unlike in cancel.
     */
    fun recoverFromError(recreate: Boolean) {
        clearFinalizeTimeout()
        pendingFinalizeContinuation = null
        restartPending = false
        fingerDown = false
        stopRequested.set(true)
        if (recreate) {
            speechRecognitionManager.releaseRecognizerEngine()
        } else {
            speechRecognitionManager.cancel()
            speechRecognitionManager.releaseRecognizerEngine()
        }
        buffer.reset()
        state = SpeechSessionState.Idle
        lastDiagnostic = diagnosticEngine.diagnose(null)
        listener?.invoke(Event.Ended)
    }

    fun destroy() {
        // cancel runs first so Ended reaches the listener before the manager is destroyed.
        cancel()
        speechRecognitionManager.destroy()
    }

    fun bestTranscript(): String = buffer.bestTranscript()

    /**
     * Starts one engine listening pass; start and the delayed restarts call it. preferStandardNext
     * is read when the call is made.
     */
    private fun beginListening() {
        speechRecognitionManager.startHoldToTalkListening(
            onEvent = { event ->
                when (event) {
                    is SpeechRecognitionManager.Event.EngineSelected -> {
                        buffer.markEngine(event.type)
                        lastDiagnostic = lastDiagnostic.copy(
                            selectedRecognizerType = event.type,
                            recognizerCreated = true,
                        )
                        logger.log(
                            sessionId,
                            "engine_selected",
                            "type=${event.type} component=${event.serviceComponent}",
                        )
                        listener?.invoke(Event.EngineInfo(event.type, event.announcedFallback))
                    }
                    SpeechRecognitionManager.Event.ListeningStarted -> {
                        state = SpeechSessionState.Listening
                        // Measures from the session start, not from this pass: a start at 1000 ms
                        // and ready at 1350 ms gives 350.
                        val elapsed = System.currentTimeMillis() - sessionStartMs
                        lastDiagnostic = diagnosticEngine.withSessionProgress(
                            lastDiagnostic,
                            ready = true,
                            listening = true,
                            startToReadyMs = elapsed,
                        )
                        logger.log(sessionId, "onReadyForSpeech", "ms=$elapsed")
                        listener?.invoke(Event.Ready)
                    }
                    is SpeechRecognitionManager.Event.RmsChanged -> Unit
                    SpeechRecognitionManager.Event.BeginningOfSpeech -> {
                        buffer.markSpeechBegan()
                        lastDiagnostic = diagnosticEngine.withSessionProgress(
                            lastDiagnostic,
                            beginning = true,
                        )
                        logger.log(sessionId, "onBeginningOfSpeech")
                        listener?.invoke(Event.BeginningOfSpeech)
                    }
                    SpeechRecognitionManager.Event.ListeningEnded -> {
                        // Nothing is sent to the listener here, because results are still expected
                        // after end of speech.
                        buffer.markSpeechEnded()
                        logger.log(sessionId, "onEndOfSpeech_hold", "await_results")
                    }
                    is SpeechRecognitionManager.Event.PartialResult -> {
                        buffer.onPartial(event.text)
                        lastDiagnostic = diagnosticEngine.withSessionProgress(
                            lastDiagnostic,
                            partial = true,
                        )
                        listener?.invoke(
                            Event.Partial(
                                PartialSpeechResult(
                                    text = event.text,
                                    timestampMs = System.currentTimeMillis(),
                                ),
                            ),
                        )
                    }
                    is SpeechRecognitionManager.Event.Result -> {
                        buffer.onFinal(event.text)
                        lastDiagnostic = diagnosticEngine.withSessionProgress(
                            lastDiagnostic,
                            final = true,
                            startToResultMs = System.currentTimeMillis() - sessionStartMs,
                        )
                        logger.logTranscriptDebug(sessionId, event.text)
                        // While held and not stopping, a result goes out as a mid-hold Final and
                        // state returns to Listening with finalEmitted unchanged. After release,
                        // the closing final uses the buffer's best transcript rather than the
                        // event text.
                        if (fingerDown && !stopRequested.get()) {
                            listener?.invoke(
                                Event.Final(
                                    FinalSpeechResult(
                                        text = event.text,
                                        timestampMs = System.currentTimeMillis(),
                                    ),
                                ),
                            )
                            state = SpeechSessionState.Listening
                        } else {
                            emitFinal(buffer.bestTranscript())
                        }
                    }
                    SpeechRecognitionManager.Event.NoMatch -> {
                        buffer.markError(SpeechRecognizer.ERROR_NO_MATCH)
                        // Held case: keep existing partials without restarting; else restart
                        // silently after 450 ms; after two restarts, wait for release. With no
                        // usable text, the first two no-matches restart and the third hits the
                        // cap.
                        if (fingerDown && !stopRequested.get()) {
                            when {
                                buffer.hasUsableTranscript() -> {
                                    logger.log(sessionId, "no_match_keep_partials", "no_restart")
                                    state = SpeechSessionState.Listening
                                }
                                holdNoMatchRestarts < MAX_HOLD_NO_MATCH_RESTARTS && !restartPending -> {
                                    holdNoMatchRestarts++
                                    logger.log(
                                        sessionId,
                                        "no_match_silent_restart",
                                        "n=$holdNoMatchRestarts",
                                    )
                                    restartPending = true
                                    mainHandler.postDelayed(
                                        {
                                            restartPending = false
                                            // Rechecked because the finger may lift, or cancel may
                                            // run, during the 450 ms delay.
                                            if (fingerDown &&
                                                !stopRequested.get() &&
                                                state != SpeechSessionState.Cancelled
                                            ) {
                                                state = SpeechSessionState.Starting
                                                beginListening()
                                            }
                                        },
                                        450L,
                                    )
                                }
                                else -> {
                                    logger.log(sessionId, "no_match_restart_cap", "wait_release")
                                    state = SpeechSessionState.Listening
                                }
                            }
                        } else {
                            // After release, NoMatch is reported and the final still carries
                            // whatever the buffer holds, possibly empty.
                            listener?.invoke(Event.NoMatch)
                            emitFinal(buffer.bestTranscript())
                        }
                    }
                    is SpeechRecognitionManager.Event.Error -> {
                        buffer.markError(event.code)
                        logger.log(sessionId, "stt_error", VoiceErrorMessages.diagnosticLine(event.code))
                        // The plan depends on the error code, whether usable text exists and
                        // whether an on-device recognizer was diagnosed.
                        val plan = recoveryManager.plan(
                            errorCode = event.code,
                            hasPartial = buffer.hasUsableTranscript(),
                            onDeviceAvailable = lastDiagnostic.onDeviceRecognizerAvailable,
                        )
                        lastDiagnostic = diagnosticEngine.withSessionProgress(
                            lastDiagnostic,
                            errorCode = event.code,
                            errorMessage = VoiceErrorMessages.diagnosticLine(event.code) + " " + plan.announce,
                            recoveryAttempted = plan.allowAutoRetry,
                        )
                        // Retries only while held and only if no restart is queued; the delay is
                        // at least 600 ms, so a waitMs of 200 waits 600.
                        if (fingerDown && !stopRequested.get() && plan.allowAutoRetry && !restartPending) {
                            preferStandardNext = plan.preferStandardFallback
                            restartPending = true
                            mainHandler.postDelayed(
                                {
                                    restartPending = false
                                    if (fingerDown &&
                                        !stopRequested.get() &&
                                        state != SpeechSessionState.Cancelled
                                    ) {
                                        state = SpeechSessionState.Starting
                                        beginListening()
                                    }
                                },
                                plan.waitMs.coerceAtLeast(600L),
                            )
                        } else if (!stopRequested.get() && fingerDown) {
                            // Held without a retry: usable text keeps the session Listening until
                            // release; otherwise the error is terminal.
                            if (fingerDown && buffer.hasUsableTranscript()) {
                                logger.log(sessionId, "error_keep_partials", VoiceErrorMessages.diagnosticLine(event.code))
                                state = SpeechSessionState.Listening
                            } else {
                                state = SpeechSessionState.Error
                                // Uses the plan's announcement, falling back to
                                // VoiceErrorMessages.papaMessage for the code when it is blank.
                                val msg = plan.announce.ifBlank {
                                    VoiceErrorMessages.papaMessage(event.code)
                                }
                                logger.log(sessionId, "terminal_error", VoiceErrorMessages.diagnosticLine(event.code))
                                listener?.invoke(
                                    Event.Error(
                                        msg,
                                        event.code,
                                        availability = when (event.code) {
                                            -1 -> VoiceAvailabilityState.NoRecognizer
                                            else -> VoiceAvailabilityState.TemporaryError
                                        },
                                    ),
                                )
                                // Runs after the Error event, so the listener sees Error, then
                                // Ended, with the buffer cleared.
                                recoverFromError(plan.recreateRecognizer)
                            }
                        } else {
                            // After release, an empty final is sent only when the plan disallows
                            // partial fallback and the buffer has nothing usable.
                            if (!plan.usePartialFallback && !buffer.hasUsableTranscript()) {
                                emitFinal("")
                            } else {
                                emitFinal(buffer.bestTranscript())
                            }
                        }
                    }
                }
            },
            preferStandardImmediate = preferStandardNext,
        )
    }

    /**
     * Takes and clears the waiter before invoking it and cancels the fallback timer, so a late
     * timer cannot resume it twice.
     */
    private fun completeFinalize(text: String) {
        val cont = pendingFinalizeContinuation
        pendingFinalizeContinuation = null
        clearFinalizeTimeout()
        cont?.invoke(text)
    }

    /**
     * A repeated call only completes the waiter with the given text. The first call sends Final,
     * returns to Idle, refreshes the diagnosis with availability forced to Ready, sends Ended,
     * resumes the waiter and releases the engine last.
     */
    private fun emitFinal(text: String) {
        if (finalEmitted) {
            completeFinalize(text)
            return
        }
        finalEmitted = true
        clearFinalizeTimeout()
        state = SpeechSessionState.Finalizing
        // Text is trimmed before use. Blank text is not written back into the buffer, so an empty
        // final cannot replace a stored transcript. isEmpty is set only when the result is
        // blank.
        val best = text.trim()
        if (best.isNotBlank()) {
            buffer.onFinal(best)
        }
        listener?.invoke(
            Event.Final(
                FinalSpeechResult(
                    text = best,
                    timestampMs = System.currentTimeMillis(),
                    isEmpty = best.isBlank(),
                ),
            ),
        )
        state = SpeechSessionState.Idle
        // Passes the previous diagnosis so the new one can build on this session's progress.
        lastDiagnostic = diagnosticEngine.diagnose(lastDiagnostic).copy(
            availability = VoiceAvailabilityState.Ready,
        )
        listener?.invoke(Event.Ended)
        completeFinalize(best)
        speechRecognitionManager.releaseRecognizerEngine()
    }

    private fun clearFinalizeTimeout() {
        // Removing the posted runnable stops a stale timer from finalizing a later stop.
        finalizeTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        finalizeTimeoutRunnable = null
    }

    companion object {
        /**
         * Used directly by stopAndFinalize and as the default for stopAndAwaitBestTranscript,
         * where it falls inside the 1500..3000 ms clamp.
         */
        const val FINALIZATION_TIMEOUT_MS = 2_200L
        /**
         * Limits silent no-match restarts to two per hold; later no-matches wait for release.
         */
        private const val MAX_HOLD_NO_MATCH_RESTARTS = 2
    }
}
