/*
 * Runs the Reboot screen's voice loop on the main thread: a hold opens Android's SpeechRecognizer,
 * and the transcript is routed by the step saved in stateBeforeListening. Each reply goes through
 * speak, which records both the state to show once speech ends and the follow-up (afterSpeak).
 * finishSpeaking applies these when the last utterance ends: nothing more, the pending call, or a
 * reopened microphone for an ambiguity choice. Ambiguity sessions loop through listening and
 * re-asking, bounded by a cancel timer, a silent-retry budget and a no-capture budget, and stable
 * partial results can lock a choice early. The counters listenAttemptToken and ambiguitySessionId
 * let listeners and delayed runnables tell that their attempt is over.
 */
package fr.dorvoza.app.feature.reboot

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.core.content.ContextCompat
import fr.dorvoza.app.core.speech.VoiceSessionErrorRecovery
import fr.dorvoza.app.core.telecom.OutgoingCallLauncher
import java.util.Locale

/**
 * Pipeline vocal brut de l'écran Reboot.
 *
 * - Appui maintenu : [SpeechRecognizer] écoute tant que le doigt reste posé ; la transcription est
 *   routée localement (orientation, numéro dicté, appel d'un contact, OUI/NON, canal).
 * - Réponse : [TextToSpeech] lit la phrase ; [afterSpeak] dit ce qui suit la fin de la lecture.
 * - Levée d'ambiguïté : après l'invite, le micro se rouvre seul ([AmbiguityRecognitionListener]),
 *   avec un jeton par écoute et un identifiant par session pour ignorer les rappels tardifs.
 *
 * Micro et synthèse ne sont jamais actifs en même temps. Tout se passe sur le thread principal.
 */
