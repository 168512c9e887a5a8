/*
 * Turns one parsed voice command plus the current conversation state into a
 * ConversationTransition: the next state and an ordered list of effects (speech, phone call,
 * WhatsApp call, redial) for the caller to carry out. handle picks a handler by state. From Idle,
 * a call command resolves the spoken name against the favorites, then goes through channel choice
 * and confirmation; redial, help and who-called read only the Context. The waiting states carry
 * the candidates, contact or PendingAction needed for the next turn, so the caller must pass each
 * newState back into the next handle call. The engine itself keeps no mutable state between calls.
 */
package fr.dorvoza.app.domain.usecase

import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.model.CallLogEntry
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.voicecommands.TextNormalizer
import fr.dorvoza.app.domain.voicecommands.VoiceCommand

/**
 * Moteur conversationnel pur-domaine. Prend un état courant + une commande
 * parsée + un contexte, et produit une transition (nouvel état + effets
 * domaine à exécuter).
 *
 * Invariants :
 *  - aucune action critique sans confirmation explicite (sauf configuration
 *    contraire, cf. [Context]) ;
 *  - annulation à tout moment.
 */
class VoiceInteractionEngine(
    private val resolveContactUseCase: ResolveContactUseCase = ResolveContactUseCase()
) {

    /**
     * Per-call snapshot of everything the engine may read. requireConfirmation is combined with
     * each contact's skipConfirmation in confirmOrPlaceCall, while
     * immediateHelpWithoutConfirmation only affects the help command.
     */
    data class Context(
        val favorites: List<FavoriteContact>,
        val lastCall: CallLogEntry?,
        val helpContact: FavoriteContact?,
        val requireConfirmation: Boolean,
        val immediateHelpWithoutConfirmation: Boolean
    )

    /**
     * Single entry point. The when has no else branch, so adding a new ConversationState forces a
     * new branch here before the code compiles.
     */
    fun handle(
        command: VoiceCommand,
        state: ConversationState,
        context: Context
    ): ConversationTransition = when (state) {
        ConversationState.Idle -> handleIdleState(command, context)
        is ConversationState.AwaitingDisambiguation ->
            handleDisambiguationState(command, state, context)
        is ConversationState.AwaitingChannelSelection ->
            handleChannelSelectionState(command, state, context)
        is ConversationState.AwaitingConfirmation -> handleConfirmationState(command, state)
    }

    // ---------------------------------------------------------------
    // État Idle : traitement principal des commandes
    // ---------------------------------------------------------------

    private fun handleIdleState(
        command: VoiceCommand,
        context: Context
    ): ConversationTransition = when (command) {
        is VoiceCommand.CallContact ->
            handleCallContact(command.spokenName, command.channel, context)

        VoiceCommand.Redial -> handleRedial(context)

        VoiceCommand.HelpMe -> handleHelp(context)

        VoiceCommand.WhoCalled -> handleWhoCalled(context)

        // Commandes d'écran : ignorées silencieusement ici.
        VoiceCommand.WhatTime,
        VoiceCommand.WhatDay,
        VoiceCommand.Repeat,
        VoiceCommand.SpeakerOn,
        VoiceCommand.SpeakerOff,
        VoiceCommand.MuteMicrophone,
        // Commandes d'appel entrant : jamais traitées par l'engine.
        VoiceCommand.Answer,
        VoiceCommand.Reject,
        VoiceCommand.HangUp -> stayIdleNoSpeech()

        // Cancel in Idle has nothing pending, so it only tells the user so and stays Idle.
        VoiceCommand.Cancel -> ConversationTransition(
            newState = ConversationState.Idle,
            effects = listOf(ConversationEffect.Speak(MSG_NOTHING_TO_CANCEL))
        )

        // Confirm in Idle has no PendingAction to run, so it answers with the usage hint instead
        // of acting.
        VoiceCommand.Confirm -> ConversationTransition(
            newState = ConversationState.Idle,
            effects = listOf(ConversationEffect.Speak(MSG_UNKNOWN))
        )

        // Les commandes « menu Contacts » ne concernent pas l'engine de
        // conversation. On les ignore ici silencieusement comme les
        // commandes d'écran.
        VoiceCommand.OpenContacts,
        VoiceCommand.MyFavorites,
        VoiceCommand.NextContact,
        VoiceCommand.PreviousContact,
        VoiceCommand.RepeatContact,
        VoiceCommand.QuitContacts,
        // Navigation globale + assistant audio : jamais traités par l'engine.
        VoiceCommand.GoBack,
        VoiceCommand.GoHome,
        VoiceCommand.WhatCanISay,
        VoiceCommand.LearnToUse,
        VoiceCommand.BatteryLevel,
        VoiceCommand.NetworkStatus,
        // Choix de canal et recherche d'un contact hors état de sélection :
        // ignorés ici.
        VoiceCommand.ChannelPhone,
        VoiceCommand.ChannelWhatsApp,
        is VoiceCommand.SearchContact -> stayIdleNoSpeech()

        is VoiceCommand.Unknown ->
            ConversationTransition(
                ConversationState.Idle,
                listOf(ConversationEffect.Speak(MSG_UNKNOWN))
            )
    }

    // ---------------------------------------------------------------
    // Cas : CallContact (Idle)
    // ---------------------------------------------------------------

    private fun handleCallContact(
        spokenName: String,
        requestedChannel: CallChannel?,
        context: Context
    ): ConversationTransition {
        // The resolver's result has exactly the three outcomes handled below; only a SingleMatch
        // moves on to channel routing.
        val match = resolveContactUseCase.resolve(spokenName, context.favorites)
        return when (match) {
            // An unrecognised name returns to Idle, so the user must start the call command again.
            ContactMatchResult.NoMatch -> ConversationTransition(
                newState = ConversationState.Idle,
                effects = listOf(ConversationEffect.Speak(MSG_NAME_NOT_UNDERSTOOD))
            )

            is ContactMatchResult.Ambiguous -> ConversationTransition(
                newState = ConversationState.AwaitingDisambiguation(match.candidates),
                effects = listOf(ConversationEffect.Speak(buildAmbiguousMessage(match.candidates)))
            )

            is ContactMatchResult.SingleMatch ->
                routeCall(match.contact, requestedChannel, context)
        }
    }

    /**
     * Décide de la suite une fois le contact unique identifié :
     *  1) canal explicite fourni → on appelle via ce canal (après
     *     confirmation si nécessaire) ;
     *  2) sinon canal préféré du contact → idem ;
     *  3) sinon WhatsApp dispo → on demande le canal ;
     *  4) sinon → appel téléphonique via le chemin de confirmation
     *     standard.
     */
    private fun routeCall(
        contact: FavoriteContact,
        requestedChannel: CallChannel?,
        context: Context
    ): ConversationTransition {
        // An explicit channel beats the contact's preference: for example "call N on WhatsApp"
        // with preferredChannel PHONE gives WHATSAPP.
        val effectiveChannel = requestedChannel ?: contact.preferredChannel

        if (effectiveChannel != null) {
            return confirmOrPlaceCall(contact, effectiveChannel, context)
        }

        // The user is asked for a channel only when neither the command nor the contact gives one
        // and the contact has WhatsApp.
        if (contact.hasWhatsApp) {
            return ConversationTransition(
                newState = ConversationState.AwaitingChannelSelection(contact),
                effects = listOf(ConversationEffect.Speak(buildAskChannelMessage(contact)))
            )
        }

        return confirmOrPlaceCall(contact, CallChannel.PHONE, context)
    }

    /**
     * Demande une confirmation, sauf si [FavoriteContact.skipConfirmation]
     * est à `true` ou si le contexte ne l'exige pas : on passe alors
     * directement à l'effet pertinent.
     */
    private fun confirmOrPlaceCall(
        contact: FavoriteContact,
        channel: CallChannel,
        context: Context
    ): ConversationTransition {
        // Confirmation is skipped if either side allows it: skipConfirmation false with
        // requireConfirmation false still gives true, and only false with true leads to
        // AwaitingConfirmation.
        val bypassConfirm = contact.skipConfirmation || !context.requireConfirmation
        // Any channel other than WHATSAPP, which in practice means PHONE, becomes a regular
        // PlaceCall.
        val pendingAction = when (channel) {
            CallChannel.WHATSAPP -> PendingAction.PlaceWhatsAppCall(contact)
            else -> PendingAction.PlaceCall(contact)
        }
        val message = buildCallingMessage(contact, channel)
        // On the direct path the spoken message comes first in the list, followed by the effect
        // built from the same PendingAction that the confirmation path would have stored.
        return if (bypassConfirm) {
            ConversationTransition(
                newState = ConversationState.Idle,
                effects = listOf(
                    ConversationEffect.Speak(message),
                    effectFor(pendingAction)
                )
            )
        } else {
            // The PendingAction is kept in the state so that a later Confirm can turn it into an
            // effect through effectFor, without resolving the contact again.
            ConversationTransition(
                newState = ConversationState.AwaitingConfirmation(pendingAction),
                effects = listOf(ConversationEffect.Speak(message))
            )
        }
    }

    // ---------------------------------------------------------------
    // Cas : AwaitingChannelSelection
    // ---------------------------------------------------------------

    private fun handleChannelSelectionState(
        command: VoiceCommand,
        state: ConversationState.AwaitingChannelSelection,
        context: Context
    ): ConversationTransition = when (command) {
        // The contact chosen earlier comes from the state, so the channel answer alone completes
        // the call request, still subject to confirmation rules.
        VoiceCommand.ChannelPhone ->
            confirmOrPlaceCall(state.contact, CallChannel.PHONE, context)

        VoiceCommand.ChannelWhatsApp ->
            confirmOrPlaceCall(state.contact, CallChannel.WHATSAPP, context)

        // Cancel drops the pending contact and returns to Idle.
        VoiceCommand.Cancel -> ConversationTransition(
            newState = ConversationState.Idle,
            effects = listOf(ConversationEffect.Speak(MSG_CALL_CANCELLED))
        )

        else -> ConversationTransition(
            newState = state,
            effects = listOf(ConversationEffect.Speak(buildAskChannelMessage(state.contact)))
        )
    }

    // ---------------------------------------------------------------
    // Cas : Redial / HelpMe / WhoCalled (Idle)
    // ---------------------------------------------------------------

    private fun handleRedial(context: Context): ConversationTransition {
        val last = context.lastCall
        // A last call with a null or blank number counts as no call at all, because RedialCall
        // would have nothing to dial.
        if (last == null || last.phoneNumber.isNullOrBlank()) {
            return ConversationTransition(
                newState = ConversationState.Idle,
                effects = listOf(ConversationEffect.Speak(MSG_NO_RECENT_CALL))
            )
        }
        // With no usable display name, the message speaks of the last number instead of a person.
        val message = if (last.displayName.isNullOrBlank()) {
            "Je rappelle le dernier numéro. Dites oui pour confirmer ou annuler."
        } else {
            "Je rappelle ${last.displayName}. Dites oui pour confirmer ou annuler."
        }
        // Redial always waits for confirmation: requireConfirmation and skipConfirmation are not
        // consulted on this path.
        return ConversationTransition(
            newState = ConversationState.AwaitingConfirmation(PendingAction.Redial(last)),
            effects = listOf(ConversationEffect.Speak(message))
        )
    }

    private fun handleHelp(context: Context): ConversationTransition {
        // With no help contact configured, the engine speaks a setup hint and stays Idle.
        val help = context.helpContact ?: return ConversationTransition(
            newState = ConversationState.Idle,
            effects = listOf(ConversationEffect.Speak(MSG_NO_HELP_CONTACT))
        )
        // The immediate path always uses the phone channel and builds PlaceCall directly rather
        // than going through a PendingAction.
        if (context.immediateHelpWithoutConfirmation) {
            return ConversationTransition(
                newState = ConversationState.Idle,
                effects = listOf(
                    ConversationEffect.Speak(buildCallingMessage(help, CallChannel.PHONE)),
                    ConversationEffect.PlaceCall(help)
                )
            )
        }
        // With confirmation, the help contact is stored as HelpCall, which effectFor also turns
        // into a PlaceCall.
        return ConversationTransition(
            newState = ConversationState.AwaitingConfirmation(PendingAction.HelpCall(help)),
            effects = listOf(ConversationEffect.Speak(MSG_HELP_CONFIRMATION))
        )
    }

    private fun handleWhoCalled(context: Context): ConversationTransition {
        val last = context.lastCall
        // Branch order matters: a missing entry is checked first, and an entry whose display name
        // is blank is reported as an unknown number, even if it has a phone number.
        val msg = when {
            last == null -> MSG_NO_RECENT_CALL
            !last.displayName.isNullOrBlank() -> "Le dernier appel venait de ${last.displayName}."
            else -> MSG_UNKNOWN_LAST_CALLER
        }
        return ConversationTransition(
            newState = ConversationState.Idle,
            effects = listOf(ConversationEffect.Speak(msg))
        )
    }

    // ---------------------------------------------------------------
    // Cas : AwaitingConfirmation
    // ---------------------------------------------------------------

    private fun handleConfirmationState(
        command: VoiceCommand,
        state: ConversationState.AwaitingConfirmation
    ): ConversationTransition = when (command) {
        // Confirm runs the stored action and speaks "Appel en cours." rather than repeating the
        // calling message.
        VoiceCommand.Confirm -> executeAction(state.action)
        VoiceCommand.Cancel -> ConversationTransition(
            newState = ConversationState.Idle,
            effects = listOf(ConversationEffect.Speak(MSG_CALL_CANCELLED))
        )
        else -> ConversationTransition(
            newState = state,
            effects = listOf(ConversationEffect.Speak(MSG_CONFIRM_OR_CANCEL))
        )
    }

    /**
     * Leaves confirmation by returning to Idle, with the progress message placed before the action
     * effect.
     */
    private fun executeAction(action: PendingAction): ConversationTransition =
        ConversationTransition(
            newState = ConversationState.Idle,
            effects = listOf(
                ConversationEffect.Speak(MSG_CALL_IN_PROGRESS),
                effectFor(action)
            )
        )

    /**
     * The only mapping from PendingAction to a side effect; it has no else branch, so a new action
     * type must be handled here.
     */
    private fun effectFor(action: PendingAction): ConversationEffect = when (action) {
        is PendingAction.PlaceCall -> ConversationEffect.PlaceCall(action.contact)
        is PendingAction.HelpCall -> ConversationEffect.PlaceCall(action.contact)
        is PendingAction.PlaceWhatsAppCall -> ConversationEffect.OpenWhatsApp(action.contact)
        is PendingAction.Redial -> ConversationEffect.RedialCall(action.entry)
    }

    // ---------------------------------------------------------------
    // Cas : AwaitingDisambiguation
    // ---------------------------------------------------------------

    private fun handleDisambiguationState(
        command: VoiceCommand,
        state: ConversationState.AwaitingDisambiguation,
        context: Context
    ): ConversationTransition {
        // Cancel is checked before any name matching, so it always wins while a choice is pending.
        if (command == VoiceCommand.Cancel) {
            return ConversationTransition(
                newState = ConversationState.Idle,
                effects = listOf(ConversationEffect.Speak(MSG_CALL_CANCELLED))
            )
        }
        if (command is VoiceCommand.CallContact) {
            // A candidate stays only if one of its spoken forms equals the new name after
            // normalization on both sides; a partial or fuzzy match does not narrow the list.
            val refined = state.candidates.filter { contact ->
                contact.allSpokenForms().any {
                    TextNormalizer.normalize(it) ==
                        TextNormalizer.normalize(command.spokenName)
                }
            }
            // Exactly one survivor goes straight to routing with the channel from the new command;
            // zero or several survivors fall through to asking again.
            if (refined.size == 1) {
                return routeCall(refined.first(), command.channel, context)
            }
            // The question is repeated with the full original candidate list, not the filtered
            // one, and the state stays the same.
            return ConversationTransition(
                newState = state,
                effects = listOf(ConversationEffect.Speak(buildAmbiguousMessage(state.candidates)))
            )
        }
        // Any other command keeps the disambiguation pending and repeats the choices.
        return ConversationTransition(
            newState = state,
            effects = listOf(ConversationEffect.Speak(buildAmbiguousMessage(state.candidates)))
        )
    }

    // ---------------------------------------------------------------
    // Helpers : construction des messages
    // ---------------------------------------------------------------

    private fun buildCallingMessage(contact: FavoriteContact, channel: CallChannel): String {
        // A non-blank relation label is put before the name: label "fille" and name "N" give
        // "votre fille N", while a null or blank label gives just "N".
        val who = contact.relationLabel?.takeIf { it.isNotBlank() }?.let { label ->
            "votre $label ${contact.displayName}"
        } ?: contact.displayName
        return when (channel) {
            CallChannel.PHONE -> "J'appelle $who. Dites oui pour confirmer ou annuler."
            CallChannel.WHATSAPP -> "J'ouvre WhatsApp pour appeler $who. Dites oui pour confirmer ou annuler."
        }
    }

    private fun buildAskChannelMessage(contact: FavoriteContact): String {
        // Here the label replaces the name rather than preceding it: label "fille" gives "votre
        // fille", and the name is used only when there is no usable label.
        val who = contact.relationLabel?.takeIf { it.isNotBlank() }?.let { "votre $it" }
            ?: contact.displayName
        return "Voulez-vous appeler $who par téléphone ou par WhatsApp ?"
    }

    private fun buildAmbiguousMessage(candidates: List<FavoriteContact>): String {
        // Names are joined with " ou ": candidates A, B and C give "J'ai trouvé plusieurs
        // personnes. Dites A ou B ou C."
        val names = candidates.joinToString(" ou ") { it.displayName }
        return "J'ai trouvé plusieurs personnes. Dites $names."
    }

    /**
     * An empty effect list means the caller speaks nothing, leaving these commands to be handled
     * elsewhere.
     */
    private fun stayIdleNoSpeech(): ConversationTransition =
        ConversationTransition(ConversationState.Idle, effects = emptyList())

    /**
     * Fixed French prompts, spoken word for word through ConversationEffect.Speak.
     */
    companion object {
        const val MSG_UNKNOWN =
            "Je n'ai pas compris. Vous pouvez dire : appelle suivi du prénom, rappelle, ou aide-moi."

        const val MSG_CONFIRM_OR_CANCEL =
            "Dites oui pour confirmer ou annuler."

        const val MSG_CALL_CANCELLED = "Appel annulé."

        const val MSG_CALL_IN_PROGRESS = "Appel en cours."

        const val MSG_NAME_NOT_UNDERSTOOD = "Le téléphone n'a pas compris le nom."

        const val MSG_NO_RECENT_CALL = "Aucun appel récent n'est disponible."

        const val MSG_NO_HELP_CONTACT =
            "Aucun contact d'aide n'est configuré. Demandez à votre aidant d'en ajouter un."

        const val MSG_UNKNOWN_LAST_CALLER = "Le dernier appel venait d'un numéro inconnu."

        const val MSG_NOTHING_TO_CANCEL = "Il n'y a rien à annuler."

        const val MSG_HELP_CONFIRMATION =
            "Je vais appeler votre contact d'aide principal. Dites oui pour confirmer ou annuler."
    }
}
