/*
 * Runs a hold-to-talk voice calling session as a state machine. Each public method takes the
 * current immutable session and one event: a hold start, a partial transcript, interpreted speech,
 * a finger release, a cancel or a dictated number. It returns a Transition with the next session
 * copy and the effects the caller must perform. The controller keeps no fields, so the caller must
 * pass each returned session into the next call. A call or WhatsApp opening is built as a
 * PendingSensitiveAction and goes through ConversationExecutionGate.arm, allowOnRelease and
 * markExecuted before ExecutePendingAction is emitted. While the finger is down, a known contact
 * and channel only arm the action, and the release executes it; a dictated number instead waits
 * for onDictatedConfirm.
 */
package fr.dorvoza.app.core.conversation

import fr.dorvoza.app.core.ai.ConversationalIntentKind
import fr.dorvoza.app.core.ai.ConversationalResult
import fr.dorvoza.app.core.language.SpokenPhoneNumberParser
import fr.dorvoza.app.core.touch.TouchSessionState
import fr.dorvoza.app.domain.model.CallChannel
import java.util.UUID

/**
 * Machine à états de session "maintenir pour parler".
 * Toute décision sensible repasse par le relâchement du doigt et [ConversationExecutionGate].
 */
class HoldToTalkConversationController {

    /**
     * Pairs the next session with the effects for that step, in the order each method adds them.
     * For example, StopListening comes before Speak on a release, so the caller should run them in
     * list order.
     */
    data class Transition(
        val session: HoldToTalkConversationSession,
        val effects: List<ConversationEffect>
    )

    /**
     * Without a session argument, a fresh HoldToTalkConversationSession is used, which gives a
     * first hold its starting state.
     */
    fun onHoldStarted(
        nowMs: Long,
        session: HoldToTalkConversationSession = HoldToTalkConversationSession()
    ): Transition {
        /**
         * A hold counts as a clarification when a dictated number is present, a dictated
         * confirmation is pending or the last turn asked a question. In that case contact, channel
         * and pending fields survive the new hold. For example, after onDictatedChannelChoice sets
         * dictatedAwaitingConfirm and AwaitingClarification, the next hold keeps pendingAction so
         * a spoken yes can still be confirmed.
         */
        val clarifying =
            !session.dictatedPhoneNumber.isNullOrBlank() ||
                session.dictatedAwaitingConfirm ||
                session.phase == ConversationSessionPhase.AwaitingClarification
        /**
         * A new UUID is drawn only for an Idle, non-clarifying session. A session left in
         * Completed or Cancelled keeps its old id even though all its other state is reset below.
         */
        val id =
            if (session.phase == ConversationSessionPhase.Idle && !clarifying) {
                UUID.randomUUID().toString()
            } else {
                session.sessionId
            }

        /**
         * Transcripts and errorState are cleared on every hold, clarifying or not. microReady is
         * always reset to false here, so a release before it becomes true can be routed to
         * onReleaseBeforeMicroReady.
         */
        val updated =
            session.copy(
                sessionId = id,
                startTimestampMs = nowMs,
                touchState = TouchSessionState.Holding,
                audioState = ConversationAudioState.Listening,
                phase = ConversationSessionPhase.StartingListening,
                partialTranscript = "",
                accumulatedTranscript = "",
                finalTranscript = "",
                currentContactName = session.currentContactName.takeIf { clarifying },
                currentContactNumber = session.currentContactNumber.takeIf { clarifying },
                currentChannel = session.currentChannel.takeIf { clarifying },
                pendingQuestion = session.pendingQuestion.takeIf { clarifying },
                pendingConfirmation = session.pendingConfirmation.takeIf { clarifying },
                pendingAction = session.pendingAction.takeIf { clarifying },
                executionArmed =
                    if (clarifying) session.executionArmed else ExecutionArmed.False,
                errorState = null,
                fingerStillDown = true,
                microReady = false,
                dictatedPhoneNumber = session.dictatedPhoneNumber.takeIf { clarifying },
                dictatedLastFour = session.dictatedLastFour.takeIf { clarifying },
                dictatedAwaitingConfirm =
                    if (clarifying) session.dictatedAwaitingConfirm else false
            )

        /**
         * The only effect is StartListening; no haptic or speech is emitted when the hold begins.
         */
        return Transition(
            session = updated,
            effects = listOf(ConversationEffect.StartListening)
        )
    }

