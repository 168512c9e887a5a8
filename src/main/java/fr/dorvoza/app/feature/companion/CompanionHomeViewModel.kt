/*
 * The view model turns gestures, speech recognition results and greeting requests into spoken
 * feedback, UI state and navigation events for the companion home screen. Recognised text is
 * interpreted into a CompanionIntent. While the companion is Idle, legacy commands about contacts,
 * device status, time and repetition are answered here directly. Every other intent goes to
 * CompanionController, whose transition sets the new companionState and lists effects that are
 * applied in order: calls, WhatsApp, voice settings, memory and preference learning. All speech
 * passes through speak, which updates statusMessage and the repeatable last announcement and can
 * reopen the microphone once TTS has finished. The companionState, conversation memory, browsing
 * index and retry counter are shared by all these paths.
 */
package fr.dorvoza.app.feature.companion

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.companion.CompanionController
import fr.dorvoza.app.core.companion.CompanionEffect
import fr.dorvoza.app.core.companion.CompanionIntent
import fr.dorvoza.app.core.companion.CompanionIntentType
import fr.dorvoza.app.core.companion.CompanionPhrases
import fr.dorvoza.app.core.companion.CompanionState
import fr.dorvoza.app.core.contacts.ContactResolver
import fr.dorvoza.app.core.context.CallState
import fr.dorvoza.app.core.context.ContactContext
import fr.dorvoza.app.core.context.PhoneContext
import fr.dorvoza.app.core.gestures.GestureCommand
import fr.dorvoza.app.core.gestures.GestureFeedback
import fr.dorvoza.app.core.memory.ConversationMemory
import fr.dorvoza.app.core.memory.MemoryRetentionPolicy
import fr.dorvoza.app.core.profile.CompanionProfileRepository
import fr.dorvoza.app.core.profile.RelationshipRepository
import fr.dorvoza.app.core.profile.UserCompanionProfile
import fr.dorvoza.app.core.speech.SpeechRecognitionManager
import fr.dorvoza.app.core.speech.SpeechRecognitionManager.Event
import fr.dorvoza.app.core.system.DeviceStatusReader
import fr.dorvoza.app.core.telecom.CallController
import fr.dorvoza.app.core.telecom.OutgoingCallLauncher
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.core.vibration.VibrationController
import fr.dorvoza.app.core.whatsapp.WhatsAppContactLauncher
import fr.dorvoza.app.core.whatsapp.WhatsAppLaunchResult
import fr.dorvoza.app.domain.companion.BuildCompanionResponseUseCase
import fr.dorvoza.app.domain.companion.InterpretUserRequestUseCase
import fr.dorvoza.app.domain.companion.LearnPreferenceUseCase
import fr.dorvoza.app.domain.contacts.BrowseContactsUseCase
import fr.dorvoza.app.domain.contacts.SearchContactUseCase
import fr.dorvoza.app.domain.contacts.SearchResult
import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.model.CallUiPhase
import fr.dorvoza.app.domain.repository.CallHistoryRepository
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import fr.dorvoza.app.domain.voicecommands.VoiceCommand
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ViewModel de l'écran d'accueil du compagnon : écoute, annonces vocales,
 * gestes et navigation demandée par le contrôleur conversationnel.
 */
