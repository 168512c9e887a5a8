package fr.dorvoza.app.feature.companionv4

import androidx.lifecycle.ViewModel
import fr.dorvoza.app.core.ai.ConversationalIntentKind
import fr.dorvoza.app.core.ai.ConversationalResult
import fr.dorvoza.app.core.conversation.ConversationEffect
import fr.dorvoza.app.core.conversation.HoldToTalkConversationController
import fr.dorvoza.app.core.conversation.HoldToTalkConversationSession
import fr.dorvoza.app.core.conversation.PendingSensitiveAction
import fr.dorvoza.app.core.conversation.VoiceFirstPhrases
import fr.dorvoza.app.core.intent.CriticalIntent
import fr.dorvoza.app.core.intent.CriticalIntentRouter
import fr.dorvoza.app.core.intent.IntentProcessingGuard
import fr.dorvoza.app.core.speech.HoldAudioTrace
import fr.dorvoza.app.core.speech.VoiceAvailabilityState
import kotlinx.coroutines.flow.MutableStateFlow

class VoiceFirstCompanionViewModel(
    private val conversationController: HoldToTalkConversationController,
    private val criticalIntentRouter: CriticalIntentRouter,
    private val intentGuard: IntentProcessingGuard,
) : ViewModel() {

    private val _uiState = MutableStateFlow(VoiceFirstUiState())

    private var session = HoldToTalkConversationSession()

    private var pendingActionSnapshot: PendingSensitiveAction? = null

    /**
     * Handles a spoken request once the hold-to-talk button is released: routes the text,
     * speaks the answer and places any phone call that was confirmed.
     */
    private suspend fun handleSpeechAfterRelease(text: String) {
        val sessionId = session.sessionId
        HoldAudioTrace.log(sessionId, "INTERPRET_BEGIN", text.take(48))

        // A null ticket from begin means the guard will not process this text, so nothing is
        // routed, spoken or traced beyond this line.
        val ticket = intentGuard.begin(text) ?: run {
            HoldAudioTrace.log(sessionId, "INTERPRET_IGNORED_DUPLICATE")
            return
        }

        try {
            val critical = criticalIntentRouter.route(
                text = text,
                awaitingConfirmation = session.dictatedAwaitingConfirm,
                regexMatcherOnly = false,
            )
            HoldAudioTrace.log(
                sessionId,
                "CRITICAL_ROUTE",
                "intent=${critical.intent} rule=${critical.matchedRule} " +
                    "score=${critical.confidence} phone=${critical.maskedPhoneForLog().orEmpty()}",
            )
            // The ticket is completed with the routed intent before any speech, so the finally
            // block leaves the guard alone even if a later step throws.
            intentGuard.complete(ticket, critical.intent)

            when (critical.intent) {
                CriticalIntent.TIME -> {
                    val timeResponse = buildSpokenTime()
                    HoldAudioTrace.log(sessionId, "TIME_RESPONSE", timeResponse)
                    speakResponse(timeResponse)
                    // A time answer ends the exchange, so any pending state is dropped.
                    session = HoldToTalkConversationSession()
                }

                CriticalIntent.CALL_PHONE_NUMBER -> {
                    val phone = critical.phoneE164
                    val last4 = critical.phoneLastFour
                    // Both the E.164 number and its last four digits are required; if either is
                    // missing the session is left unchanged and the user is asked to repeat.
                    if (phone.isNullOrBlank() || last4.isNullOrBlank()) {
                        speakResponse(
                            "Je n'ai pas compris tout le numéro. Pouvez-vous le répéter ?",
                        )
                        publishReady()
                        return
                    }
                    val transition = conversationController.onDictatedNumberAfterRelease(
                        number = phone,
                        lastFour = last4,
                        s = session,
                    )
                    session = transition.session
                    // The router's own wording wins; the controller's last response is only a
                    // fallback when it is blank.
                    val reply = critical.responseText.ifBlank { session.lastCompanionResponse }
                    speakResponse(reply)
                    // The dictated number now waits for a spoken confirmation.
                    _uiState.value = _uiState.value.copy(
                        lastResponse = reply,
                        stage = "CONFIRMATION",
                        subtitle = reply,
                        voiceState = VoiceAvailabilityState.Ready,
                    )
                    intentGuard.markResponseDelivered(ticket)
                    return
                }

                CriticalIntent.CONFIRM -> {
                    // A confirmation counts only while a dictated number is awaiting it and an
                    // action is pending; otherwise nothing is executed.
                    if (!session.dictatedAwaitingConfirm || session.pendingAction == null) {
                        speakResponse(
                            "Je n'ai pas compris. Vous pouvez dire : appelle suivi d'un nom " +
                                "ou d'un numéro.",
                        )
                        publishReady()
                        return
                    }
                    val transition = conversationController.onDictatedConfirm(session)
                    session = transition.session
                    speakResponse("J'appelle maintenant.")
                    // Only ExecutePendingAction effects place a call, and each one is marked
                    // executed on the ticket after the attempt, whatever its result.
                    transition.effects.filterIsInstance<ConversationEffect.ExecutePendingAction>()
                        .forEach { effect ->
                            pendingActionSnapshot = effect.action
                            val ok = executePhoneCall(effect.action)
                            HoldAudioTrace.log(
                                session.sessionId,
                                "PLACE_CALL_RESULT",
                                "ok=$ok masked=${maskPhone(effect.action.phoneNumber)}",
                            )
                            intentGuard.markActionExecuted(ticket)
                        }
                    // After the call attempt the session starts fresh, so a second "yes" cannot
                    // trigger the same action again.
                    session = HoldToTalkConversationSession()
                }

                CriticalIntent.CANCEL -> {
                    session = HoldToTalkConversationSession()
                    speakResponse("Action annulée.")
                }

                CriticalIntent.CALL_CHANNEL_PHONE,
                CriticalIntent.CALL_CHANNEL_WHATSAPP,
                -> {
                    speakResponse(
                        "Je n'ai pas compris. Vous pouvez dire : appelle suivi d'un nom " +
                            "ou d'un numéro.",
                    )
                }

                CriticalIntent.CALL_CONTACT -> {
                    val ref = critical.contactReference
                    val resolved = resolveContactRef(ref)
                    if (resolved == null) {
                        speakResponse(
                            VoiceFirstPhrases.contactNotFound(ref.orEmpty().ifBlank { "ce contact" }),
                        )
                        publishReady()
                        intentGuard.markResponseDelivered(ticket)
                        return
                    }
                    // The router matched a contact without a conversational result, so one is
                    // built here; it is flagged sensitive and needing confirmation so the
                    // controller asks for a channel before calling.
                    val decision = ConversationalResult(
                        spoken = "",
                        intent = ConversationalIntentKind.CALL_CONTACT,
                        targetAlias = resolved.displayName,
                        confidence = 0.9f,
                        needsConfirmation = true,
                        isSensitive = true,
                    )
                    val transition = conversationController.onSpeechAfterRelease(
                        recognizedText = text,
                        ai = decision,
                        resolvedInitialContact = resolved,
                        s = session,
                    )
                    session = transition.session
                    // If the controller produced no wording, the user is asked which channel to
                    // use for the named contact.
                    speakResponse(
                        session.lastCompanionResponse
                            .ifBlank { VoiceFirstPhrases.askChannelNamed(resolved.displayName) },
                    )
                    intentGuard.markResponseDelivered(ticket)
                    return
                }

                CriticalIntent.UNKNOWN -> {
                    speakResponse(
                        critical.responseText
                            .ifBlank { "Je n'ai pas compris. Vous pouvez dire : appelle suivi d'un nom ou d'un numéro." },
                    )
                }
            }

            // Branches that fall through here end by showing the ready state and marking the reply
            // delivered; early-returning branches do this themselves.
            publishReady()
            intentGuard.markResponseDelivered(ticket)
        } finally {
            // When a branch returns or throws before the guard's ticket is marked completed, the
            // guard is reset so the next release is not blocked by a stale ticket; a completed
            // ticket is left in place.
            if (intentGuard.currentTicket()?.processingCompleted != true) {
                intentGuard.reset()
            }
        }
    }
}