    /**
     * Partials that arrive after release return the same session with no effects, so late
     * recognizer output cannot overwrite the phase set by the release.
     */
    fun onPartialTranscript(text: String, session: HoldToTalkConversationSession): Transition {
        if (!session.fingerStillDown) return Transition(session, emptyList())
        // partialTranscript keeps the raw latest text, while accumulatedTranscript grows through
        // mergeTranscript, which folds repeated or extended partials into one line.
        val merged =
            mergeTranscript(session.accumulatedTranscript, text)
        val updated =
            session.copy(
                partialTranscript = text,
                accumulatedTranscript = merged,
                phase = ConversationSessionPhase.PartialUnderstanding
            )
        return Transition(updated, emptyList())
    }

    fun onSpeechWhileHolding(
        text: String,
        aiResult: ConversationalResult,
        resolvedContact: ResolvedContact?,
        session: HoldToTalkConversationSession
    ): Transition {
        // Interpreted speech that arrives once the finger is up is handled wholly by the
        // after-release rules, which can execute at once instead of waiting for a release.
        if (!session.fingerStillDown) {
            return onSpeechAfterRelease(text, aiResult, resolvedContact, session)
        }

        // cancelRequested is checked before the intent, so a cancel flag overrides any call or
        // channel intent. The session stays in Listening with the finger down, so the user can
        // keep talking in the same hold.
        if (aiResult.cancelRequested) {
            val cancelled = ConversationExecutionGate.cancel(session)
            val announcement = "Action annulée."
            return Transition(
                cancelled.copy(
                    phase = ConversationSessionPhase.Listening,
                    lastCompanionResponse = announcement,
                    fingerStillDown = true
                ),
                listOf(
                    ConversationEffect.Haptic(ConversationHaptic.ERROR),
                    ConversationEffect.Speak(announcement, interrupt = true),
                    ConversationEffect.ContinueListening
                )
            )
        }

        // Only the channel, call, redial and cancel intents change the pending action; every other
        // intent falls through to a spoken clarification.
        when (aiResult.intent) {
            ConversationalIntentKind.CHOOSE_CHANNEL_WHATSAPP ->
                return armChannelWhileHolding(CallChannel.WHATSAPP, session)
            ConversationalIntentKind.CHOOSE_CHANNEL_PHONE ->
                return armChannelWhileHolding(CallChannel.PHONE, session)
            ConversationalIntentKind.CALL_CONTACT,
            ConversationalIntentKind.REDIAL ->
                return handleCallIntentWhileHolding(aiResult, resolvedContact, session)
            // Unlike the cancelRequested branch, this path plays no haptic, leaves
            // lastCompanionResponse alone and forces executionArmed to False after the gate's
            // cancel. A later release therefore takes neither the Cancelled nor the armed branch
            // of onFingerReleased and ends in FinalizeAndInterpret.
            ConversationalIntentKind.CANCEL -> {
                val cancelled = ConversationExecutionGate.cancel(session).copy(fingerStillDown = true)
                return Transition(
                    cancelled.copy(
                        phase = ConversationSessionPhase.Listening,
                        executionArmed = ExecutionArmed.False
                    ),
                    listOf(
                        ConversationEffect.Speak("Action annulée.", interrupt = true),
                        ConversationEffect.ContinueListening
                    )
                )
            }
            else -> {
                // A blank AI response falls back to the fixed retry phrase. The phrase is stored
                // both as pendingQuestion and as the last response, and any already armed
                // pendingAction is left as it was.
                val message =
                    aiResult.responseText.takeIf { it.isNotBlank() }
                        ?: "Je n'ai pas compris. Recommencez après la vibration."
                return Transition(
                    session.copy(
                        phase = ConversationSessionPhase.WaitingForUserContinuation,
                        pendingQuestion = message,
                        lastCompanionResponse = message
                    ),
                    listOf(
                        ConversationEffect.Haptic(ConversationHaptic.CLARIFICATION),
                        ConversationEffect.Speak(message, interrupt = true),
                        ConversationEffect.ContinueListening
                    )
                )
            }
        }
    }

