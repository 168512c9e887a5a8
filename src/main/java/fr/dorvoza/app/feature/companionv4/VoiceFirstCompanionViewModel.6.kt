package fr.dorvoza.app.feature.companionv4

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.ai.ConversationalIntentKind
import fr.dorvoza.app.core.ai.ConversationalResult
import fr.dorvoza.app.core.contacts.ContactResolver
import fr.dorvoza.app.core.conversation.ConversationExecutionGate
import fr.dorvoza.app.core.conversation.ConversationSessionPhase
import fr.dorvoza.app.core.conversation.HoldToTalkConversationController
import fr.dorvoza.app.core.conversation.HoldToTalkConversationSession
import fr.dorvoza.app.core.conversation.PendingSensitiveAction
import fr.dorvoza.app.core.conversation.ResolvedContact
import fr.dorvoza.app.core.conversation.VoiceFirstPhrases
import fr.dorvoza.app.core.speech.HoldAudioTrace
import fr.dorvoza.app.core.speech.HoldToTalkSpeechController
import fr.dorvoza.app.core.speech.VoiceAvailabilityState
import fr.dorvoza.app.core.telecom.OutgoingCallLauncher
import fr.dorvoza.app.core.tts.CompanionResponseSpeaker
import fr.dorvoza.app.core.vibration.VibrationController
import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.Calendar