class RawSpeechPipeline(
    context: Context,
    private val onStateChanged: (RawSpeechState) -> Unit,
) {
    /** What happens once the current speech has finished. */
    internal enum class AfterSpeak { READY, LISTEN_AMBIGUITY, CALL }

    /**
     * The application context is kept so that a pipeline living as long as its owner holds no
     * Activity.
     */
    private val appContext = context.applicationContext
    /**
     * Every posted task (TTS init result, failed-utterance finish, cancel timer, lock commits)
     * runs on this handler, so all fields are only touched from the main thread; release clears
     * all of its callbacks at once.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    private val contactLookup = AndroidContactLookup(appContext)
    private val orientationAnswers = LocalOrientationAnswerBuilder(appContext)

    private var tts: TextToSpeech? = null
    /**
     * ttsReady becomes true only after a successful init; ttsUnavailable becomes true after a
     * failed one, which makes utter skip lines instead of queueing them.
     */
    private var ttsReady = false
    private var ttsUnavailable = false
    /**
     * Lines spoken before the engine finished starting; onTtsInit replays them in order, the first
     * with a flush.
     */
    private val pendingLines = mutableListOf<String>()
    /**
     * Number of utterances whose end is still expected. Example: while Speaking, speakStandalone
     * adds a line with QUEUE_ADD, raising 1 to 2; the first end drops it to 1 and returns, and the
     * second reaches 0 and advances the step.
     */
    private var utterancesInFlight = 0
    /**
     * Gives each utterance a distinct id such as "reboot-1", "reboot-2".
     */
    private var utteranceCounter = 0L
    /**
     * Created lazily by startRecognizer and reused across attempts; destroyed only on release or
     * when an error plan asks for a new one.
     */
    private var recognizer: SpeechRecognizer? = null

    internal var state: RawSpeechState = RawSpeechState.Ready()
        private set
    internal var afterSpeak = AfterSpeak.READY
        private set
    /**
     * Set together with afterSpeak by speak and applied by finishSpeaking.
     */
    private var stateAfterSpeak: RawSpeechState = RawSpeechState.Ready()
    /**
     * The step that was waiting when listening began; handleTranscript routes by it and hold
     * errors return to it.
     */
    private var stateBeforeListening: RawSpeechState = RawSpeechState.Ready()
    private var lastTranscript = ""
    /**
     * Latest non-blank partial of the current hold, used when the final result is blank or an
     * error arrives.
     */
    private var lastPartial = ""
    /**
     * Set from onHoldStart until the finger lifts, a result or error arrives, or listening is
     * cancelled; onHoldEnd only stops the recognizer while it is set.
     */
    private var holdActive = false
    /**
     * Contact carried from the routing step to placePendingCall or the alternative channel;
     * cleared on refusal, cancel and each call attempt.
     */
    private var pendingContact: AndroidContactLookup.MatchedContact? = null

    /**
     * Bumped for each hold, each ambiguity listen and each cancel. Listeners capture the value at
     * creation and ignore callbacks once it has moved on.
     */
    internal var listenAttemptToken = 0L
        private set
    /**
     * Bumped when a session starts, when it ends and on release, so callbacks and commits captured
     * under a finished session are ignored.
     */
    internal var ambiguitySessionId = 0L
        private set
    internal var ambiguitySession: VoiceAmbiguityResolver.Session? = null
        private set
    /**
     * Reset on each arm; read to judge whether a no-match error came too early.
     */
    internal var speechDetectedThisAttempt = false
    /**
     * Set by applyReply so that later results, errors or a lock commit of the same attempt do
     * nothing; cleared when listening is armed again.
     */
    internal var attemptResolved = false
        private set
    /**
     * Prevents arming a second recognizer while one ambiguity listen is open.
     */
    private var ambiguityListening = false
    /**
     * Start time of the current ambiguity listen, used to measure how soon a no-speech error
     * arrived.
     */
    private var listeningStartedAtMs = 0L
    /**
     * Both budgets are reset only by startAmbiguity, so they span every listen within one session.
     */
    private var silentRetriesUsed = 0
    private var noCaptureAttemptsUsed = 0
    /**
     * A choice heard in a stable partial; it wins over a failing final result or error and is
     * committed after the stability window.
     */
    private var lockedChoice: SpokenChoiceResult? = null
    private var lockCommit: Runnable? = null
    /**
     * A single Runnable instance, so that removeCallbacks can find and drop the pending timer.
     */
    private val cancelTimer = Runnable { onAmbiguityTimeout() }

    fun initialize() {
        // A second call does nothing while an engine exists.
        if (tts != null) return
        ttsUnavailable = false
        // The init result is posted back to the main handler, so onTtsInit touches the queue and
        // flags on the same thread as everything else.
        tts = TextToSpeech(appContext) { status -> mainHandler.post { onTtsInit(status) } }
    }

    fun release() {
        // Drops the pending cancel timer, lock commits and posted finishSpeaking calls.
        mainHandler.removeCallbacksAndMessages(null)
        // Bumping both counters makes any callback that arrives after release stale.
        listenAttemptToken++
        ambiguitySessionId++
        ambiguitySession = null
        destroyRecognizer()
        tts?.stop()
        tts?.shutdown()
        tts = null
        ttsReady = false
        // Lines still waiting for the engine are discarded.
        pendingLines.clear()
    }

    /**
     * Speaks a line outside the voice flow (dialer role, exit). A line arriving during speech is
     * queued after it; otherwise any listening is dropped and the waiting step resumes afterwards.
     */
    fun speakStandalone(text: String) {
        val current = state
        if (current is RawSpeechState.Speaking) {
            utter(text, TextToSpeech.QUEUE_ADD)
            return
        }
        // When listening, the step to return to is the one that was waiting before the microphone
        // opened, not Listening itself.
        val resume = if (current is RawSpeechState.Listening) stateBeforeListening else current
        cancelRecognition()
        // With a session open, the microphone re-arms for the choice once this line has been
        // spoken.
        val after = if (ambiguitySession != null) AfterSpeak.LISTEN_AMBIGUITY else AfterSpeak.READY
        speak(text, after, resume)
    }

    /** Handles a transcript broadcast by a debug build as if it had been recognized. */
    fun injectTranscriptForDebug(raw: String) {
        if (ambiguitySession != null) {
            // Clearing the flag and passing the current token and session id lets the injected
            // text pass the checks in handleAmbiguityFinalResult.
            attemptResolved = false
            handleAmbiguityFinalResult(raw, listenAttemptToken, ambiguitySessionId)
            return
        }
        // During speech, the transcript is routed against the step the speech would have led to.
        when (val current = state) {
            is RawSpeechState.Listening -> Unit
            is RawSpeechState.Speaking -> stateBeforeListening = stateAfterSpeak
            else -> stateBeforeListening = current
        }
        // The token bump inside cancelRecognition makes a live recognizer's result stale, so only
        // the injected text is handled.
        cancelRecognition()
        handleTranscript(raw)
    }

    fun onHoldStart() {
        val current = state
        // Speech and ambiguity choices have gestures of their own; a hold opens the microphone
        // only from the steps that wait for a spoken request or reply.
        if (current is RawSpeechState.Speaking || current is RawSpeechState.Listening ||
            current is RawSpeechState.AwaitingAmbiguityChoice
        ) {
            return
        }
        stateBeforeListening = current
        lastPartial = ""
        holdActive = true
        // The token is bumped before the listener is built so that the listener captures the new
        // value.
        listenAttemptToken++
        setState(RawSpeechState.Listening())
        startRecognizer(HoldRecognitionListener(listenAttemptToken))
    }

    fun onHoldEnd() {
        if (!holdActive) return
        holdActive = false
        // Lifting the finger ends the utterance; the recognizer then reports its result or error.
        recognizer?.stopListening()
    }

    fun onAmbiguityTapChoice(choice: Int) {
        val session = ambiguitySession ?: return
        logAmbiguityEvent("TAP_CHOICE", "taps=$choice")
        applyReply(replyFor(session, SpokenChoiceResult.Selected(choice)))
    }

    fun onAmbiguityTapCancel() {
        if (ambiguitySession == null) return
        logAmbiguityEvent("TAP_CANCEL", "")
        applyReply(VoiceAmbiguityResolver.ReplyAction.Cancelled)
    }

    internal fun setState(newState: RawSpeechState) {
        state = newState
        onStateChanged(newState)
    }

    /** Called when an utterance ends, whether it was spoken, failed or could not start. */
    internal fun finishSpeaking() {
        // Ends that arrive once the step has left Speaking, such as a second posted finish, are
        // ignored.
        if (state !is RawSpeechState.Speaking) return
        // Queued standalone lines each end with their own callback; the step moves on after the last.
        if (--utterancesInFlight > 0) return
        // Clamps the count, which drops below zero when lines that were never spoken post their
        // finish.
        utterancesInFlight = 0
        val after = afterSpeak
        // Reset before the follow-up runs, since placePendingCall or arming may call speak, which
        // sets a new value.
        afterSpeak = AfterSpeak.READY
        // The new state is applied first, so a follow-up that speaks or listens replaces it.
        setState(stateAfterSpeak)
        when (after) {
            AfterSpeak.READY -> Unit
            AfterSpeak.CALL -> placePendingCall()
            AfterSpeak.LISTEN_AMBIGUITY -> armAmbiguityListening()
        }
    }

    internal fun logAmbiguityEvent(event: String, detail: String) {
        Log.i(TAG, "AMBIGUITY_$event session=$ambiguitySessionId $detail")
    }

    /** (Re)starts the window after which an unanswered choice is cancelled. */
    internal fun scheduleCancelTimer() {
        // Removing first keeps at most one timer pending, so each call restarts the full window.
        mainHandler.removeCallbacks(cancelTimer)
        mainHandler.postDelayed(cancelTimer, VoiceAmbiguityResolver.CHOICE_TIMEOUT_MS)
    }

    internal fun destroyRecognizer() {
        recognizer?.destroy()
        recognizer = null
    }

    internal fun handleAmbiguityFinalResult(raw: String, token: Long, sessionId: Long) {
        // Results from an older attempt or session, or from an attempt that has already been
        // resolved, are dropped.
        if (!isCurrentAttempt(token, sessionId) || attemptResolved) return
        val session = ambiguitySession ?: return
        ambiguityListening = false
        logAmbiguityEvent("FINAL_RESULT", "len=${raw.length}")
        lastTranscript = raw
        val locked = lockedChoice
        // A blank result yields null, which is handled as no capture.
        val action = if (raw.isBlank()) null else VoiceAmbiguityResolver.handleReply(session, raw)
        when {
            // A final result that matches nothing counts as a failure, which a stable partial
            // choice overrides.
            (action == null || action is VoiceAmbiguityResolver.ReplyAction.Retry) && locked != null &&
                PartialChoiceLock.shouldOverrideTerminalFailure(hasLockedChoice = true) ->
                applyReply(replyFor(session, locked))
            action == null -> onNoCapture(session)
            else -> applyReply(action)
        }
    }

    internal fun handleAmbiguitySpeechError(error: Int, token: Long, sessionId: Long) {
        if (!isCurrentAttempt(token, sessionId) || attemptResolved) return
        val session = ambiguitySession ?: return
        ambiguityListening = false
        logAmbiguityEvent("LISTEN_ERROR", "code=$error")
        val locked = lockedChoice
        // A locked choice wins over any error code.
        if (locked != null && PartialChoiceLock.shouldOverrideTerminalFailure(hasLockedChoice = true)) {
            applyReply(replyFor(session, locked))
            return
        }
        // No-match and speech timeout mean nothing was heard, unless isPrematureNoMatch judges the
        // error premature from the elapsed time and whether speech was detected; a premature one
        // falls through to the retry path.
        val noSpeech = error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
        val elapsedMs = SystemClock.elapsedRealtime() - listeningStartedAtMs
        if (noSpeech && !VoiceChoiceListeningGuard.isPrematureNoMatch(elapsedMs, speechDetectedThisAttempt)) {
            onNoCapture(session)
            return
        }
        // A microphone closed too early or a recoverable error gets one silent retry.
        when (VoiceChoiceListeningGuard.onRecoverableError(silentRetriesUsed)) {
            VoiceChoiceListeningGuard.RetryDecision.RetryOnce -> {
                // The counter is kept for the whole session, and arming starts a new listen
                // without repeating the question.
                silentRetriesUsed++
                armAmbiguityListening()
            }
            VoiceChoiceListeningGuard.RetryDecision.GiveUp -> onNoCapture(session)
        }
    }

    /** Locks a selection or cancel heard in a partial result once it stays stable for the window. */
    internal fun evaluatePartialForEarlyLock(partial: String, token: Long, sessionId: Long) {
        val session = ambiguitySession ?: return
        // Partials are matched against the number of options offered by the session.
        val decision = PartialChoiceLock.evaluate(SpokenChoiceRouter.detect(partial, optionCount(session)))
        if (decision !is PartialChoiceLock.LockDecision.Lock) return
        if (!PartialChoiceLock.shouldReplaceLock(lockedChoice, decision.result)) return
        lockedChoice = decision.result
        logAmbiguityEvent("PARTIAL_LOCK", "choice=${decision.result}")
        // Only the latest lock's commit stays pending, and a replacement restarts the window.
        lockCommit?.let { mainHandler.removeCallbacks(it) }
        val commit = Runnable {
            // The commit re-checks everything because, within the window, the attempt may have
            // ended, been resolved, or had its lock replaced by another choice.
            if (!isCurrentAttempt(token, sessionId) || attemptResolved || lockedChoice != decision.result) {
                return@Runnable
            }
            applyReply(replyFor(session, decision.result))
        }
        lockCommit = commit
        mainHandler.postDelayed(commit, PartialChoiceLock.STABILITY_WINDOW_MS)
    }

    private fun isCurrentAttempt(token: Long, sessionId: Long): Boolean =
        VoiceChoiceListeningGuard.isCurrent(token, listenAttemptToken) &&
            VoiceChoiceListeningGuard.isCurrent(sessionId, ambiguitySessionId)

    private fun onTtsInit(status: Int) {
        // A null engine means release ran before init completed, so the result is dropped.
        val engine = tts ?: return
        ttsReady = status == TextToSpeech.SUCCESS
        ttsUnavailable = !ttsReady
        Log.i(TAG, "TTS_INIT status=$status")
        if (ttsReady) {
            // The language and utterance listener are set only after a successful init.
            engine.setLanguage(Locale.FRANCE)
            engine.setOnUtteranceProgressListener(SpeechUtteranceListener(this))
        }
        // On a failed init each replayed line posts finishSpeaking instead, so the step still
        // leaves Speaking: the first call advances it and later ones are ignored.
        val lines = pendingLines.toList()
        pendingLines.clear()
        lines.forEachIndexed { index, line ->
            utter(line, if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD)
        }
    }

    private fun speak(line: String, after: AfterSpeak, next: RawSpeechState) {
        // Both fields must be set before utter, because a failed or engine-less utter posts
        // finishSpeaking, which reads them; the flush drops any earlier speech.
        afterSpeak = after
        stateAfterSpeak = next
        setState(RawSpeechState.Speaking(transcript = lastTranscript, spokenLine = line))
        utter(line, TextToSpeech.QUEUE_FLUSH)
    }

    private fun speakThenReady(line: String) =
        speak(line, AfterSpeak.READY, RawSpeechState.Ready(lastTranscript = lastTranscript, lastSpokenLine = line))

    private fun utter(line: String, queueMode: Int) {
        val engine = tts
        if (engine == null || !ttsReady) {
            // Lines wait for the engine while it starts; without an engine the step moves on.
            if (!ttsUnavailable) {
                pendingLines += line
            } else {
                mainHandler.post { finishSpeaking() }
            }
            return
        }
        // A flush drops earlier utterances, whose end is then never reported.
        utterancesInFlight = if (queueMode == TextToSpeech.QUEUE_FLUSH) 1 else utterancesInFlight + 1
        // The utterance id lets the engine report the end of this utterance.
        val result = engine.speak(line, queueMode, null, "reboot-${++utteranceCounter}")
        // A failed start still ends the step through a posted finishSpeaking.
        if (result != TextToSpeech.SUCCESS) {
            mainHandler.post { finishSpeaking() }
        }
    }

    private fun startRecognizer(listener: RecognitionListener) {
        val engine = recognizer ?: SpeechRecognizer.createSpeechRecognizer(appContext).also { recognizer = it }
        // The listener is replaced for each attempt; tokens still filter callbacks that were
        // already queued.
        engine.setRecognitionListener(listener)
        engine.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.FRANCE.toLanguageTag())
                // Partial results feed lastPartial for holds and the early lock for ambiguity
                // choices.
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, appContext.packageName)
            },
        )
    }

    /** Stops any listening; callbacks of the dropped attempt are then stale. */
    private fun cancelRecognition() {
        listenAttemptToken++
        holdActive = false
        ambiguityListening = false
        recognizer?.cancel()
    }

    private fun onHoldSpeechError(error: Int) {
        // The planner is told whether a partial transcript exists, which decides whether it can
        // stand in for the result.
        val plan = VoiceSessionErrorRecovery.planForSpeechError(error, lastPartial.isNotBlank())
        Log.w(TAG, "HOLD_LISTEN_ERROR code=$error")
        // A new recognizer is created on the next startRecognizer.
        if (plan.recreateRecognizer) destroyRecognizer()
        // No message means the partial transcript is kept and handled as the request.
        if (plan.userMessage.isBlank() && lastPartial.isNotBlank()) {
            handleTranscript(lastPartial)
            return
        }
        // After the message, the step that was waiting before the hold resumes.
        speak(plan.userMessage, AfterSpeak.READY, stateBeforeListening)
    }

    private fun handleTranscript(raw: String) {
        lastTranscript = raw.trim()
        Log.i(TAG, "TRANSCRIPT len=${lastTranscript.length} step=${stateBeforeListening::class.simpleName}")
        // A confirmation or channel step interprets the words as its reply; any other step treats
        // them as a new request.
        when (val before = stateBeforeListening) {
            is RawSpeechState.AwaitingConfirmation -> handleConfirmation(before)
            is RawSpeechState.AwaitingChannelSelection -> handleChannel(before)
            else -> handleRequest()
        }
    }

    private fun handleRequest() {
        val transcript = lastTranscript
        // Checks are tried in order: orientation question, dictated number, call request, then
        // contact lookup.
        val orientation = LocalOrientationIntentRouter.detect(transcript)
        if (orientation != LocalOrientationIntent.UNKNOWN) {
            speakThenReady(orientationAnswers.answer(orientation))
            return
        }
        val number = PhoneNumberCallPath.detect(transcript)
        if (number != null) {
            // A dictated number skips the yes/no confirmation and goes straight to the channel
            // question.
            pendingContact = PhoneNumberCallPath.toPendingContact(number)
            val line = PhoneNumberCallPath.askPhrase(number.spokenNational)
            speak(
                line,
                AfterSpeak.READY,
                RawSpeechState.AwaitingChannelSelection(
                    contactName = number.spokenNational,
                    lastTranscript = transcript,
                    lastSpokenLine = line,
                ),
            )
            return
        }
        if (CallRequestIntentRouter.detect(transcript) != CallRequestIntent.CALL_REQUEST) {
            speakThenReady(NOT_UNDERSTOOD)
            return
        }
        // A missing name becomes an empty string, which the lookup is left to handle.
        when (val result = contactLookup.lookupByName(ContactNameExtractor.extract(transcript).orEmpty())) {
            AndroidContactLookup.Result.PermissionDenied -> speakThenReady(CallContactPhrases.PERMISSION_NEEDED)
            AndroidContactLookup.Result.None -> speakThenReady(CallContactPhrases.NONE)
            is AndroidContactLookup.Result.Unique,
            is AndroidContactLookup.Result.Multiple,
            -> startAction(VoiceAmbiguityResolver.startFromLookup(result), confirm = result is AndroidContactLookup.Result.Unique)
        }
    }

    /**
     * A contact found straight from the name is confirmed first (or its channel asked when
     * WhatsApp calls are on); one the user picked from a list is called at once.
     */
    private fun startAction(action: VoiceAmbiguityResolver.StartAction?, confirm: Boolean) {
        when (action) {
            // A null action from the resolver is spoken as no contact found.
            null -> speakThenReady(CallContactPhrases.NONE)
            VoiceAmbiguityResolver.StartAction.NoPhone -> speakThenReady(CallContactPhrases.NO_PHONE)
            is VoiceAmbiguityResolver.StartAction.AskContacts -> startAmbiguity(action.session, action.spoken)
            is VoiceAmbiguityResolver.StartAction.AskNumbers -> startAmbiguity(action.session, action.spoken)
            is VoiceAmbiguityResolver.StartAction.CallNow -> {
                pendingContact = action.contact
                val name = action.contact.displayName
                when {
                    // Example: a contact picked from a list arrives with confirm false, so the
                    // line is spoken and the call is placed afterwards.
                    !confirm -> speak(action.spoken, AfterSpeak.CALL, ready(action.spoken))
                    RebootFeatureFlags.ENABLE_WHATSAPP_CALL -> {
                        val line = ChannelIntentRouter.askPhrase(name)
                        speak(line, AfterSpeak.READY, RawSpeechState.AwaitingChannelSelection(name, lastTranscript, line))
                    }
                    else -> {
                        val line = CallContactPhrases.foundUnique(name)
                        speak(line, AfterSpeak.READY, RawSpeechState.AwaitingConfirmation(name, lastTranscript, line))
                    }
                }
            }
        }
    }

    private fun handleConfirmation(awaiting: RawSpeechState.AwaitingConfirmation) {
        val intent = ConfirmationIntentRouter.detect(lastTranscript)
        val line = ConfirmationIntentRouter.buildSpokenLine(intent)
        when (intent) {
            ConfirmationIntent.YES -> speak(line, AfterSpeak.CALL, ready(line))
            ConfirmationIntent.NO -> {
                pendingContact = null
                speakThenReady(line)
            }
            // An unclear answer keeps the confirmation step open with the new line.
            ConfirmationIntent.UNKNOWN ->
                speak(line, AfterSpeak.READY, awaiting.copy(lastTranscript = lastTranscript, lastSpokenLine = line))
        }
    }

    private fun handleChannel(awaiting: RawSpeechState.AwaitingChannelSelection) {
        // A refusal is checked before the channel, so a no cancels the call whatever else was
        // said.
        if (ConfirmationIntentRouter.detect(lastTranscript) == ConfirmationIntent.NO) {
            pendingContact = null
            speakThenReady(ConfirmationIntentRouter.CANCEL_PHRASE)
            return
        }
        when (ChannelIntentRouter.detect(lastTranscript)) {
            // The phone channel is dialled once the line has been spoken, through
            // placePendingCall.
            ChannelIntent.CHANNEL_PHONE ->
                speak(CallContactPhrases.CALLING_NOW, AfterSpeak.CALL, ready(CallContactPhrases.CALLING_NOW))
            ChannelIntent.CHANNEL_WHATSAPP -> startWhatsAppCall(awaiting)
            ChannelIntent.UNKNOWN -> speak(
                ChannelIntentRouter.RETRY_PHRASE,
                AfterSpeak.READY,
                awaiting.copy(lastTranscript = lastTranscript, lastSpokenLine = ChannelIntentRouter.RETRY_PHRASE),
            )
        }
    }

    private fun startWhatsAppCall(awaiting: RawSpeechState.AwaitingChannelSelection) {
        val contact = pendingContact
        if (!RebootFeatureFlags.ENABLE_WHATSAPP_CALL || contact == null) {
            // The phone stays on offer, so the channel question remains open.
            val line = ChannelIntentRouter.WHATSAPP_TEMPORARILY_UNAVAILABLE
            speak(line, AfterSpeak.READY, awaiting.copy(lastTranscript = lastTranscript, lastSpokenLine = line))
            return
        }
        // A new launcher is built for each call from the contact id and primary number.
        val line = when (RebootWhatsAppCallLauncher(appContext).placeVoiceCall(contact.contactId, contact.primaryPhoneNumber)) {
            RebootWhatsAppCallLauncher.Result.VoiceCallStarted,
            RebootWhatsAppCallLauncher.Result.ChatOpened,
            -> null
            RebootWhatsAppCallLauncher.Result.NotInstalled -> ChannelIntentRouter.WHATSAPP_UNAVAILABLE
            RebootWhatsAppCallLauncher.Result.InvalidNumber,
            RebootWhatsAppCallLauncher.Result.Failed,
            -> CallContactPhrases.CALL_FAILED
        }
        // The contact is cleared whatever the outcome, so it is used for one attempt only.
        pendingContact = null
        if (line != null) speakThenReady(line) else setState(ready(""))
    }

    private fun placePendingCall() {
        // The contact is taken and cleared before dialling, so a failed attempt is not repeated.
        val number = pendingContact?.primaryPhoneNumber.orEmpty()
        pendingContact = null
        // Checks run in order: a number exists, the call permission has been granted, then the
        // launch; a launch that throws counts as failed.
        val failure = when {
            number.isBlank() -> CallContactPhrases.NO_PHONE
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED -> CallContactPhrases.CALL_PHONE_NEEDED
            !runCatching { OutgoingCallLauncher(appContext).placeCall(number, startWithSpeakerphone = false) }
                .getOrDefault(false) -> CallContactPhrases.CALL_FAILED
            else -> null
        }
        Log.i(TAG, "CALL_PLACED ok=${failure == null}")
        // On success nothing is spoken and the state stays as finishSpeaking set it.
        failure?.let { speakThenReady(it) }
    }

    private fun ready(line: String) = RawSpeechState.Ready(lastTranscript = lastTranscript, lastSpokenLine = line)

    private fun startAmbiguity(session: VoiceAmbiguityResolver.Session, line: String) {
        ambiguitySession = session
        // A new id marks callbacks from any earlier session as stale.
        ambiguitySessionId++
        silentRetriesUsed = 0
        noCaptureAttemptsUsed = 0
        logAmbiguityEvent("START", "state=${session.machineState} options=${optionCount(session)}")
        askAmbiguity(line)
    }

    /** Speaks a question of the session; the microphone reopens once it has been read. */
    private fun askAmbiguity(line: String) {
        // Listening is stopped so the microphone is never open while the question is read.
        cancelRecognition()
        // The cancel timer is stopped during speech and restarted when listening is armed again.
        mainHandler.removeCallbacks(cancelTimer)
        speak(
            line,
            AfterSpeak.LISTEN_AMBIGUITY,
            RawSpeechState.AwaitingAmbiguityChoice(lastTranscript = lastTranscript, lastSpokenLine = line),
        )
    }

    private fun armAmbiguityListening() {
        if (ambiguitySession == null) return
        if (!VoiceChoiceListeningGuard.shouldArmListening(ttsDone = true, alreadyListening = ambiguityListening)) return
        // Each listen gets its own token, and the lock from the previous listen, with its commit,
        // is discarded.
        listenAttemptToken++
        ambiguityListening = true
        speechDetectedThisAttempt = false
        attemptResolved = false
        lockedChoice = null
        lockCommit?.let { mainHandler.removeCallbacks(it) }
        listeningStartedAtMs = SystemClock.elapsedRealtime()
        logAmbiguityEvent("LISTEN", "token=$listenAttemptToken")
        // The cancel window starts when the microphone opens, not when the question starts.
        scheduleCancelTimer()
        startRecognizer(AmbiguityRecognitionListener(listenAttemptToken, this, ambiguitySessionId))
    }

    private fun onNoCapture(session: VoiceAmbiguityResolver.Session) {
        // Each retry re-asks with a phrase built from the attempt number and option count; once
        // the guard gives up, the session is cancelled.
        when (val decision = VoiceChoiceListeningGuard.onNoCapture(noCaptureAttemptsUsed)) {
            is VoiceChoiceListeningGuard.NoCaptureDecision.Retry -> {
                noCaptureAttemptsUsed++
                askAmbiguity(VoiceAmbiguityPhrases.noCaptureRetry(decision.attemptNumber, optionCount(session)))
            }
            VoiceChoiceListeningGuard.NoCaptureDecision.GiveUp -> applyReply(VoiceAmbiguityResolver.ReplyAction.Cancelled)
        }
    }

    private fun onAmbiguityTimeout() {
        if (ambiguitySession == null) return
        logAmbiguityEvent("TIMEOUT", "")
        // The timeout reply is applied with the timeout line, which is spoken if it turns out to
        // be a cancel.
        applyReply(VoiceAmbiguityResolver.onChoiceTimeout(), VoiceAmbiguityPhrases.TIMEOUT_CANCELLED)
    }

    private fun applyReply(
        action: VoiceAmbiguityResolver.ReplyAction,
        cancelLine: String = VoiceAmbiguityPhrases.CANCELLED,
    ) {
        // Marking the attempt resolved first stops a tap, a timeout and a final result from
        // applying one attempt twice.
        attemptResolved = true
        when (action) {
            is VoiceAmbiguityResolver.ReplyAction.RepeatPrompt -> askAmbiguity(action.spoken)
            is VoiceAmbiguityResolver.ReplyAction.Retry -> askAmbiguity(action.spoken)
            is VoiceAmbiguityResolver.ReplyAction.CallNow -> {
                // The session is closed before speaking, so the end of speech places the call
                // instead of re-arming the microphone.
                endAmbiguity()
                pendingContact = action.contact
                speak(action.spoken, AfterSpeak.CALL, ready(action.spoken))
            }
            is VoiceAmbiguityResolver.ReplyAction.ResolveSelectedContact -> {
                endAmbiguity()
                val picked = action.contact
                // The picked contact is reloaded with its phones, and startAction may then open a
                // new session, whose id endAmbiguity has already moved past.
                val contact = contactLookup.loadContactWithPhones(picked.contactId, picked.displayName, picked.lookupKey)
                startAction(VoiceAmbiguityResolver.startFromUnique(contact), confirm = false)
            }
            VoiceAmbiguityResolver.ReplyAction.Cancelled -> {
                endAmbiguity()
                pendingContact = null
                speakThenReady(cancelLine)
            }
            VoiceAmbiguityResolver.ReplyAction.Restarted -> {
                endAmbiguity()
                speakThenReady(VoiceAmbiguityPhrases.RESTARTED)
            }
        }
    }

    private fun endAmbiguity() {
        // Closing a session stops listening, both timers and the lock, and bumps the id so late
        // callbacks are ignored.
        cancelRecognition()
        mainHandler.removeCallbacks(cancelTimer)
        lockCommit?.let { mainHandler.removeCallbacks(it) }
        lockedChoice = null
        ambiguitySession = null
        ambiguitySessionId++
    }

    /** Only a selection or a cancel is ever locked. */
    private fun replyFor(
        session: VoiceAmbiguityResolver.Session,
        choice: SpokenChoiceResult,
    ): VoiceAmbiguityResolver.ReplyAction =
        if (choice is SpokenChoiceResult.Selected) {
            // A selection is turned into its digit and sent through handleReply, the same path as
            // a spoken answer; for example, Selected(2) becomes "2".
            VoiceAmbiguityResolver.handleReply(session, choice.oneBasedIndex.toString())
        } else {
            VoiceAmbiguityResolver.ReplyAction.Cancelled
        }

    private fun optionCount(session: VoiceAmbiguityResolver.Session): Int = when (session) {
        is VoiceAmbiguityResolver.Session.ContactChoice -> session.contacts.size
        is VoiceAmbiguityResolver.Session.NumberChoice -> session.phones.size
    }

    /** Listener of a hold-to-talk turn; a later attempt makes its callbacks stale. */
    private inner class HoldRecognitionListener(private val token: Long) : RecognitionListener {
        /**
         * Stale once any later hold, listen or cancel has bumped the shared token.
         */
        private fun isStale(): Boolean = !VoiceChoiceListeningGuard.isCurrent(token, listenAttemptToken)

        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        override fun onPartialResults(partialResults: Bundle?) {
            // Only the top hypothesis is used.
            val partial = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            if (isStale() || partial.isBlank()) return
            lastPartial = partial
            // The display is updated only while the step is still Listening.
            if (state is RawSpeechState.Listening) setState(RawSpeechState.Listening(partial = partial))
        }

        override fun onResults(results: Bundle?) {
            if (isStale()) return
            holdActive = false
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty().ifBlank { lastPartial }
            if (text.isBlank()) onHoldSpeechError(SpeechRecognizer.ERROR_NO_MATCH) else handleTranscript(text)
        }

        override fun onError(error: Int) {
            if (isStale()) return
            holdActive = false
            onHoldSpeechError(error)
        }
    }

    private companion object {
        const val TAG = "DorvoZaReboot"
        const val NOT_UNDERSTOOD = "Je n'ai pas compris. Dites par exemple : Appelle, puis le prénom."
    }
}