    /**
     * The release is the point where an armed action runs; otherwise it hands the final speech to
     * the caller for interpretation.
     */
    fun onFingerReleased(session: HoldToTalkConversationSession): Transition {
        var s =
            session.copy(
                touchState = TouchSessionState.Released,
                audioState = ConversationAudioState.Processing,
                phase = ConversationSessionPhase.FingerReleased,
                fingerStillDown = false
            )

        val effects = mutableListOf<ConversationEffect>()
        // StopListening is always the first effect of a release, whichever branch follows.
        effects.add(ConversationEffect.StopListening)

        // A session cancelled during the hold only announces the cancellation and ends in the
        // Cancelled phase; no interpretation is requested.
        if (s.executionArmed == ExecutionArmed.Cancelled) {
            effects.add(ConversationEffect.Speak("Action annulée.", interrupt = true))
            return Transition(
                s.copy(phase = ConversationSessionPhase.Cancelled),
                effects
            )
        }

        // Execution needs both an armed state and a pending action. The gate's allowOnRelease runs
        // before the action is read and markExecuted runs after ExecutePendingAction is queued, so
        // the same session cannot run it again. A dictated number waits for a spoken yes instead.
        if (s.executionArmed == ExecutionArmed.True && s.pendingAction != null && !s.dictatedAwaitingConfirm) {
            s = ConversationExecutionGate.allowOnRelease(s)
            // The action is read from the session returned by allowOnRelease, not from the copy
            // made before the gate call.
            val action = s.pendingAction!!
            effects.add(
                ConversationEffect.Speak(
                    buildExecuteAnnouncement(s),
                    interrupt = true
                )
            )
            effects.add(ConversationEffect.ExecutePendingAction(action))
            s = ConversationExecutionGate.markExecuted(s)
            return Transition(s, effects)
        }

        // This branch is reached when nothing is armed, no action is pending or a dictated number
        // awaits its spoken yes. For example, an armed dictated call with dictatedAwaitingConfirm
        // true lands here, so releasing never places that call.
        s =
            s.copy(
                phase = ConversationSessionPhase.FinalizingSpeech
            )
        effects.add(ConversationEffect.FinalizeAndInterpret)
        return Transition(s, effects)
    }