class VoiceFirstCompanionViewModel(
    private val conversationController: HoldToTalkConversationController,
    private val holdSpeechController: HoldToTalkSpeechController,
    private val outgoingCallLauncher: OutgoingCallLauncher,
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
    private val contactResolver: ContactResolver,
    private val vibrationController: VibrationController,
    private val companionResponseSpeaker: CompanionResponseSpeaker
) : ViewModel() {
    private var consecutiveVoiceFailures: Int = 0

    private val _uiState = MutableStateFlow(VoiceFirstUiState())

    private var session: HoldToTalkConversationSession = HoldToTalkConversationSession()

    private fun buildSpokenTime(): String {
        val now = Calendar.getInstance()
        val h = now.get(Calendar.HOUR_OF_DAY)
        val m = now.get(Calendar.MINUTE)

        val hPart = when (h) {
            0    -> "minuit"
            1    -> "1 heure"
            else -> "$h heures"
        }
        val mPart = when (m) {
            0    -> ""
            1    -> " 1"
            else -> " $m"
        }
        // Minutes are omitted on the hour, e.g. 14:00 gives "Il est 14 heures." and 0:05 gives "Il
        // est minuit 5."
        return if (m == 0) "Il est $hPart." else "Il est $hPart$mPart."
    }

    private fun publishReady() {
        _uiState.value = _uiState.value.copy(
            isListening = false,
            isProcessing = false,
            phaseLabel = "PRÊT",
            onboardingHint = "Prêt",
            availability = VoiceAvailabilityState.Ready,
        )
    }

    // Masks a phone number, keeping only its last four digits.
    private fun maskPhone(phone: String): String {
        val d = phone.filter { it.isDigit() }
        // Non-digits are dropped first, so "+33 6 12 34 56 78" becomes "***5678"; fewer than four
        // digits reveal nothing.
        return if (d.length >= 4) "***${d.takeLast(4)}" else "***"
    }

    private suspend fun executePhoneCall(action: PendingSensitiveAction): Boolean {
        val settings = caregiverSettingsRepository.getSettings()
        // Vibration fires before the launch attempt, so it happens even if placing the call fails.
        vibrationController.vibrate(VibrationController.Pattern.CALL_PLACED)
        val placed = outgoingCallLauncher.placeCall(
            phoneNumber = action.phoneNumber,
            autoSpeakerEnabled = settings.autoSpeakerEnabled,
        )
        // Only a successfully placed call is remembered.
        if (placed) {
            rememberContact(action)
        }
        return placed
    }

    /**
     * Publishes spoken assistant text to the UI.
     */
    private fun publishSpokenResponse(text: String) {
        if (text.isBlank()) return
        _uiState.value = _uiState.value.copy(
            companionReply = text,
            displayedTranscript = text,
            isListening = false,
            isProcessing = false,
            onboardingHint = text,
            phaseLabel = session.phase.name,
            availability = VoiceAvailabilityState.Ready,
        )
    }

    private fun speakAloud(text: String) {
        if (text.isBlank()) return
        // Fire-and-forget: the caller is not suspended until speech finishes.
        viewModelScope.launch { speakResponse(text) }
    }

    private suspend fun speakResponse(text: String) {
        if (text.isBlank()) return
        HoldAudioTrace.log(session.sessionId, "TTS_COMMAND", text.take(60))
        // The UI text is published from the speaker's callback, using the text it reports as
        // displayed.
        val outcome = companionResponseSpeaker.speakResponse(text) { displayed ->
            publishSpokenResponse(displayed)
        }
        HoldAudioTrace.log(
            session.sessionId,
            "TTS_DELIVERY",
            "started=${outcome.started} retried=${outcome.retried}",
        )
        // Recognition beeps are restored after every spoken reply, whatever the delivery outcome.
        holdSpeechController.restoreRecognitionBeeps()
    }

    /**
     * Loose on purpose: any transcript containing a confirm word counts, so "non d'accord" or
     * "okay" also confirm, because contains() subsumes the equality and prefix checks.
     */
    private fun isLooseConfirm(transcript: String): Boolean {
        val n = transcript.lowercase()
        return listOf("oui", "ok", "d'accord", "daccord", "confirme", "vas-y", "vas y").any { word ->
            n == word || n.startsWith("$word ") || n.contains(word)
        }
    }

    private fun maybeRepeatInstructionAfterFailures() {
        // After three consecutive failures the counter resets before the instructions play, so
        // they repeat at most once per three failures.
        if (consecutiveVoiceFailures >= 3) {
            consecutiveVoiceFailures = 0
            speak(
                "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé.",
                interruptPlayback = false,
            )
        }
    }

    private suspend fun handleHelpIntent(whileHolding: Boolean) {
        val help = contactResolver.helpContact()
        // With no help contact configured, only the non-holding path returns to idle; a user still
        // holding stays in the current phase.
        if (help == null) {
            speak("Aucun contact d'aide n'est configuré. Un aidant peut l'ajouter.")
            if (!whileHolding) returnToIdle(phaseLabel = "Idle", announce = false)
            return
        }
        val helpName = help.displayName.trim()
        // A blank name or the default "Mon aidant" label gets the generic phrase rather than
        // announcing a placeholder as if it were a name.
        val script = if (helpName.isBlank() || helpName.equals("Mon aidant", ignoreCase = true)) {
            "J'appelle votre aidant."
        } else {
            VoiceFirstPhrases.callingCaregiverNamed(helpName)
        }
        // While the finger is still down nothing is called yet: the call is armed as a pending
        // action on the session and placed only once the user releases, which acts as the
        // confirmation.
        if (whileHolding) {
            val pending = PendingSensitiveAction(
                kind = PendingSensitiveAction.Kind.PLACE_PHONE_CALL,
                contactDisplayName = helpName.ifBlank { "Mon aidant" },
                phoneNumber = help.phoneNumber,
                channel = CallChannel.PHONE,
            )
            // The armed session carries the number, channel and release hint together, so the
            // release path has everything it needs without resolving the help contact again.
            session = ConversationExecutionGate.arm(
                session.copy(
                    phase = ConversationSessionPhase.ReadyToExecute,
                    pendingSensitiveAction = pending,
                    resolvedRecipientDisplayName = pending.contactDisplayName,
                    resolvedPhoneNumber = help.phoneNumber,
                    requestedChannel = CallChannel.PHONE,
                    fallbackHint = "Relâchez votre doigt pour appeler ${pending.contactDisplayName}.",
                    lastCompanionResponse = script,
                ),
            )
            speak("$script Relâchez votre doigt pour confirmer.")
            return
        }
        val resolved = ResolvedContact(
            displayName = helpName.ifBlank { "Mon aidant" },
            phoneNumber = help.phoneNumber,
            matchedAlias = "aidant",
        )
        // On the non-holding path the help request is turned into a synthetic high-confidence
        // CALL_CONTACT result and fed through the normal post-release controller, so the usual
        // sensitive-action handling still applies.
        val aiResult = ConversationalResult(
            rawTranscript = "",
            intent = ConversationalIntentKind.CALL_CONTACT,
            recipientHint = resolved.displayName,
            confidence = 0.95f,
            callWhisper = true,
            sensitiveAction = true,
            messageDeliveryConfirmed = false,
        )
        val transition = conversationController.onSpeechAfterRelease(
            rawTranscript = helpName,
            aiResult = aiResult,
            resolvedContact = resolved,
            session = session,
        )
        session = transition.session
        applyEffects(transition.effects)
        // Falls back to the local script when the controller left no companion response, so the
        // reply area is never blank after a help request.
        _uiState.value = _uiState.value.copy(
            companionReply = session.lastCompanionResponse.ifBlank { script },
            isListening = false,
            isProcessing = false,
            phaseLabel = session.phase.name,
        )
    }

}
