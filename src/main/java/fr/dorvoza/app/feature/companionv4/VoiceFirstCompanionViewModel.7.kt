package fr.dorvoza.app.feature.companionv4

import androidx.lifecycle.ViewModel
import fr.dorvoza.app.core.contacts.ContactResolver
import fr.dorvoza.app.core.conversation.ConversationSessionPhase
import fr.dorvoza.app.core.conversation.ExecutionArmed
import fr.dorvoza.app.core.conversation.HoldToTalkConversationSession
import fr.dorvoza.app.core.conversation.PendingSensitiveAction
import fr.dorvoza.app.core.conversation.ResolvedContact
import fr.dorvoza.app.core.language.RelationMatchResult
import fr.dorvoza.app.core.language.RelationResolver
import fr.dorvoza.app.core.memory.ConversationMemory
import fr.dorvoza.app.core.profile.CompanionProfileRepository
import fr.dorvoza.app.core.profile.RelationshipRepository
import fr.dorvoza.app.core.speech.HoldAudioTrace
import fr.dorvoza.app.core.speech.HoldToTalkSpeechController
import fr.dorvoza.app.core.speech.VoiceAvailabilityState
import fr.dorvoza.app.core.telecom.OutgoingCallLauncher
import fr.dorvoza.app.core.vibration.VibrationController
import fr.dorvoza.app.core.whatsapp.WhatsAppContactLauncher
import fr.dorvoza.app.core.whatsapp.WhatsAppLaunchResult
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import fr.dorvoza.app.domain.usecase.ContactMatchResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class VoiceFirstCompanionViewModel(
    private val holdSpeechController: HoldToTalkSpeechController,
    private val favoriteContactsRepository: FavoriteContactsRepository,
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
    private val companionProfileRepository: CompanionProfileRepository,
    private val relationshipRepository: RelationshipRepository,
    private val outgoingCallLauncher: OutgoingCallLauncher,
    private val whatsAppContactLauncher: WhatsAppContactLauncher,
    private val contactResolver: ContactResolver,
    private val vibrationController: VibrationController
) : ViewModel() {

    private val _uiState = MutableStateFlow<VoiceFirstUiState>(
        VoiceFirstUiState(
        statusMessage = "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé.",
        isListening = false,
        isSpeaking = false,
        phaseLabel = "Idle",
        statusLabel = "Prêt",
        voiceAvailability = VoiceAvailabilityState.Ready
    )
    )

    private var session: HoldToTalkConversationSession = HoldToTalkConversationSession()
    private var conversationMemory: ConversationMemory = ConversationMemory()

    private var prepareListenJob: Job? = null

    /**
     * Both branches end in returnToIdle, so the session is reset after every action, whether it
     * succeeded or failed.
     */
    private suspend fun executeAction(action: PendingSensitiveAction) {
        val settings = caregiverSettingsRepository.getSettings()
        when (action.kind) {
            PendingSensitiveAction.Kind.PLACE_PHONE_CALL -> {
                // The call-placed vibration comes before placeCall, so it is felt even when
                // placeCall returns false.
                vibrationController.vibrate(VibrationController.Pattern.CALL_PLACED)
                val placed = outgoingCallLauncher.placeCall(
                    phoneNumber = action.phoneNumber,
                    autoEnableSpeakerphone = settings.autoSpeakerEnabled
                )
                HoldAudioTrace.log(session.sessionId, "PLACE_CALL", "ok=$placed")
                // Either way something is spoken; a false result is still announced as a call in
                // progress rather than as a failure.
                speakAloud(if (placed) "J'appelle maintenant." else "L'appel est en cours.")
                // The contact is remembered whatever placeCall returned, unlike WhatsApp, where
                // only an opened chat is remembered.
                rememberContact(action)
                returnToIdle(phaseLabel = "Idle", announce = false)
            }
            PendingSensitiveAction.Kind.OPEN_WHATSAPP -> {
                // Only ChatOpened records the contact; every failure result is just spoken aloud
                // before the reset.
                when (whatsAppContactLauncher.openChat(action.phoneNumber)) {
                    WhatsAppLaunchResult.ChatOpened -> {
                        rememberContact(action)
                        speakAloud("WhatsApp est ouvert. Le bouton d'appel doit maintenant être activé.")
                    }
                    WhatsAppLaunchResult.NotInstalled -> speakAloud("WhatsApp n'est pas installé.")
                    WhatsAppLaunchResult.InvalidNumber -> speakAloud("Le numéro WhatsApp est invalide.")
                    WhatsAppLaunchResult.Failed -> speakAloud("Impossible d'ouvrir WhatsApp.")
                }
                returnToIdle(phaseLabel = "Idle", announce = false)
            }
        }
    }

    private fun returnToIdle(phaseLabel: String, announce: Boolean = true) {
        // A pending listen preparation is cancelled first, so it cannot start listening after the
        // session has been reset.
        prepareListenJob?.cancel()
        holdSpeechController.restoreRecognitionBeeps()
        // A dictated action still waiting for confirmation survives the reset.
        val keepClarification =
            session.dictatedAwaitingConfirm &&
                session.pendingAction != null &&
                session.executionArmed != ExecutionArmed.AlreadyExecuted
        // A fresh session drops the pending action; only a dictated action still awaiting
        // confirmation, not yet executed, is kept, in AwaitingClarification with holding and
        // listening cleared.
        session = if (keepClarification) {
            session.copy(
                phase = ConversationSessionPhase.AwaitingClarification,
                isHolding = false,
                isListening = false
            )
        } else {
            HoldToTalkConversationSession()
        }
        _uiState.value = _uiState.value.copy(
            statusMessage = if (announce) {
                "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé."
            } else {
                // With announce set to false the previous status message stays, so text set just
                // before the reset remains on screen.
                _uiState.value.statusMessage
            },
            isListening = false,
            isSpeaking = false,
            phaseLabel = phaseLabel,
            statusLabel = "Prêt",
            voiceAvailability = VoiceAvailabilityState.Ready
        )
    }

    private suspend fun rememberContact(action: PendingSensitiveAction) {
        // One timestamp is shared by the in-memory history and the stored profile so the two stay
        // consistent.
        val now = System.currentTimeMillis()
        conversationMemory = conversationMemory.withContact(
            phoneNumber = action.phoneNumber,
            displayName = action.contactDisplayName,
            channel = action.channel,
            timeMillis = now
        )
        companionProfileRepository.updateProfile { profile ->
            profile.copy(
                lastContactTime = now,
                lastContactName = action.contactDisplayName,
                lastChannel = action.channel,
                lastInteractionType = "call"
            )
        }
    }

    private suspend fun resolveContactRef(ref: String?): ResolvedContact? {
        // A null or blank reference resolves to nothing without reading favorites or
        // relationships.
        if (ref.isNullOrBlank()) return null
        val favorites = favoriteContactsRepository.getFavorites()
        val relationships = relationshipRepository.getRelationships()
        when (val relationResult = RelationResolver.resolve(ref, relationships, favorites)) {
            is RelationMatchResult.SingleMatch -> {
                // The relation label prefers the user's custom label, falls back to the relation
                // type's default label, and is null when the match has no relationship.
                return ResolvedContact(
                    displayName = relationResult.contact.displayName,
                    phoneNumber = relationResult.contact.phoneNumber,
                    relationLabel = relationResult.relationship?.customLabel
                        ?: relationResult.relationship?.relationType?.defaultLabel
                )
            }
            is RelationMatchResult.Ambiguous -> return null
            // Only a relation-level NoMatch falls through to the caregiver and name lookups; an
            // ambiguous relation returns null at once, so a broader search never silently picks
            // one of several candidates.
            RelationMatchResult.NoMatch -> Unit
        }
        val help = contactResolver.helpContact()
        if (help != null) {
            val lower = ref.lowercase()
            // The plain substring "aide" also matches "aidant", and any reference containing
            // either word goes to the help contact, before the general name lookup runs.
            if (lower.contains("aidant") || lower.contains("aide")) {
                return ResolvedContact(
                    displayName = help.displayName,
                    phoneNumber = help.phoneNumber,
                    relationLabel = "aidant"
                )
            }
        }
        // Contact-resolver ambiguity is treated like no match and returns null.
        return when (val match = contactResolver.resolve(ref)) {
            is ContactMatchResult.SingleMatch -> ResolvedContact(
                displayName = match.contact.displayName,
                phoneNumber = match.contact.phoneNumber
            )
            is ContactMatchResult.Ambiguous,
            ContactMatchResult.NoMatch -> null
        }
    }

}