    /**
     * Unlike the holding path, a recognised contact with a known channel is armed, allowed and
     * marked executed in one call, with no further release needed.
     */
    fun onSpeechAfterRelease(
        text: String,
        aiResult: ConversationalResult,
        resolvedContact: ResolvedContact?,
        session: HoldToTalkConversationSession
    ): Transition {
        // finalTranscript is recorded before any branch, so even a cancelled or failed turn keeps
        // what was heard.
        var s =
            session.copy(
                finalTranscript = text,
                phase = ConversationSessionPhase.Interpreting,
                fingerStillDown = false
            )

        // Either a spoken cancel flag or a session already cancelled while holding ends the turn
        // here with only an announcement.
        if (aiResult.cancelRequested || s.executionArmed == ExecutionArmed.Cancelled) {
            s = ConversationExecutionGate.cancel(s)
            return Transition(s, listOf(ConversationEffect.Speak("Action annulée.", true)))
        }

        when (aiResult.intent) {
            ConversationalIntentKind.CALL_CONTACT, ConversationalIntentKind.REDIAL -> {
                val resolved = resolvedContact
                // An unresolved contact ends the turn in Completed. A missing reference is passed
                // to contactNotFound as an empty string.
                if (resolved == null) {
                    val ref = aiResult.contactReference.orEmpty()
                    val msg = VoiceFirstPhrases.contactNotFound(ref)
                    return Transition(
                        s.copy(
                            phase = ConversationSessionPhase.Completed,
                            lastCompanionResponse = msg
                        ),
                        listOf(ConversationEffect.Speak(msg, interrupt = true))
                    )
                }
                // The channel is asked for only when neither the AI result nor the session has
                // one. The contact is stored and the phase is set to AwaitingClarification, which
                // makes the next onHoldStarted a clarifying hold that keeps them.
                if (aiResult.requestedChannel == null && s.currentChannel == null) {
                    val msg = VoiceFirstPhrases.askChannelNamed(resolved.displayName)
                    return Transition(
                        s.copy(
                            phase = ConversationSessionPhase.AwaitingClarification,
                            currentContactName = resolved.displayName,
                            currentContactNumber = resolved.phoneNumber,
                            pendingQuestion = msg,
                            lastCompanionResponse = msg
                        ),
                        listOf(
                            ConversationEffect.Speak(
                                VoiceFirstPhrases.foundContact(resolved.displayName),
                                interrupt = true
                            ),
                            ConversationEffect.Speak(msg, false)
                        )
                    )
                }
                // The requested channel takes precedence over the stored one. For example, a
                // stored PHONE with a spoken WhatsApp request gives WHATSAPP.
                val channel =
                    aiResult.requestedChannel ?: s.currentChannel ?: CallChannel.PHONE

                s = s.copy(
                    currentContactName = resolved.displayName,
                    currentContactNumber = resolved.phoneNumber,
                    currentChannel = channel
                )
                // WHATSAPP maps to OPEN_WHATSAPP and every other channel maps to PLACE_PHONE_CALL.
                // The same mapping is repeated in the channel-choice branch,
                // onDictatedChannelChoice and armChannelWhileHolding.
                val action =
                    PendingSensitiveAction(
                        kind =
                            if (channel == CallChannel.WHATSAPP) {
                                PendingSensitiveAction.Kind.OPEN_WHATSAPP
                            } else {
                                PendingSensitiveAction.Kind.PLACE_PHONE_CALL
                            },
                        contactDisplayName = resolved.displayName,
                        phoneNumber = resolved.phoneNumber,
                        channel = channel
                    )
                // arm, allowOnRelease and markExecuted run back to back, so the speak effect and
                // ExecutePendingAction leave in the same Transition.
                s = ConversationExecutionGate.arm(s.copy(pendingAction = action, fingerStillDown = false))
                val exec = ConversationExecutionGate.allowOnRelease(s)
                val act = exec.pendingAction!!
                val announcement = buildExecuteAnnouncement(exec)
                return Transition(
                    ConversationExecutionGate.markExecuted(exec),
                    listOf(
                        ConversationEffect.Speak(announcement, interrupt = true),
                        ConversationEffect.ExecutePendingAction(act)
                    )
                )
            }
            // A bare channel answer after release relies on the contact name and number stored by
            // an earlier turn, such as the AwaitingClarification branch above.
            ConversationalIntentKind.CHOOSE_CHANNEL_PHONE, ConversationalIntentKind.CHOOSE_CHANNEL_WHATSAPP -> {
                val channel =
                    if (aiResult.intent == ConversationalIntentKind.CHOOSE_CHANNEL_WHATSAPP) {
                        CallChannel.WHATSAPP
                    } else {
                        CallChannel.PHONE
                    }
                val name = s.currentContactName
                val number = s.currentContactNumber
                // Without a stored name and number there is nothing to call, so the turn ends with
                // the generic retry phrase and no action is built.
                if (name.isNullOrBlank() || number.isNullOrBlank()) {
                    val msg = "Je n'ai pas compris. Recommencez après la vibration."
                    return Transition(
                        s.copy(phase = ConversationSessionPhase.Completed),
                        listOf(ConversationEffect.Speak(msg, interrupt = true))
                    )
                }
                s = s.copy(currentChannel = channel)
                val action =
                    PendingSensitiveAction(
                        kind =
                            if (channel == CallChannel.WHATSAPP) {
                                PendingSensitiveAction.Kind.OPEN_WHATSAPP
                            } else {
                                PendingSensitiveAction.Kind.PLACE_PHONE_CALL
                            },
                        contactDisplayName = name,
                        phoneNumber = number,
                        channel = channel
                    )
                // fingerStillDown is already false from the copy at the top of this method, so
                // only pendingAction needs to be set before arming.
                s = ConversationExecutionGate.arm(s.copy(pendingAction = action))
                val exec = ConversationExecutionGate.allowOnRelease(s)
                val act = exec.pendingAction!!
                return Transition(
                    ConversationExecutionGate.markExecuted(exec),
                    listOf(
                        ConversationEffect.Speak(buildExecuteAnnouncement(exec), interrupt = true),
                        ConversationEffect.ExecutePendingAction(act)
                    )
                )
            }
            else -> {
                // Any other intent ends the turn and speaks the AI response, or the retry phrase
                // when that response is blank.
                val message =
                    aiResult.responseText.takeIf { it.isNotBlank() }
                        ?: "Je n'ai pas compris. Recommencez après la vibration."
                return Transition(
                    s.copy(
                        phase = ConversationSessionPhase.Completed,
                        lastCompanionResponse = message
                    ),
                    listOf(ConversationEffect.Speak(message, interrupt = true))
                )
            }
        }
    }