class CompanionHomeViewModel(
    private val interpretUserRequestUseCase: InterpretUserRequestUseCase,
    private val companionController: CompanionController,
    private val buildCompanionResponseUseCase: BuildCompanionResponseUseCase,
    private val learnPreferenceUseCase: LearnPreferenceUseCase,
    private val speechRecognitionManager: SpeechRecognitionManager,
    private val voiceFeedbackManager: VoiceFeedbackManager,
    private val outgoingCallLauncher: OutgoingCallLauncher,
    private val whatsAppContactLauncher: WhatsAppContactLauncher,
    private val favoriteContactsRepository: FavoriteContactsRepository,
    private val callHistoryRepository: CallHistoryRepository,
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
    private val companionProfileRepository: CompanionProfileRepository,
    private val relationshipRepository: RelationshipRepository,
    private val contactResolver: ContactResolver,
    // Used to move through the favorite contacts from the home screen.
    private val browseContactsUseCase: BrowseContactsUseCase,
    private val searchContactUseCase: SearchContactUseCase,
    private val deviceStatusReader: DeviceStatusReader,
    private val vibrationController: VibrationController,
    private val callController: CallController,
) : ViewModel() {

    /**
     * Every update copies the current state and replaces one or more fields, so a value set by one
     * path, such as isListening, stays until another path changes it.
     */
    private val _uiState = MutableStateFlow(CompanionHomeUiState())
    val uiState: StateFlow<CompanionHomeUiState> = _uiState

    /** Navigation requested by the view model and executed by the UI. */
    private val _navigationEvent = MutableStateFlow<CompanionHomeNavigationEvent?>(null)
    /**
     * Because this is a StateFlow, the event stays set until consumeNavigationEvent clears it, and
     * a second request made before consumption replaces the first instead of queuing behind it.
     */
    val navigationEvent: StateFlow<CompanionHomeNavigationEvent?> = _navigationEvent

    /** Consumes the pending [navigationEvent] once it has been handled. */
    fun consumeNavigationEvent() {
        // Resetting to null stops a new collector of the StateFlow from receiving the same
        // navigation again, since a StateFlow replays its current value.
        _navigationEvent.value = null
    }

    /** Session-scoped memory of the recent exchange. */
    private var conversationMemory: ConversationMemory = MemoryRetentionPolicy.onProcessRestart()
    /** Position in the favorite contacts list browsed from the home screen. */
    private var homeContactIndex = 0
    /**
     * Counts the automatic re-listens left after a failed recognition. It is set back to 1 by the
     * talk button, by a successful result and before any controller reply is spoken, so each
     * failure streak gets at most one automatic retry.
     */
    private var retriesLeftThisSession = 1
    /**
     * Set only after buildGreeting has read it. The first greeting during this view model's
     * lifetime is therefore built with isFirstOfSession true, and every later one with false.
     */
    private var hasGreetedThisSession = false

    /**
     * Accueil prononcé avec le prénom de l'utilisateur et le moment de la
     * journée ; met aussi à jour le niveau de batterie affiché.
     *
     * La phrase devient la dernière annonce, donc répétable.
     */
    fun announceGreeting() {
        // Runs in viewModelScope, so the repository reads, the state update and the speech all
        // happen in a coroutine that is cancelled if the view model is cleared.
        viewModelScope.launch {
            val profile = companionProfileRepository.getProfile()
            val settings = caregiverSettingsRepository.getSettings()
            // If the profile first name is blank, the first name from the caregiver settings is
            // used instead. The resolved name is also the one stored in the UI state below.
            val firstName = profile.firstName.ifBlank { settings.userFirstName }
            // Hour of day from 0 to 23, taken from the device's default calendar and time zone.
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

            val greeting = buildCompanionResponseUseCase.buildGreeting(
                profile = profile.copy(firstName = firstName),
                hourOfDay = hour,
                isFirstOfSession = !hasGreetedThisSession,
            )
            hasGreetedThisSession = true

            // The battery level is refreshed only here and in no other branch of this view model,
            // so the displayed percentage dates from the last greeting.
            _uiState.value = _uiState.value.copy(
                userFirstName = firstName,
                companionName = profile.companionName,
                batteryLevelPercent = deviceStatusReader.batteryLevelPercent(),
            )

            speak(greeting)
        }
    }

    /** Entry point for resolved gestures. */
    fun onGestureResolved(command: GestureCommand) {
        // Retour tactile immédiat : l'utilisateur sait que son geste est reconnu.
        vibrationController.vibrateForCue(GestureFeedback.hapticCueFor(command))
        // Dispatch happens after the haptic cue, so commands that fall into the else branch and do
        // nothing still vibrate.
        when (command) {
            GestureCommand.ToggleListening -> onTalkButtonPressed()

            GestureCommand.AnnounceMainCommands -> announceMainCommands()
            GestureCommand.OpenVoiceContacts -> navigateToContacts()
            GestureCommand.RequestHelpCall -> requestHelpCall()
            GestureCommand.RepeatLastAnnouncement -> repeatLastAnnouncement()
            GestureCommand.AnnounceStatus -> announceDeviceStatus()

            GestureCommand.NextContact -> browseHomeContact(next = true)
            GestureCommand.PreviousContact -> browseHomeContact(next = false)

            // Confirm and Cancel are not among the Idle shortcuts in processRecognizedIntent, so
            // they always reach CompanionController, which interprets them against the current
            // companionState.
            GestureCommand.Confirm -> viewModelScope.launch {
                processRecognizedIntent(legacyIntent(VoiceCommand.Confirm))
            }
            GestureCommand.CancelAction -> viewModelScope.launch {
                processRecognizedIntent(legacyIntent(VoiceCommand.Cancel))
            }
            // The other commands belong to the call, contacts and training screens.
            else -> Unit
        }
    }

    /**
     * A manual press restores the single automatic retry before the microphone opens, even if an
     * earlier failure had used it up.
     */
    fun onTalkButtonPressed() {
        retriesLeftThisSession = 1
        startListening()
    }

    /** Demande d'appel à l'aide, traitée comme la commande vocale correspondante. */
    private fun requestHelpCall() {
        viewModelScope.launch {
            // HelpMe is not handled by the Idle shortcuts either, so the help request always goes
            // through the controller. There, the context carries requireConfirmation and
            // immediateHelpWithoutConfirmation from the caregiver settings.
            processRecognizedIntent(legacyIntent(VoiceCommand.HelpMe))
        }
    }

    /** Enveloppe une commande vocale classique dans une intention sans texte brut. */
    private fun legacyIntent(command: VoiceCommand) =
        CompanionIntent.legacy(command, "")

    /** Annonce les commandes principales. */
    private fun announceMainCommands() {
        // This speech is recorded as the last announcement, so a later repeat request replays this
        // list.
        speak(
            "Vous pouvez dire : appelle, suivi d'un prénom. " +
                "Ou bien : rappelle. Aide-moi. Ouvre mes contacts. Quelle heure est-il. " +
                "Vous pouvez aussi glisser le doigt pour changer de contact, " +
                "ou toucher une fois l'écran pour parler.",
        )
    }

    /** Répète la dernière annonce, sans l'enregistrer à nouveau. */
    private fun repeatLastAnnouncement() {
        val last = _uiState.value.lastAnnouncement
        // A state with no announcement yet counts as blank, so there is nothing to repeat.
        if (last.isBlank()) {
            // The reply is not recorded, so lastAnnouncement stays blank and a second repeat
            // request gets this same answer again.
            speak("Il n'y a rien à répéter pour le moment.", recordAnnouncement = false)
        } else {
            speak(last, recordAnnouncement = false)
        }
    }

    /** Répète le contact courant de la liste. */
    private suspend fun repeatHomeContact() {
        val favorites = favoriteContactsRepository.getFavorites()
        // Reads the contact at homeContactIndex without moving the index. Only browseHomeContact
        // changes it.
        val result = browseContactsUseCase.current(favorites, homeContactIndex)
        speak(browseContactsUseCase.buildAnnouncement(result))
    }

    /** Statut de l'appareil à la demande, avec l'heure courante. */
    private fun announceDeviceStatus() {
        // The pattern gives a 24-hour time with a literal h, so 14:05 is read out as "14h05".
        val time = SimpleDateFormat("HH'h'mm", Locale.FRANCE).format(Date())
        speak(deviceStatusReader.buildStatusAnnouncement(time))
    }

    private fun navigateToContacts() {
        // The UI performs the navigation and then calls consumeNavigationEvent.
        _navigationEvent.value = CompanionHomeNavigationEvent.OpenVoiceContacts
    }

    private fun browseHomeContact(next: Boolean) {
        viewModelScope.launch {
            val favorites = favoriteContactsRepository.getFavorites()
            // next and previous each return the new index together with the contact result.
            // Favorites are read again on each gesture, so the stored index is applied to the
            // current list.
            val (index, result) = if (next) {
                browseContactsUseCase.next(favorites, homeContactIndex)
            } else {
                browseContactsUseCase.previous(favorites, homeContactIndex)
            }
            // The index is kept for later browsing and for repeatHomeContact.
            homeContactIndex = index
            speak(browseContactsUseCase.buildAnnouncement(result))
        }
    }

    /* ─────────────────────── Reconnaissance vocale ─────────────────────── */

    private fun startListening() {
        // If no recognition engine is available, the user is pointed to the gestures, and
        // isListening is never set to true.
        if (!speechRecognitionManager.isRecognitionAvailable()) {
            speak("La voix n'est pas disponible. Vous pouvez utiliser les gestes sur l'écran.")
            return
        }
        _uiState.value = _uiState.value.copy(isListening = true)
        // Recognition events arrive through this callback. Only Result, NoMatch and Error change
        // state.
        speechRecognitionManager.startListening { event -> onRecognitionEvent(event) }
    }

    private fun onRecognitionEvent(event: Event) {
        when (event) {
            is Event.Result -> {
                // The listening flag is cleared and the retry restored before interpretation, so
                // the next failed recognition again gets one automatic re-listen.
                _uiState.value = _uiState.value.copy(isListening = false)
                retriesLeftThisSession = 1
                handleRecognizedText(event.text)
            }
            is Event.PartialResult,
            is Event.ListeningStarted,
            is Event.ListeningEnded,
            is Event.BeginningOfSpeech,
            is Event.RmsChanged,
            is Event.EngineSelected,
            -> Unit
            // NoMatch is matched as an object and Error by type. Both end in
            // handleRecognitionFailure.
            Event.NoMatch, is Event.Error -> handleRecognitionFailure()
        }
    }

    private fun handleRecognitionFailure() {
        // The listening flag is cleared whatever the counter holds.
        _uiState.value = _uiState.value.copy(isListening = false)
        // With the counter at 1, the first failure speaks the prompt, sets the counter to 0 and
        // listens again. A second failure speaks the same prompt without listening, so the user
        // must tap or gesture to try again.
        if (retriesLeftThisSession > 0) {
            retriesLeftThisSession--
            speak("Je n'ai pas compris. Pouvez-vous répéter ?", startListeningAfter = true)
        } else {
            speak("Je n'ai pas compris. Pouvez-vous répéter ?")
        }
    }

    /* ─────────────────────────── Traitement de l'intention ─────────────────────────── */

    private fun handleRecognizedText(rawText: String) {
        // The current companionState is passed in, so the text is interpreted against whatever
        // exchange the companion is already in. Interpretation runs synchronously, and only the
        // processing is launched.
        val intent = interpretUserRequestUseCase.interpret(
            rawText = rawText,
            pendingCompanionState = _uiState.value.companionState,
        )
        viewModelScope.launch { processRecognizedIntent(intent) }
    }

    private suspend fun processRecognizedIntent(
        intent: CompanionIntent,
    ) {
        // The shortcuts apply only when no exchange is pending and the intent is a plain legacy
        // command. In any other state, the same command goes to the controller as part of the
        // ongoing dialogue. The smart cast on intent.type lets the when read its command.
        if (_uiState.value.companionState == CompanionState.Idle && intent.type is CompanionIntentType.Legacy) {
            when (intent.type.command) {
                VoiceCommand.OpenContacts, VoiceCommand.MyFavorites -> {
                    navigateToContacts(); return
                }
                VoiceCommand.NextContact -> { browseHomeContact(next = true); return }
                VoiceCommand.PreviousContact -> { browseHomeContact(next = false); return }
                is VoiceCommand.SearchContact -> {
                    // The search text comes from the SearchContact command itself.
                    performSearchFromHome(intent.type.command.query); return
                }
                VoiceCommand.RepeatContact -> { repeatHomeContact(); return }
                // Rien à quitter depuis l'accueil.
                VoiceCommand.QuitContacts, VoiceCommand.GoBack, VoiceCommand.GoHome -> return
                VoiceCommand.WhatCanISay -> { announceMainCommands(); return }
                VoiceCommand.LearnToUse -> {
                    // Apprentissage des gestes et réponses rapides.
                    _navigationEvent.value = CompanionHomeNavigationEvent.OpenGestureTraining
                    return
                }
                // Commandes d'appareil : annoncées sans passer par le contrôleur.
                VoiceCommand.BatteryLevel -> {
                    speak(deviceStatusReader.buildBatteryAnnouncement()); return
                }
                VoiceCommand.NetworkStatus -> {
                    speak(deviceStatusReader.buildNetworkAnnouncement()); return
                }
                VoiceCommand.WhatTime -> { speak(buildTimeAnnouncement()); return }
                VoiceCommand.WhatDay -> { speak(buildDayAnnouncement()); return }
                VoiceCommand.Repeat -> { repeatLastAnnouncement(); return }
                else -> Unit
            }
        }
        // Reached for non-legacy intents, for legacy commands not listed above, and for every
        // intent while the state is not Idle.
        runCompanionController(intent)
    }

    private suspend fun runCompanionController(
        intent: CompanionIntent,
    ) {
        // All inputs are read fresh on each turn, so changes to favorites, settings or the profile
        // take effect on the next request.
        val favorites = favoriteContactsRepository.getFavorites()
        val relationships = relationshipRepository.getRelationships()
        val lastCall = callHistoryRepository.getLastCall()
        val settings = caregiverSettingsRepository.getSettings()
        val profile = companionProfileRepository.getProfile()
        val helpContact = contactResolver.helpContact()
        // A single timestamp serves memory expiry, the controller context and the call
        // bookkeeping, so they all agree within one turn.
        val now = System.currentTimeMillis()

        // Drop an expired mini-memory before the controller reads it.
        if (conversationMemory.isExpired(now)) conversationMemory = ConversationMemory.empty()

        // The last call's number is looked up among the contacts. If no contact matches, the name
        // from the call history is used and the contact id stays null.
        val lastCallContact = lastCall?.phoneNumber?.let { contactResolver.findByPhoneNumber(it) }
        val lastCallContext = ContactContext(
            lastCallerContactId = lastCallContact?.id,
            lastCallerContactName = lastCallContact?.displayName ?: lastCall?.displayName,
            lastCallerTimestampEpochMillis = lastCall?.timestampEpochMillis,
        )

        val context = CompanionController.Context(
            favorites = favorites,
            relationships = relationships,
            lastCall = lastCall,
            helpContact = helpContact,
            requireConfirmation = settings.confirmBeforeCall,
            immediateHelpWithoutConfirmation = settings.immediateHelpCallWithoutConfirmation,
            conversationMemory = conversationMemory,
            contactContext = lastCallContext,
            phoneContext = currentPhoneContext(),
            nowEpochMillis = now,
            slowerSpeechRequestCount = profile.slowerSpeechRequestCount,
        )

        // The transition is computed from the state before this turn.
        val transition = companionController.handle(intent, _uiState.value.companionState, context)
        // The new state is stored before any effect runs, so the effects and the reply's
        // relistening decision follow the updated state.
        _uiState.value = _uiState.value.copy(companionState = transition.newState)

        // Each Speak effect overwrites this message, and WhatsApp outcomes overwrite it too. Only
        // the last message set, in effect order, is spoken.
        var spokenMessage: String? = null
        transition.effects.forEach { effect ->
            when (effect) {
                is CompanionEffect.Speak -> spokenMessage = effect.message
                is CompanionEffect.PlaceCall -> {
                    outgoingCallLauncher.placeCall(
                        effect.contact.phoneNumber,
                        startWithSpeakerphone = settings.autoSpeakerEnabled,
                    )
                    // Profile and habit bookkeeping run as soon as placeCall has been invoked,
                    // with no result check, unlike the WhatsApp branch.
                    onCallPlaced(
                        contactId = effect.contact.id,
                        contactName = effect.contact.displayName,
                        channel = CallChannel.PHONE,
                        profile = profile,
                        nowEpochMillis = now,
                    )
                }
                is CompanionEffect.RedialCall -> {
                    // A blank number skips the call. Redials never run onCallPlaced, so they
                    // update neither the profile nor habit learning.
                    if (effect.phoneNumber.isNotBlank()) {
                        outgoingCallLauncher.placeCall(
                            effect.phoneNumber,
                            startWithSpeakerphone = settings.autoSpeakerEnabled,
                        )
                    }
                }
                is CompanionEffect.OpenWhatsApp -> {
                    // The WhatsApp number is used only when it is non-null and non-blank;
                    // otherwise the regular phone number is used.
                    val number = effect.contact.whatsappNumber?.takeIf { it.isNotBlank() }
                        ?: effect.contact.phoneNumber
                    when (whatsAppContactLauncher.openChat(number)) {
                        // Only an opened chat counts as a placed contact for the profile and habit
                        // learning. Every outcome replaces the spoken message.
                        WhatsAppLaunchResult.ChatOpened -> {
                            onCallPlaced(
                                contactId = effect.contact.id,
                                contactName = effect.contact.displayName,
                                channel = CallChannel.WHATSAPP,
                                profile = profile,
                                nowEpochMillis = now,
                            )
                            spokenMessage = CompanionPhrases.whatsAppChatOpened(effect.contact.displayName)
                        }
                        WhatsAppLaunchResult.NotInstalled ->
                            spokenMessage = CompanionPhrases.whatsAppNotInstalled()
                        WhatsAppLaunchResult.InvalidNumber ->
                            spokenMessage = CompanionPhrases.whatsAppInvalidNumber(effect.contact.displayName)
                        WhatsAppLaunchResult.Failed ->
                            spokenMessage = "L'ouverture de WhatsApp a échoué."
                    }
                }
                is CompanionEffect.AdjustSpeechRate -> {
                    val current = voiceFeedbackManager.currentSpeechRate()
                    // For example, a rate of 1.25 made faster becomes 1.35 and is clamped to 1.3,
                    // and a rate of 0.55 made slower becomes 0.45 and is clamped to 0.5. The pitch
                    // from settings is sent again with the new rate.
                    val step = if (effect.slower) -0.1f else 0.1f
                    voiceFeedbackManager.updateVoiceSettings(
                        rate = (current + step).coerceIn(0.5f, 1.3f),
                        pitch = settings.speechPitch,
                    )
                }
                is CompanionEffect.AdjustVolume -> {
                    val current = voiceFeedbackManager.currentSpeechVolume()
                    // Each request moves the volume by 0.15 from its current value, for example
                    // 0.5 becomes 0.65 when louder.
                    voiceFeedbackManager.updateSpeechVolume(
                        volume = current + if (effect.louder) 0.15f else -0.15f,
                    )
                }
                is CompanionEffect.StopSpeaking -> voiceFeedbackManager.interrupt()
                is CompanionEffect.DelegateToLegacyEngine -> {
                    // Nothing to do on this screen.
                }
                is CompanionEffect.RememberContact -> {
                    // The memory is replaced by a copy that holds the contact and this turn's
                    // timestamp. The next turn passes it to the controller unless it has expired
                    // by then.
                    conversationMemory = conversationMemory.withContact(
                        contactId = effect.contactId,
                        contactName = effect.contactName,
                        nowEpochMillis = now,
                    )
                }
                is CompanionEffect.ClearConversationMemory -> {
                    // The returned memory replaces the current one for all later turns.
                    conversationMemory = conversationMemory.clearedAfterSensitiveAction()
                }
                is CompanionEffect.IncrementSlowerSpeechRequestCount -> {
                    // The increment reads the stored profile inside the update lambda, not the
                    // profile snapshot loaded at the start of this turn.
                    companionProfileRepository.updateProfile { current ->
                        current.copy(slowerSpeechRequestCount = current.slowerSpeechRequestCount + 1)
                    }
                }
                is CompanionEffect.PersistSpeechRatePreference -> {
                    // Persists the rate as it stands now, after any AdjustSpeechRate earlier in
                    // the same effect list, clamped to the same range of 0.5 to 1.3.
                    val persisted = voiceFeedbackManager.currentSpeechRate().coerceIn(0.5f, 1.3f)
                    caregiverSettingsRepository.updateSettings { current ->
                        current.copy(speechRate = persisted)
                    }
                }
                is CompanionEffect.SaveHabitDecision -> {
                    learnPreferenceUseCase.recordDecision(
                        proposal = effect.proposal,
                        accepted = effect.accepted,
                        alwaysAsk = effect.alwaysAsk,
                    )
                }
            }
        }

        // Idle and Cancelled end the exchange. Any other new state reopens the microphone after
        // the reply has been spoken.
        val shouldContinueListening = transition.newState !is CompanionState.Idle &&
            transition.newState !is CompanionState.Cancelled
        // Without a message, nothing is said and listening does not restart. With one, the retry
        // is restored so a failed recognition of the user's answer gets one automatic re-listen.
        spokenMessage?.let { message ->
            retriesLeftThisSession = 1
            speak(message, startListeningAfter = shouldContinueListening)
        }
    }

    /** Bookkeeping after a call/WhatsApp was actually placed: profile memory + habit learning. */
    private suspend fun onCallPlaced(
        contactId: String,
        contactName: String,
        channel: CallChannel,
        profile: UserCompanionProfile,
        nowEpochMillis: Long,
    ) {
        // Uses the turn's timestamp rather than reading the clock again.
        companionProfileRepository.updateProfile { current ->
            current.copy(
                lastInteractionEpochMillis = nowEpochMillis,
                lastCalledContactId = contactId,
                lastCalledContactName = contactName,
                lastUsedChannel = channel,
                lastSuccessfulAction = "call",
            )
        }
        // privacyMode comes from the profile snapshot read before the effects ran, not from the
        // profile just updated.
        learnPreferenceUseCase.recordCallAndMaybePropose(
            contactId = contactId,
            contactName = contactName,
            channel = channel,
            privacyMode = profile.privacyMode,
            nowEpochMillis = nowEpochMillis,
        )
    }

    /** Snapshot of the live call state for the companion controller. */
    private fun currentPhoneContext(): PhoneContext {
        // The call state is read once, so call changes after this point are not reflected in the
        // context.
        val call = callController.state.value
        // Each CallUiPhase maps to exactly one CallState. Since this when is an expression with no
        // else, a new phase fails to compile until it is mapped here.
        val phase = when (call.phase) {
            CallUiPhase.NONE -> CallState.NONE
            CallUiPhase.RINGING -> CallState.INCOMING
            CallUiPhase.DIALING -> CallState.OUTGOING
            CallUiPhase.ACTIVE -> CallState.ACTIVE
            CallUiPhase.DISCONNECTED -> CallState.ENDED
        }
        // The network counts as available for any network type other than NONE.
        return PhoneContext(
            callState = phase,
            activeCallContactName = call.displayName,
            networkAvailable = deviceStatusReader.networkType() != DeviceStatusReader.NetworkType.NONE,
            airplaneModeOn = deviceStatusReader.isAirplaneModeOn(),
            speakerOn = call.isSpeakerOn,
            microphoneMuted = call.isMuted,
        )
    }

    /** Recherche lancée depuis l'accueil ; un résultat unique passe par le contrôleur. */
    private suspend fun performSearchFromHome(query: String) {
        val favorites = favoriteContactsRepository.getFavorites()
        val result = searchContactUseCase.search(query, favorites)
        // Exactly one match becomes a call-by-reference intent for the matched display name. No
        // match, several matches or any non-Results outcome is only announced.
        if (result is SearchResult.Results && result.matches.size == 1) {
            // The positional arguments after the type are 1.0, false and the original search
            // query.
            val intent = CompanionIntent(
                CompanionIntentType.CallByReference(
                    result.matches.first().displayName,
                ),
                1.0,
                false,
                query,
            )
            runCompanionController(intent)
        } else {
            speak(searchContactUseCase.buildAnnouncement(result, query))
        }
    }

    /** "Quelle heure est-il ?" — annoncé sans passer par le contrôleur. */
    private fun buildTimeAnnouncement(): String {
        // For example, 9:07 in the morning gives "Il est 09h07."
        val time = SimpleDateFormat("HH'h'mm", Locale.FRANCE).format(Date())
        return "Il est $time."
    }

    /** "Quel jour sommes-nous ?" — annoncé sans passer par le contrôleur. */
    private fun buildDayAnnouncement(): String {
        // Uses full French weekday and month names, with the day of the month unpadded.
        val date = SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).format(Date())
        return "Nous sommes le $date."
    }

    /* ─────────────────────────── TTS ─────────────────────────── */

    private fun speak(
        message: String,
        startListeningAfter: Boolean = false,
        /** False quand le message ne doit pas devenir la dernière annonce répétable. */
        recordAnnouncement: Boolean = true,
    ) {
        // statusMessage always shows the new message, while lastAnnouncement changes only when
        // recordAnnouncement is true.
        _uiState.value = _uiState.value.copy(
            statusMessage = message,
            // Sans enregistrement, la dernière annonce reste inchangée.
            lastAnnouncement = if (recordAnnouncement) message else _uiState.value.lastAnnouncement,
        )
        // interruptCurrent cuts off any speech in progress, so the newest message is the one
        // heard.
        voiceFeedbackManager.speak(message, interruptCurrent = true)
        if (startListeningAfter) {
            // Wait until the TTS has started and then finished speaking before
            // reopening the mic.
            viewModelScope.launch {
                // Waiting for true first avoids reading an isSpeaking value that is still false
                // before the new utterance starts, which would reopen the microphone too early.
                // The second wait holds until speech ends.
                voiceFeedbackManager.isSpeaking
                    .first { speaking -> speaking }
                voiceFeedbackManager.isSpeaking
                    .first { speaking -> !speaking }
                startListening()
            }
        }
    }

    /**
     * Releases the speech recognizer when the view model is cleared. Coroutines in viewModelScope
     * are cancelled by the framework.
     */
    override fun onCleared() {
        speechRecognitionManager.destroy()
        super.onCleared()
    }

    /**
     * Holds the same wording that announceMainCommands speaks.
     */
    companion object {
        // Commandes vocales principales, annoncées à la demande.
        const val MSG_MAIN_COMMANDS =
            "Vous pouvez dire : appelle, suivi d'un prénom. " +
                "Ou bien : rappelle. Aide-moi. Ouvre mes contacts. Quelle heure est-il. " +
                "Vous pouvez aussi glisser le doigt pour changer de contact, " +
                "ou toucher une fois l'écran pour parler."
    }
}
