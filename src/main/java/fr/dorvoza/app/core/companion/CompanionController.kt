/*
 * Turns one recognised spoken request plus the current conversation state into a
 * CompanionTransition: the next state and an ordered list of effects for the caller to carry out.
 * handle picks a handler by state, and while idle it dispatches by intent type, sending plain
 * commands to VoiceInteractionEngine and mapping its states and effects back. Call requests go
 * through a busy check, contact resolution, channel choice and the safety policy, and then either
 * place the call or wait for a yes. The controller has no mutable fields, so the caller must feed
 * the returned state and the results of effects such as RememberContact or
 * IncrementSlowerSpeechRequestCount back in through the next Context.
 */
package fr.dorvoza.app.core.companion

import fr.dorvoza.app.core.context.CallState
import fr.dorvoza.app.core.context.CompanionContextManager
import fr.dorvoza.app.core.context.ContactContext
import fr.dorvoza.app.core.context.PhoneContext
import fr.dorvoza.app.core.context.TemporalContext
import fr.dorvoza.app.core.language.PronounResolutionResult
import fr.dorvoza.app.core.language.PronounResolver
import fr.dorvoza.app.core.memory.ConversationMemory
import fr.dorvoza.app.core.profile.ContactRelationship
import fr.dorvoza.app.domain.companion.ContextReferenceResolution
import fr.dorvoza.app.domain.companion.ResolveContextReferenceUseCase
import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.model.CallLogEntry
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.usecase.ConversationEffect
import fr.dorvoza.app.domain.usecase.ConversationState
import fr.dorvoza.app.domain.usecase.ConversationTransition
import fr.dorvoza.app.domain.usecase.PendingAction
import fr.dorvoza.app.domain.usecase.ResolveContactUseCase
import fr.dorvoza.app.domain.usecase.VoiceInteractionEngine
import fr.dorvoza.app.domain.voicecommands.TextNormalizer
import fr.dorvoza.app.domain.voicecommands.VoiceCommand

/**
 * Companion conversation reducer built on top of [VoiceInteractionEngine].
 * Handles call-by-reference / call-by-pronoun / "appelle comme
 * d'habitude" / "qui m'a appelé ?", owns the ambiguity clarification and the
 * speech-rate repeated-friction counter, and wraps every other phrase by
 * delegating to the legacy engine.
 */