    /**
     * The touch state is set to Cancelled before the gate's cancel runs, so the gate receives a
     * session whose finger is already up.
     */
    fun onCancel(session: HoldToTalkConversationSession): Transition {
        val cancelled =
            ConversationExecutionGate.cancel(
                session.copy(
                    touchState = TouchSessionState.Cancelled,
                    fingerStillDown = false
                )
            )
        val announcement =
            "L'écoute a été interrompue. Reposez votre doigt pour recommencer."
        return Transition(
            cancelled,
            listOf(
                ConversationEffect.StopListening,
                ConversationEffect.Haptic(ConversationHaptic.ERROR),
                ConversationEffect.Speak(announcement, interrupt = true)
            )
        )
    }

    /**
     * No gate call is made, so the armed state and any pendingAction are left as they were. Only
     * touch, phase and finger fields change.
     */
    fun onEmptyRelease(session: HoldToTalkConversationSession): Transition {
        val msg = "Je n'ai rien entendu. Recommencez après la vibration."
        return Transition(
            session.copy(
                touchState = TouchSessionState.Released,
                phase = ConversationSessionPhase.Completed,
                fingerStillDown = false
            ),
            listOf(
                ConversationEffect.StopListening,
                ConversationEffect.Haptic(ConversationHaptic.RELEASE),
                ConversationEffect.Speak(msg, interrupt = true)
            )
        )
    }

    /**
     * microReady is forced back to false so the next hold starts from the not-ready state.
     */
    fun onReleaseBeforeMicroReady(session: HoldToTalkConversationSession): Transition {
        val msg = "Le service vocal n'était pas encore prêt. Recommencez et attendez la vibration."
        return Transition(
            session.copy(
                touchState = TouchSessionState.Released,
                phase = ConversationSessionPhase.Completed,
                fingerStillDown = false,
                microReady = false
            ),
            listOf(
                ConversationEffect.StopListening,
                ConversationEffect.Haptic(ConversationHaptic.ERROR),
                ConversationEffect.Speak(msg, interrupt = true)
            )
        )
    }

    // --- Phase numéro dicté (4 derniers chiffres) ---

    fun onDictatedNumberAfterRelease(
        phoneNumber: String,
        lastFour: String,
        session: HoldToTalkConversationSession
    ): Transition {
        // Any previously armed action is dropped before the number is used. The display name is
        // built from lastFour, and PHONE is always proposed first.
        val s =
            session.copy(
                dictatedPhoneNumber = phoneNumber,
                dictatedLastFour = lastFour,
                currentContactName = "numéro …$lastFour",
                currentContactNumber = phoneNumber,
                executionArmed = ExecutionArmed.False,
                pendingAction = null,
                fingerStillDown = false
            )
        return onDictatedChannelChoice(CallChannel.PHONE, s)
    }

    /**
     * Builds a confirmation question and arms the action, but marks it as awaiting a spoken yes so
     * that onFingerReleased will not execute it.
     */
    fun onDictatedChannelChoice(
        channel: CallChannel,
        session: HoldToTalkConversationSession
    ): Transition {
        // The number falls back to the current contact number. The last four digits come from
        // dictatedLastFour or else from the digits of the number; for example, "06 12 34 56 78"
        // gives digits "0612345678" and then "5678".
        val number = session.dictatedPhoneNumber ?: session.currentContactNumber
        val last4 =
            session.dictatedLastFour
                ?: number?.filter { it.isDigit() }?.takeLast(4)
                ?: ""
        // Fewer than four digits stops the flow. Because dictatedLastFour takes precedence, a
        // stored "567" is rejected even when the full number is long.
        if (number.isNullOrBlank() || last4.length < 4) {
            val msg = "Je n'ai pas compris. Recommencez après la vibration."
            return Transition(
                session.copy(phase = ConversationSessionPhase.Completed),
                listOf(ConversationEffect.Speak(msg, interrupt = true))
            )
        }
        // The word form is used only in the phone question; the WhatsApp question uses
        // lastFourSpoken instead.
        val lastSpoken = SpokenPhoneNumberParser.lastFourAsWords(last4)
        val question =
            if (channel == CallChannel.WHATSAPP) {
                VoiceFirstPhrases.confirmCallNumberEnding(
                    SpokenPhoneNumberParser.lastFourSpoken(last4),
                    "WhatsApp"
                )
            } else {
                VoiceFirstPhrases.confirmCallNumberEndingWords(lastSpoken)
            }
        val action =
            PendingSensitiveAction(
                kind =
                    if (channel == CallChannel.WHATSAPP) {
                        PendingSensitiveAction.Kind.OPEN_WHATSAPP
                    } else {
                        PendingSensitiveAction.Kind.PLACE_PHONE_CALL
                    },
                contactDisplayName = "numéro …$last4",
                phoneNumber = number,
                channel = channel
            )
        // phase AwaitingClarification and dictatedAwaitingConfirm both make the next onHoldStarted
        // clarifying, so this armed action survives until the confirming speech.
        val armed =
            ConversationExecutionGate.arm(
                session.copy(
                    currentContactNumber = number,
                    currentChannel = channel,
                    pendingAction = action,
                    dictatedAwaitingConfirm = true,
                    phase = ConversationSessionPhase.AwaitingClarification,
                    pendingConfirmation = question,
                    lastCompanionResponse = question,
                    fingerStillDown = false
                )
            )
        // La confirmation se fait par une nouvelle parole, pas au relâchement du doigt.
        return Transition(
            armed,
            listOf(ConversationEffect.Speak(question, interrupt = true))
        )
    }