class CompanionController(
    private val resolveContactUseCase: ResolveContactUseCase = ResolveContactUseCase(),
    private val resolveContextReferenceUseCase: ResolveContextReferenceUseCase =
        ResolveContextReferenceUseCase(resolveContactUseCase),
    private val legacyEngine: VoiceInteractionEngine = VoiceInteractionEngine(resolveContactUseCase),
    private val contextManager: CompanionContextManager = CompanionContextManager(),
    private val safetyPolicy: CompanionSafetyPolicy = CompanionSafetyPolicy(),
) {
    /**
     * Snapshot of everything one handle call may read; nothing here is changed by the controller,
     * so updates to memory, counters and the last caller show up only in the Context built for the
     * next call.
     */
    data class Context(
        val favorites: List<FavoriteContact>,
        val relationships: List<ContactRelationship>,
        val lastCall: CallLogEntry?,
        val helpContact: FavoriteContact?,
        val requireConfirmation: Boolean,
        val immediateHelpWithoutConfirmation: Boolean,
        val conversationMemory: ConversationMemory = ConversationMemory.empty(),
        val contactContext: ContactContext = ContactContext(),
        val phoneContext: PhoneContext = PhoneContext.none(),
        val nowEpochMillis: Long = 0L,
        val slowerSpeechRequestCount: Int = 0,
    )

    /**
     * Waiting states answer only their own question; every fresh request is handled through
     * handleIdle.
     */
    fun handle(intent: CompanionIntent, state: CompanionState, context: Context): CompanionTransition =
        when (state) {
            is CompanionState.AwaitingConfirmation -> handleAwaitingConfirmation(intent, state)
            is CompanionState.AwaitingChannel -> handleAwaitingChannel(intent, state, context)
            is CompanionState.AwaitingClarification -> handleAwaitingClarification(intent, state, context)
            is CompanionState.LearningProposal -> handleLearningProposal(intent, state)
            /**
             * Cancelled is treated like Idle, so a new request right after "Appel annulé." starts
             * from scratch instead of being refused.
             */
            CompanionState.Idle, CompanionState.Cancelled -> handleIdle(intent, context)
        }

    // -------------------------------------------------------------------------
    // Idle: companion intents + legacy delegation
    // -------------------------------------------------------------------------

    private fun handleIdle(intent: CompanionIntent, context: Context): CompanionTransition =
        when (val type = intent.type) {
            is CompanionIntentType.Legacy -> handleLegacyWithPhoneAwareness(type.command, context)
            is CompanionIntentType.CallByReference -> beginCallByReference(type.reference, type.channel, intent.confidence, context)
            is CompanionIntentType.CallByPronoun -> beginCallByPronoun(type.reference, type.channel, context)
            // Needs no parameters: the target comes from conversation memory or the last caller
            // held in the Context.
            CompanionIntentType.CallUsualWay -> beginCallUsualWay(context)
            CompanionIntentType.AnnounceLastCallerWithDelay -> announceLastCallerWithDelay(context)
            // Outside a habit proposal, a decline has nothing to refuse, so the reply is fixed and
            // the state stays Idle.
            CompanionIntentType.DeclineHabitProposal -> speak("Il n'y a rien à annuler.")
            // An "always ask" answer only makes sense during a LearningProposal, so while idle it
            // is treated like an unrecognised phrase.
            CompanionIntentType.AlwaysAskHabitProposal -> speak("Je n'ai pas compris. Pouvez-vous répéter ?")
            // Slowing down is the only rate change with a counter; FasterSpeech below just adjusts
            // the rate and never leads to a preference proposal.
            CompanionIntentType.SlowerSpeech -> handleSlowerSpeechRequest(context)
            CompanionIntentType.FasterSpeech -> speak("D'accord, je vais parler plus vite.", CompanionEffect.AdjustSpeechRate(false))
            CompanionIntentType.LouderSpeech -> speak("D'accord, je parle plus fort.", CompanionEffect.AdjustVolume(true))
            CompanionIntentType.QuieterSpeech -> speak("D'accord, je parle moins fort.", CompanionEffect.AdjustVolume(false))
            // Produces no spoken reply, since speaking would cancel the silence that was asked
            // for.
            CompanionIntentType.StopSpeaking -> CompanionTransition(CompanionState.Idle, listOf(CompanionEffect.StopSpeaking))
            CompanionIntentType.AnnounceCurrentContact -> announceCurrentContact(context)
            CompanionIntentType.AnnounceCurrentChannel -> announceCurrentChannel(context)
            // The three device-state announcements read only phoneContext, so they work whether or
            // not a call is in progress.
            CompanionIntentType.AnnounceSpeakerState -> speak(CompanionPhrases.speakerStateAnnouncement(context.phoneContext.speakerOn))
            CompanionIntentType.AnnounceMicrophoneState -> speak(CompanionPhrases.microphoneStateAnnouncement(context.phoneContext.microphoneMuted))
            CompanionIntentType.AnnounceAirplaneMode -> speak(CompanionPhrases.airplaneModeAnnouncement(context.phoneContext.airplaneModeOn))
            is CompanionIntentType.Unrecognized -> speak("Je n'ai pas compris. Pouvez-vous répéter ?")
        }

    /**
     * Speaker on/off and mute only act on a live call, so they are refused when callState is NONE;
     * every other legacy command goes straight to delegateLegacy.
     */
    private fun handleLegacyWithPhoneAwareness(command: VoiceCommand, context: Context): CompanionTransition {
        val callState = context.phoneContext.callState
        val needsOngoingCall = command is VoiceCommand.SpeakerOn ||
            command is VoiceCommand.SpeakerOff ||
            command is VoiceCommand.MuteMicrophone
        if (needsOngoingCall && callState == CallState.NONE) {
            return speak("Il n'y a pas d'appel en cours.")
        }
        return delegateLegacy(command, context)
    }

    /**
     * Builds a VoiceInteractionEngine.Context holding only the five fields it takes;
     * relationships, memory and phone state are not passed to the legacy engine.
     */
    private fun delegateLegacy(command: VoiceCommand, context: Context): CompanionTransition {
        val legacyContext = VoiceInteractionEngine.Context(
            favorites = context.favorites,
            lastCall = context.lastCall,
            helpContact = context.helpContact,
            requireConfirmation = context.requireConfirmation,
            immediateHelpWithoutConfirmation = context.immediateHelpWithoutConfirmation,
        )
        // The legacy engine always starts from ConversationState.Idle because the waiting states
        // are kept as CompanionState, so answers to pending questions never reach this path.
        val legacyTransition = legacyEngine.handle(command, ConversationState.Idle, legacyContext)
        return CompanionTransition(
            newState = mapLegacyState(legacyTransition.newState),
            effects = legacyTransition.effects.map { mapLegacyEffect(it) },
        )
    }

    /**
     * Converts the legacy engine's resulting state so that later answers are handled by this
     * controller's own waiting-state handlers.
     */
    private fun mapLegacyState(state: ConversationState): CompanionState =
        when (state) {
            // For disambiguation, only the candidates' display names are carried over, and
            // handleAwaitingClarification later uses them to narrow the favorites.
            ConversationState.Idle -> CompanionState.Idle
            is ConversationState.AwaitingConfirmation -> CompanionState.AwaitingConfirmation(mapPendingAction(state.action))
            is ConversationState.AwaitingDisambiguation -> CompanionState.AwaitingClarification(
                originalReference = "",
                candidateNames = state.candidates.map { it.displayName },
            )
            is ConversationState.AwaitingChannelSelection -> CompanionState.AwaitingChannel(state.contact)
        }

    /**
     * A legacy HelpCall becomes an ordinary PlaceCall, so confirming it afterwards goes through
     * the same effectFor path as any other call.
     */
    private fun mapPendingAction(action: PendingAction): CompanionPendingAction =
        when (action) {
            is PendingAction.PlaceCall -> CompanionPendingAction.PlaceCall(action.contact)
            is PendingAction.HelpCall -> CompanionPendingAction.PlaceCall(action.contact)
            is PendingAction.PlaceWhatsAppCall -> CompanionPendingAction.PlaceWhatsAppCall(action.contact)
            is PendingAction.Redial -> CompanionPendingAction.RedialLastCall(action.entry.phoneNumber ?: "", action.entry.displayName)
        }

    /**
     * Maps each legacy effect one to one; the redial effect keeps the log entry's number and
     * display name.
     */
    private fun mapLegacyEffect(effect: ConversationEffect): CompanionEffect =
        when (effect) {
            is ConversationEffect.Speak -> CompanionEffect.Speak(effect.message)
            is ConversationEffect.PlaceCall -> CompanionEffect.PlaceCall(effect.contact)
            is ConversationEffect.OpenWhatsApp -> CompanionEffect.OpenWhatsApp(effect.contact)
            is ConversationEffect.RedialCall -> CompanionEffect.RedialCall(effect.entry.phoneNumber ?: "", effect.entry.displayName)
        }

    // -------------------------------------------------------------------------
    // Reference / pronoun call initiation
    // -------------------------------------------------------------------------

    private fun beginCallByReference(
        reference: String,
        requestedChannel: CallChannel?,
        confidence: Double,
        context: Context,
    ): CompanionTransition {
        // The busy check comes before the confidence gate, so during a call even a poorly
        // recognised request gets the busy reply rather than a request to repeat.
        checkBusy(context, reference)?.let { return it }
        // A low-confidence recognition is never resolved to a contact; the user is asked to repeat
        // and the state goes back to Idle.
        if (safetyPolicy.needsClarification(confidence)) {
            return speak("Je n'ai pas compris. Pouvez-vous répéter ?")
        }
        // Only after both guards pass is the reference resolved against relationships and
        // favorites.
        return resolveAndRouteReference(reference, requestedChannel, context)
    }

    /** Resolves [reference] via [ResolveContextReferenceUseCase] and routes to call. */
    private fun resolveAndRouteReference(
        reference: String,
        requestedChannel: CallChannel?,
        context: Context,
    ): CompanionTransition =
        when (val resolution = resolveContextReferenceUseCase.resolve(
            reference, context.relationships, context.favorites,
        )) {
            is ContextReferenceResolution.Single -> routeCall(resolution.contact, requestedChannel, context)
            is ContextReferenceResolution.Ambiguous -> askClarification(reference, resolution.candidates)
            // NotFound speaks and returns to Idle without keeping the reference, so the user must
            // restate the whole request.
            ContextReferenceResolution.NotFound -> speak("Je n'ai pas trouvé ce contact.")
        }

    /**
     * Unlike beginCallByReference, this path applies no confidence gate, including when it falls
     * back to resolveAndRouteReference for non-pronouns.
     */
    private fun beginCallByPronoun(
        reference: String,
        channel: CallChannel?,
        context: Context,
    ): CompanionTransition {
        // A pronoun is not a name, so the busy reply uses the generic "cette personne" for the
        // requested contact.
        checkBusy(context, "cette personne")?.let { return it }
        // The normalized form is used only for the last-caller test; PronounResolver.resolve below
        // gets the raw reference.
        val normalized = TextNormalizer.normalize(reference)

        // A last-caller reference skips conversation memory entirely and uses only
        // contactContext.lastCallerContactId.
        if (PronounResolver.isLastCallerReference(normalized)) {
            val callerId = context.contactContext.lastCallerContactId
            // The caller id must match a favorite; a caller who is not among the favorites gets
            // the same reply as having no recent call.
            val caller = callerId?.let { id -> context.favorites.find { it.id == id } }
            return if (caller != null) routeCall(caller, channel, context)
                else speak("Aucun appel récent n'est disponible.")
        }

        // Uses the last contact in conversation memory together with contactContext to find whom
        // the pronoun points to.
        return when (val result = PronounResolver.resolve(
            reference, context.conversationMemory.lastContactId,
            context.conversationMemory.lastContactName, context.contactContext,
        )) {
            is PronounResolutionResult.Resolved -> {
                // A resolved id that matches no favorite is reported as not found instead of being
                // called.
                val contact = context.favorites.find { it.id == result.contactId }
                if (contact != null) routeCall(contact, channel, context)
                else speak("Je n'ai pas trouvé ce contact.")
            }
            // The pronoun was understood but nothing earlier names a person, so the user is asked
            // for a first name.
            PronounResolutionResult.NoReferenceAvailable ->
                speak("Je ne sais pas de qui vous parlez. Pouvez-vous préciser un prénom ?")
            // The reference is not a pronoun at all, so it is treated as a name or relationship,
            // keeping the requested channel.
            PronounResolutionResult.NotAPronoun ->
                resolveAndRouteReference(reference, channel, context)
        }
    }

    /**
     * "As usual" means the most recently discussed contact on the most recently used channel.
     */
    private fun beginCallUsualWay(context: Context): CompanionTransition {
        checkBusy(context, "cette personne")?.let { return it }
        // Conversation memory wins over the last caller; the fallback applies only when memory has
        // no contact id, not when its id matches no favorite.
        val recentId = context.conversationMemory.lastContactId
            ?: context.contactContext.lastCallerContactId
        if (recentId != null) {
            val usual = context.favorites.find { it.id == recentId }
            if (usual != null) {
                // Example: if memory holds no channel and the contact has no preferred channel,
                // null is passed and routeCall then asks for a channel or falls back to PHONE.
                val channel = context.conversationMemory.lastChannel ?: usual.preferredChannel
                return routeCall(usual, channel, context)
            }
        }
        // Reached when there is no recent id at all or the id matches no favorite.
        return speak("Je ne sais pas de qui vous parlez. Pouvez-vous préciser un prénom ?")
    }

    // -------------------------------------------------------------------------
    // Busy guard
    // -------------------------------------------------------------------------

    /** Returns a busy-refusal transition if there is an ongoing call, else null. */
    private fun checkBusy(context: Context, requestedName: String): CompanionTransition? {
        // Only hasOngoingCall is checked here; callState is not consulted.
        val phone = context.phoneContext
        if (!phone.hasOngoingCall) return null
        // When the active call's contact name is unknown, "quelqu'un" stands in for the name in
        // the busy reply.
        return speak(
            CompanionPhrases.busyWithActiveCall(
                activeContactName = phone.activeCallContactName ?: "quelqu'un",
                requestedContactName = requestedName,
            )
        )
    }

    // -------------------------------------------------------------------------
    // Clarification
    // -------------------------------------------------------------------------

    private fun askClarification(
        reference: String,
        candidates: List<FavoriteContact>,
    ): CompanionTransition =
        CompanionTransition(
            CompanionState.AwaitingClarification(
                originalReference = reference,
                candidateNames = candidates.map { it.displayName },
            ),
            listOf(CompanionEffect.Speak(CompanionPhrases.clarifyAmbiguous(candidates.map { it.displayName }))),
        )

    // -------------------------------------------------------------------------
    // Call routing (call / confirm / ask-channel)
    // -------------------------------------------------------------------------

    private fun routeCall(
        contact: FavoriteContact,
        requestedChannel: CallChannel?,
        context: Context,
    ): CompanionTransition {
        // Consume preferredChannel if the user didn't explicitly request one.
        val effectiveChannel = requestedChannel ?: contact.preferredChannel
        // A channel that was asked for or preferred skips the channel question and goes straight
        // to the confirmation decision.
        return if (effectiveChannel != null) {
            confirmOrPlaceCall(contact, effectiveChannel, context)
        } else {
            // With no channel known, a question is only worth asking when the contact can also be
            // reached on WhatsApp.
            if (contact.hasWhatsApp) {
                CompanionTransition(
                    CompanionState.AwaitingChannel(contact),
                    listOf(CompanionEffect.Speak(CompanionPhrases.askChannel(callingWhoLabel(contact)))),
                )
            } else {
                // A contact without WhatsApp can only be called by phone, so no question is asked.
                confirmOrPlaceCall(contact, CallChannel.PHONE, context)
            }
        }
    }

    /**
     * Places the call right away or asks for confirmation, as decided by
     * [CompanionSafetyPolicy.requiresConfirmation] from the contact, the
     * [Context.requireConfirmation] setting and whether the contact is the recent caller.
     */
    private fun confirmOrPlaceCall(
        contact: FavoriteContact,
        channel: CallChannel,
        context: Context,
    ): CompanionTransition {
        // The recent-caller check compares the contact with contactContext's last caller and its
        // timestamp against nowEpochMillis.
        val isRecentCaller = contextManager.wasContactCalledRecently(
            contactId = contact.id,
            lastCallerContactId = context.contactContext.lastCallerContactId,
            lastCallerTimestampEpochMillis = context.contactContext.lastCallerTimestampEpochMillis,
            nowEpochMillis = context.nowEpochMillis,
        )
        // Whether a yes is needed depends on the contact, the caregiver setting and the
        // recent-caller result together.
        val needsConfirmation = safetyPolicy.requiresConfirmation(
            contact = contact,
            caregiverRequiresConfirmation = context.requireConfirmation,
            isImmediateRedialOfRecentCaller = isRecentCaller,
        )
        // The label is shared by both the immediate and the confirmation phrases.
        val label = callingWhoLabel(contact)
        // WHATSAPP maps to a WhatsApp action; every other channel value is treated as a phone
        // call.
        val pendingAction = if (channel == CallChannel.WHATSAPP)
            CompanionPendingAction.PlaceWhatsAppCall(contact)
        else
            CompanionPendingAction.PlaceCall(contact)
        // Added in both branches, so the contact is remembered even if the user later cancels the
        // confirmation.
        val rememberEffect = CompanionEffect.RememberContact(contact.id, contact.displayName)

        return if (!needsConfirmation) {
            // An immediate call back to the recent caller gets its own phrase instead of the
            // generic no-confirmation message.
            val speakMsg = if (isRecentCaller) CompanionPhrases.redialingRecentCaller(label)
                else CompanionPhrases.callingWithoutConfirmation(label, channel)
            // Effect order matters to the caller: announce first, then start the call, then update
            // memory.
            CompanionTransition(
                CompanionState.Idle,
                listOf(CompanionEffect.Speak(speakMsg), effectFor(pendingAction), rememberEffect),
            )
        } else {
            // No call effect is produced yet; effectFor turns the stored action into one only when
            // handleAwaitingConfirmation sees a Confirm.
            CompanionTransition(
                CompanionState.AwaitingConfirmation(pendingAction),
                listOf(CompanionEffect.Speak(CompanionPhrases.calling(label, channel)), rememberEffect),
            )
        }
    }

    /**
     * Example: relationLabel "fille" and displayName "Léa" give "votre fille Léa"; a null or blank
     * label gives just "Léa".
     */
    private fun callingWhoLabel(contact: FavoriteContact): String =
        contact.relationLabel?.takeIf { it.isNotBlank() }?.let { "votre $it ${contact.displayName}" }
            ?: contact.displayName

    /**
     * Exhaustive over CompanionPendingAction, so adding a new action kind forces a branch here.
     */
    private fun effectFor(action: CompanionPendingAction): CompanionEffect = when (action) {
        is CompanionPendingAction.PlaceCall -> CompanionEffect.PlaceCall(action.contact)
        is CompanionPendingAction.PlaceWhatsAppCall -> CompanionEffect.OpenWhatsApp(action.contact)
        is CompanionPendingAction.RedialLastCall -> CompanionEffect.RedialCall(action.phoneNumber, action.displayName)
        // Returns the persist effect with slower set to true.
        CompanionPendingAction.PersistSpeechRatePreference -> CompanionEffect.PersistSpeechRatePreference(true)
    }

    // -------------------------------------------------------------------------
    // AwaitingChannel
    // -------------------------------------------------------------------------

    private fun handleAwaitingChannel(
        intent: CompanionIntent,
        state: CompanionState.AwaitingChannel,
        context: Context,
    ): CompanionTransition =
        when {
            // Channel answers arrive as legacy commands; choosing a channel still goes through the
            // confirmation decision rather than calling directly.
            intent.type is CompanionIntentType.Legacy && intent.type.command == VoiceCommand.ChannelPhone ->
                confirmOrPlaceCall(state.contact, CallChannel.PHONE, context)
            // Same as the phone branch except the pending action becomes a WhatsApp call.
            intent.type is CompanionIntentType.Legacy && intent.type.command == VoiceCommand.ChannelWhatsApp ->
                confirmOrPlaceCall(state.contact, CallChannel.WHATSAPP, context)
            // "annule" aborts the channel question.
            isCancelLike(intent) ->
                CompanionTransition(CompanionState.Cancelled, listOf(CompanionEffect.Speak("Appel annulé.")))
            else ->
                CompanionTransition(
                    state,
                    listOf(CompanionEffect.Speak(CompanionPhrases.askChannel(callingWhoLabel(state.contact)))),
                )
        }

    // -------------------------------------------------------------------------
    // AwaitingClarification
    // -------------------------------------------------------------------------

    /**
     * Handles a disambiguation response:
     * - a reference matching exactly one candidate → route
     * - "annule" → Cancelled
     * - anything else → re-ask
     */
    private fun handleAwaitingClarification(
        intent: CompanionIntent,
        state: CompanionState.AwaitingClarification,
        context: Context,
    ): CompanionTransition {
        // Cancel is checked first, so a cancel intent is never read as a name.
        if (isCancelLike(intent)) {
            return CompanionTransition(CompanionState.Cancelled, listOf(CompanionEffect.Speak("Appel annulé.")))
        }
        // Only call-style intents carry a reference; any other intent yields null and leads to a
        // re-ask.
        val reference = extractReferenceForClarification(intent)
        // The re-ask keeps the same state and repeats the same candidate list, so the question can
        // be asked any number of times.
        val reAsk = CompanionTransition(
            state,
            listOf(CompanionEffect.Speak(CompanionPhrases.clarifyAmbiguous(state.candidateNames))),
        )
        if (reference == null) return reAsk
        // Both sides are normalized, so a spoken form matches regardless of whatever differences
        // TextNormalizer.normalize removes.
        val normalizedRef = TextNormalizer.normalize(reference)
        // A favorite qualifies only if its display name was among the candidates and one of its
        // spoken forms equals the reply; favorites outside the candidate list never match.
        val narrowed = context.favorites.filter { contact ->
            contact.displayName in state.candidateNames &&
                contact.allSpokenForms().any { TextNormalizer.normalize(it) == normalizedRef }
        }
        // Exactly one match is required: zero matches, or two favorites sharing a matching form,
        // both lead to a re-ask. The channel is null, so the contact's preferred channel or the
        // channel question decides.
        return if (narrowed.size == 1) routeCall(narrowed.first(), null, context) else reAsk
    }

    /**
     * Both call intents count because the recogniser may classify a bare name reply as either.
     */
    private fun extractReferenceForClarification(intent: CompanionIntent): String? =
        when (val type = intent.type) {
            is CompanionIntentType.CallByReference -> type.reference
            is CompanionIntentType.CallByPronoun -> type.reference
            else -> null
        }

    // -------------------------------------------------------------------------
    // LearningProposal
    // -------------------------------------------------------------------------

    private fun handleLearningProposal(
        intent: CompanionIntent,
        state: CompanionState.LearningProposal,
    ): CompanionTransition =
        when {
            // Accepting saves the decision with accepted true and alwaysAsk false.
            isConfirm(intent) -> CompanionTransition(
                CompanionState.Idle,
                listOf(
                    CompanionEffect.Speak("C'est noté."),
                    CompanionEffect.SaveHabitDecision(state.proposal, alwaysAsk = false, accepted = true),
                ),
            )
            // A plain decline saves accepted false without alwaysAsk.
            intent.type is CompanionIntentType.DeclineHabitProposal -> CompanionTransition(
                CompanionState.Idle,
                listOf(
                    CompanionEffect.Speak("D'accord, je redemanderai chaque fois."),
                    CompanionEffect.SaveHabitDecision(state.proposal, alwaysAsk = false, accepted = false),
                ),
            )
            // Unlike a plain decline, "always ask" sets alwaysAsk so the question is not
            // proposed again.
            intent.type is CompanionIntentType.AlwaysAskHabitProposal -> CompanionTransition(
                CompanionState.Idle,
                listOf(
                    CompanionEffect.Speak("D'accord, je redemanderai toujours."),
                    CompanionEffect.SaveHabitDecision(state.proposal, alwaysAsk = true, accepted = false),
                ),
            )
            else -> CompanionTransition(state, listOf(CompanionEffect.Speak(state.proposal.questionMessage())))
        }

    // -------------------------------------------------------------------------
    // Last caller with delay
    // -------------------------------------------------------------------------

    private fun announceLastCallerWithDelay(context: Context): CompanionTransition {
        // No call log entry means there is nothing to announce.
        val last = context.lastCall
            ?: return speak("Aucun appel récent n'est disponible.")
        // A missing or blank display name is reported as an unknown number, and in that case no
        // contact is remembered.
        val name = last.displayName
        if (name.isNullOrBlank()) {
            return speak("Le dernier appel venait d'un numéro inconnu.")
        }
        // The elapsed minutes come from the entry's timestamp and nowEpochMillis, then
        // elapsedLabel turns them into the spoken delay.
        val minutes = TemporalContext.minutesElapsed(last.timestampEpochMillis, context.nowEpochMillis)
        val phrase = CompanionPhrases.lastCallerAnnouncement(name, CompanionPhrases.elapsedLabel(minutes))
        // The spoken announcement always comes first; remembering the caller is optional and comes
        // after it.
        val effects = buildList {
            add(CompanionEffect.Speak(phrase))
            // The id comes from contactContext while the name comes from the call log entry, so
            // the remembered pair uses two different sources.
            val callerId = context.contactContext.lastCallerContactId
            if (callerId != null) add(CompanionEffect.RememberContact(callerId, name))
        }
        return CompanionTransition(CompanionState.Idle, effects)
    }

    // -------------------------------------------------------------------------
    // Current-state announcements
    // -------------------------------------------------------------------------

    private fun announceCurrentContact(context: Context): CompanionTransition {
        // Reads only conversation memory, not the phone's active call name.
        val name = context.conversationMemory.lastContactName
            ?: return speak("Aucun contact n'est en cours de conversation.")
        return speak(CompanionPhrases.currentContactAnnouncement(name))
    }

    /**
     * Reads only the last channel in memory; when it is null, the same "no contact" reply as above
     * is given.
     */
    private fun announceCurrentChannel(context: Context): CompanionTransition {
        val channel = context.conversationMemory.lastChannel
            ?: return speak("Aucun contact n'est en cours de conversation.")
        return speak(CompanionPhrases.currentChannelAnnouncement(channel))
    }

    // -------------------------------------------------------------------------
    // Speech rate
    // -------------------------------------------------------------------------

    private fun handleSlowerSpeechRequest(context: Context): CompanionTransition {
        // The Context count does not yet include this request, hence the plus one. Example: a
        // stored count of 2 gives 3, which reaches the threshold of 3 and triggers the proposal.
        val newCount = context.slowerSpeechRequestCount + 1
        // The increment effect is emitted every time; storing the count is up to the caller, and
        // this method never resets it, so each request at or above the threshold proposes again.
        val effects = mutableListOf<CompanionEffect>(
            CompanionEffect.Speak("D'accord, je vais parler plus lentement."),
            CompanionEffect.AdjustSpeechRate(slower = true),
            CompanionEffect.IncrementSlowerSpeechRequestCount,
        )
        // At the threshold, the proposal is spoken after the acknowledgement, and the state waits
        // for a yes through the confirmation handler.
        return if (newCount >= SLOWER_SPEECH_PROPOSAL_THRESHOLD) {
            effects.add(
                CompanionEffect.Speak(
                    "Vous me demandez souvent de parler plus lentement. Voulez-vous que je parle toujours plus lentement ?",
                ),
            )
            CompanionTransition(
                newState = CompanionState.AwaitingConfirmation(CompanionPendingAction.PersistSpeechRatePreference),
                effects = effects,
            )
        } else {
            CompanionTransition(CompanionState.Idle, effects)
        }
    }

    // -------------------------------------------------------------------------
    // AwaitingConfirmation — also handles PersistSpeechRatePreference
    // -------------------------------------------------------------------------

    private fun handleAwaitingConfirmation(
        intent: CompanionIntent,
        state: CompanionState.AwaitingConfirmation,
    ): CompanionTransition {
        // The speech-rate proposal reuses AwaitingConfirmation, so its branches must be tested
        // before the generic call branches.
        val isSpeechPref = state.action is CompanionPendingAction.PersistSpeechRatePreference
        return when {
            // Confirming the speech-rate proposal persists the preference and produces no call
            // message and no memory clearing.
            isConfirm(intent) && isSpeechPref -> CompanionTransition(
                CompanionState.Idle,
                listOf(
                    CompanionEffect.Speak("C'est noté."),
                    CompanionEffect.PersistSpeechRatePreference(slower = true),
                ),
            )
            // Confirming a call starts it through effectFor and then clears conversation memory.
            isConfirm(intent) -> CompanionTransition(
                CompanionState.Idle,
                listOf(
                    CompanionEffect.Speak("L'appel est en cours."),
                    effectFor(state.action),
                    CompanionEffect.ClearConversationMemory,
                ),
            )
            // Refusing the speech-rate proposal returns to Idle, not Cancelled, and persists
            // nothing.
            isCancelLike(intent) && isSpeechPref -> CompanionTransition(
                CompanionState.Idle,
                listOf(CompanionEffect.Speak("D'accord, je redemanderai chaque fois.")),
            )
            // Cancelling a pending call ends in Cancelled, which handle then treats like Idle on
            // the next request.
            isCancelLike(intent) -> CompanionTransition(
                CompanionState.Cancelled,
                listOf(CompanionEffect.Speak("Appel annulé.")),
            )
            else -> CompanionTransition(state, listOf(CompanionEffect.Speak("Dites oui pour confirmer ou annuler.")))
        }
    }

    // -------------------------------------------------------------------------
    // Intent classification helpers
    // -------------------------------------------------------------------------

    private fun isConfirm(intent: CompanionIntent): Boolean =
        intent.type is CompanionIntentType.Legacy && intent.type.command == VoiceCommand.Confirm

    /**
     * The habit-decline intent also counts as cancel, so the channel, clarification and
     * confirmation questions can be refused with it as well.
     */
    private fun isCancelLike(intent: CompanionIntent): Boolean =
        (intent.type is CompanionIntentType.Legacy && intent.type.command == VoiceCommand.Cancel) ||
            intent.type is CompanionIntentType.DeclineHabitProposal

    /**
     * Always returns Idle, so any waiting question is dropped whenever a path ends with speak.
     */
    private fun speak(message: String, extraEffect: CompanionEffect? = null): CompanionTransition =
        CompanionTransition(
            CompanionState.Idle,
            listOfNotNull(CompanionEffect.Speak(message), extraEffect),
        )

    /**
     * The threshold is compared with the incremented count in handleSlowerSpeechRequest.
     */
    companion object {
        /** Number of slower-speech requests after which the user is asked to keep the slower rate. */
        const val SLOWER_SPEECH_PROPOSAL_THRESHOLD = 3
    }
}