    /**
     * Confirms a dictated number only when an action is pending and a dictated confirmation was
     * requested. Otherwise the turn ends in Completed with the retry phrase.
     */
    fun onDictatedConfirm(session: HoldToTalkConversationSession): Transition {
        val action = session.pendingAction ?: return Transition(
            session.copy(
                phase = ConversationSessionPhase.Completed
            ),
            listOf(
                ConversationEffect.Speak(
                    "Je n'ai pas compris. Recommencez après la vibration.",
                    interrupt = true
                )
            )
        )
        if (!session.dictatedAwaitingConfirm) {
            return Transition(
                session.copy(
                    phase = ConversationSessionPhase.Completed
                ),
                listOf(
                    ConversationEffect.Speak(
                        "Je n'ai pas compris. Recommencez après la vibration.",
                        interrupt = true
                    )
                )
            )
        }
        // Unlike onDictatedChannelChoice, no length check is made here; the fallback takes up to
        // four trailing digits of the action's number.
        val last4 =
            session.dictatedLastFour
                ?: action.phoneNumber.filter { it.isDigit() }.takeLast(4)
        val lastSpoken = SpokenPhoneNumberParser.lastFourSpoken(last4)
        // WhatsApp announces the number ending through openingWhatsApp, while a phone call always
        // uses the fixed phrase.
        val executing =
            if (action.kind == PendingSensitiveAction.Kind.OPEN_WHATSAPP) {
                VoiceFirstPhrases.openingWhatsApp("le numéro se terminant par $lastSpoken")
            } else {
                "J'appelle maintenant."
            }
        // executionArmed is forced to True before allowOnRelease, whatever its previous value. The
        // action executed is the one read on entry, not re-read from the gated session as
        // onFingerReleased does.
        val exec = ConversationExecutionGate.allowOnRelease(
            session.copy(executionArmed = ExecutionArmed.True, fingerStillDown = false)
        )
        return Transition(
            ConversationExecutionGate.markExecuted(exec),
            listOf(
                ConversationEffect.Speak(executing, interrupt = true),
                ConversationEffect.ExecutePendingAction(action)
            )
        )
    }

    /**
     * Handles a call or redial intent during the hold: it asks again, asks for the channel, or
     * arms the action for release.
     */
    private fun handleCallIntentWhileHolding(
        aiResult: ConversationalResult,
        resolvedContact: ResolvedContact?,
        session: HoldToTalkConversationSession
    ): Transition {
        val resolved = resolvedContact
        // An unresolved contact keeps the hold going. The controller speaks a searching phrase,
        // then either contactNotFound or the retry phrase when no reference was heard.
        if (resolved == null) {
            val ref = aiResult.contactReference.orEmpty()
            val msg =
                if (ref.isBlank()) {
                    "Je n'ai pas compris. Recommencez après la vibration."
                } else {
                    VoiceFirstPhrases.contactNotFound(ref)
                }
            return Transition(
                session.copy(
                    phase = ConversationSessionPhase.WaitingForUserContinuation,
                    lastCompanionResponse = msg
                ),
                listOf(
                    ConversationEffect.Speak("Je cherche le contact.", interrupt = true),
                    ConversationEffect.Speak(msg, false),
                    ConversationEffect.ContinueListening
                )
            )
        }

        // Without a channel, the contact and currentIntentLabel "call" are stored and listening
        // continues. A later channel intent in the same hold then reaches armChannelWhileHolding
        // with these stored fields.
        val channel = aiResult.requestedChannel
        if (channel == null) {
            val msg = VoiceFirstPhrases.askChannelNamed(resolved.displayName)
            return Transition(
                session.copy(
                    phase = ConversationSessionPhase.WaitingForUserContinuation,
                    currentIntentLabel = "call",
                    currentContactName = resolved.displayName,
                    currentContactNumber = resolved.phoneNumber,
                    pendingQuestion = msg,
                    lastCompanionResponse = msg
                ),
                listOf(
                    ConversationEffect.Haptic(ConversationHaptic.UNDERSTOOD),
                    ConversationEffect.Speak(
                        VoiceFirstPhrases.foundContact(resolved.displayName),
                        interrupt = true
                    ),
                    ConversationEffect.Speak(msg, false),
                    ConversationEffect.ContinueListening
                )
            )
        }

        // The resolved contact is written into the session first, because armChannelWhileHolding
        // reads the name and number from the session.
        val s = session.copy(
            currentContactName = resolved.displayName,
            currentContactNumber = resolved.phoneNumber
        )
        return armChannelWhileHolding(channel, s)
    }

    /**
     * Arms the action for release while the finger is still down; nothing executes until
     * onFingerReleased.
     */
    private fun armChannelWhileHolding(
        channel: CallChannel,
        session: HoldToTalkConversationSession
    ): Transition {
        val name = session.currentContactName
        val number = session.currentContactNumber
        // Missing name or number returns the session unchanged, so any earlier armed action stays
        // in place while listening continues.
        if (name.isNullOrBlank() || number.isNullOrBlank()) {
            return Transition(
                session,
                listOf(
                    ConversationEffect.Speak(
                        "Je n'ai pas compris. Recommencez après la vibration.",
                        interrupt = true
                    ),
                    ConversationEffect.ContinueListening
                )
            )
        }
        val action =
            PendingSensitiveAction(
                kind =
                    if (channel == CallChannel.WHATSAPP) {
                        PendingSensitiveAction.Kind.OPEN_WHATSAPP
                    } else {
                        PendingSensitiveAction.Kind.PLACE_PHONE_CALL
                    },
                contactDisplayName = name,
                phoneNumber = number,
                channel = channel
            )
        // The confirmation phrase tells the user to release to act, matching the armed branch that
        // onFingerReleased takes.
        val confirm =
            if (channel == CallChannel.WHATSAPP) {
                VoiceFirstPhrases.releaseToOpenWhatsApp(name)
            } else {
                VoiceFirstPhrases.releaseToCallPhone(name)
            }
        // The ReadyToExecute phase and the pendingAction set here are what a following release
        // looks for before executing.
        val armed =
            ConversationExecutionGate.arm(
                session.copy(
                    currentChannel = channel,
                    pendingAction = action,
                    pendingConfirmation = confirm,
                    phase = ConversationSessionPhase.ReadyToExecute,
                    lastCompanionResponse = confirm
                )
            )
        return Transition(
            armed,
            listOf(
                ConversationEffect.Haptic(ConversationHaptic.ARMED),
                ConversationEffect.Speak(confirm, interrupt = true),
                ConversationEffect.ContinueListening
            )
        )
    }

    /**
     * With no pending action the announcement falls back to "Action annulée."; otherwise the
     * phrase depends on the action kind and the contact name.
     */
    private fun buildExecuteAnnouncement(session: HoldToTalkConversationSession): String {
        val action = session.pendingAction ?: return "Action annulée."
        return when (action.kind) {
            PendingSensitiveAction.Kind.PLACE_PHONE_CALL ->
                VoiceFirstPhrases.calling(action.contactDisplayName)
            PendingSensitiveAction.Kind.OPEN_WHATSAPP ->
                VoiceFirstPhrases.openingWhatsApp(action.contactDisplayName)
        }
    }

    /**
     * Merges recognizer partials into one transcript. For example, "appelle" then "appelle maman"
     * gives "appelle maman"; "appelle maman" then "maman" keeps "appelle maman"; "appelle" then
     * "maman" gives "appelle maman".
     */
    private fun mergeTranscript(accumulated: String, incoming: String): String {
        val a = accumulated.trim()
        val b = incoming.trim()
        if (a.isEmpty()) return b
        if (b.isEmpty()) return a
        // The prefix test runs before the containment test so a growing partial replaces the old
        // text instead of being appended. Both tests are case-sensitive.
        if (b.startsWith(a)) return b
        if (a.contains(b)) return a
        return "$a $b".trim()
    }
}
