package fr.dorvoza.app.feature.papa

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.contacts.ContactResolver
import fr.dorvoza.app.core.gestures.GestureCommand
import fr.dorvoza.app.core.gestures.GestureFeedback
import fr.dorvoza.app.core.speech.SpeechRecognitionManager
import fr.dorvoza.app.core.system.DeviceStatusReader
import fr.dorvoza.app.core.telecom.OutgoingCallLauncher
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.core.vibration.VibrationController
import fr.dorvoza.app.core.whatsapp.WhatsAppContactLauncher
import fr.dorvoza.app.core.whatsapp.WhatsAppLaunchResult
import fr.dorvoza.app.domain.contacts.BrowseContactsUseCase
import fr.dorvoza.app.domain.contacts.SearchContactUseCase
import fr.dorvoza.app.domain.contacts.SearchResult
import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.repository.CallHistoryRepository
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import fr.dorvoza.app.domain.usecase.ConversationEffect
import fr.dorvoza.app.domain.usecase.ConversationState
import fr.dorvoza.app.domain.usecase.VoiceInteractionEngine
import fr.dorvoza.app.domain.voicecommands.VoiceCommand
import fr.dorvoza.app.domain.voicecommands.VoiceCommandParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Cerveau de l'écran principal Papa.
 *
 * FONCTIONNEMENT :
 *  1. Le geste est pris en compte aussitôt (vibration immédiate).
 *  2. L'écoute ne commence qu'APRÈS la fin de l'annonce vocale, jamais
 *     en même temps (micro et TTS ne jouent pas ensemble).
 *  3. Le texte reconnu est analysé via [VoiceCommandParser.parse], puis
 *     les commandes de l'accueil sont traitées sur place et les autres
 *     sont confiées au moteur conversationnel.
 */
class PapaHomeViewModel(
    private val voiceCommandParser: VoiceCommandParser,
    private val voiceInteractionEngine: VoiceInteractionEngine,
    private val speechRecognitionManager: SpeechRecognitionManager,
    private val voiceFeedbackManager: VoiceFeedbackManager,
    private val outgoingCallLauncher: OutgoingCallLauncher,
    private val whatsAppContactLauncher: WhatsAppContactLauncher,
    private val favoriteContactsRepository: FavoriteContactsRepository,
    private val callHistoryRepository: CallHistoryRepository,
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
    private val contactResolver: ContactResolver,
    private val browseContactsUseCase: BrowseContactsUseCase,
    private val searchContactUseCase: SearchContactUseCase,
    private val deviceStatusReader: DeviceStatusReader,
    private val vibrationController: VibrationController
) : ViewModel() {

    /** Index du contact courant pendant la navigation vocale depuis l'accueil. */
    private var homeContactIndex: Int = 0

    private val _uiState = MutableStateFlow(PapaHomeUiState())
    val uiState: StateFlow<PapaHomeUiState> = _uiState

    /** Evénement de navigation émis vers l'UI. */
    private val _navigationEvent = MutableStateFlow<PapaHomeNavigationEvent?>(null)
    val navigationEvent: StateFlow<PapaHomeNavigationEvent?> = _navigationEvent

    /**
     * The UI must call this after handling an event. Otherwise the StateFlow keeps it, and a
     * collector that resubscribes navigates again. Setting the same event twice in a row does not
     * emit again.
     */
    fun consumeNavigationEvent() { _navigationEvent.value = null }

    /** Intention en cours lorsqu'une écoute est (re)lancée. */
    private var pendingListenIntent: ListeningIntent = ListeningIntent.GENERAL_COMMAND

    /**
     * Nombre restant de relances autorisées pendant la session d'écoute
     * en cours. Remis à 1 au lancement de chaque écoute volontaire.
     */
    private var retriesLeftThisSession: Int = 1

    fun announceWelcome() {
        viewModelScope.launch {
            val settings = caregiverSettingsRepository.getSettings()
            // Settings and battery level are read once at the welcome and are not refreshed here
            // afterwards.
            _uiState.value = _uiState.value.copy(
                userFirstName = settings.userFirstName,
                batteryLevelPercent = deviceStatusReader.batteryLevelPercent()
            )
            // A blank first name gives the generic greeting instead of "Bonjour" with an empty
            // name.
            val greeting = if (settings.userFirstName.isNotBlank()) {
                "Bonjour ${settings.userFirstName}. Allô Papa est prêt. " +
                    "Touchez une fois l'écran et parlez."
            } else {
                "Allô Papa est prêt. Touchez une fois l'écran et parlez."
            }
            speak(greeting)
        }
    }

    /** Traite un geste reconnu sur l'écran. */
    fun onGestureResolved(command: GestureCommand) {
        // Vibration immédiate, déclenchée avant tout le reste pour
        // confirmer que le geste a bien été pris en compte.
        vibrationController.vibrateForCue(GestureFeedback.hapticCueFor(command))

        when (command) {
            GestureCommand.ToggleListening -> onTalkButtonPressed()
            GestureCommand.AnnounceMainCommands -> announceMainCommands()
            GestureCommand.OpenVoiceContacts -> navigateToContacts()
            GestureCommand.RequestHelpCall -> requestHelpCall()
            GestureCommand.RepeatLastAnnouncement -> repeatLastAnnouncement()
            GestureCommand.AnnounceStatus -> announceDeviceStatus()
            GestureCommand.NextContact -> browseHomeContact(next = true)
            GestureCommand.PreviousContact -> browseHomeContact(next = false)
            // Confirm and Cancel always go to the engine, even in Idle. The engine decides what
            // they mean in each state.
            GestureCommand.Confirm -> viewModelScope.launch {
                runEngine(VoiceCommand.Confirm)
            }
            GestureCommand.CancelAction -> viewModelScope.launch {
                runEngine(VoiceCommand.Cancel)
            }
            // The other commands belong to the call, contacts and training screens.
            else -> Unit
        }
    }

    fun onTalkButtonPressed() {
        pendingListenIntent = ListeningIntent.GENERAL_COMMAND
        // Each touch grants one automatic retry and clears any channel-selection intent, so a new
        // session always starts as a general command.
        retriesLeftThisSession = 1
        startListening()
    }

    private fun requestHelpCall() {
        viewModelScope.launch {
            runEngine(VoiceCommand.HelpMe)
        }
    }

    private fun announceMainCommands() {
        speak(MSG_MAIN_COMMANDS)
    }

    private fun repeatLastAnnouncement() {
        // Ne réénonce PAS le message de répétition lui-même : on rejoue
        // le dernier message métier connu, sans le réécraser dans
        // lastAnnouncement (c'est justement la source que l'on veut
        // rejouer tant que rien de nouveau n'a été dit).
        val lastMessage = _uiState.value.lastAnnouncement
        // recordAnnouncement = false keeps lastAnnouncement unchanged, so repeating twice still
        // plays the last real message rather than the fallback.
        speak(lastMessage.ifBlank { MSG_NOTHING_TO_REPEAT }, recordAnnouncement = false)
    }

    private fun announceDeviceStatus() {
        // The "HH'h'mm" format uses literal quoting, so 9:05 gives "09h05".
        val time = SimpleDateFormat("HH'h'mm", Locale.FRANCE).format(Date())
        speak(deviceStatusReader.buildStatusAnnouncement(hourFormatted = time))
    }

    /**
     * Demande de navigation vers l'écran Mes contacts vocaux.
     * Signalée à l'UI via [PapaHomeNavigationEvent.OpenVoiceContacts].
     */
    private fun navigateToContacts() {
        _navigationEvent.value = PapaHomeNavigationEvent.OpenVoiceContacts
    }

    /** Navigation vocale depuis l'accueil (suivant / précédent). */
    private fun browseHomeContact(next: Boolean) {
        // The favorites are read again on each swipe. Two fast swipes start two coroutines, and
        // the later one to finish writes homeContactIndex last.
        viewModelScope.launch {
            val favorites = favoriteContactsRepository.getFavorites()
            val (newIndex, result) = if (next) {
                browseContactsUseCase.next(favorites, homeContactIndex)
            } else {
                browseContactsUseCase.previous(favorites, homeContactIndex)
            }
            // The index comes from the use case, so any wrapping or clamping for the list's ends
            // happens there. The index is not reset when the favorites change.
            homeContactIndex = newIndex
            speak(browseContactsUseCase.buildAnnouncement(result))
        }
    }

    private fun startListening() {
        // Without an engine, the user is told to use gestures, and isListening stays false.
        if (!speechRecognitionManager.isRecognitionAvailable()) {
            speak(MSG_NO_SPEECH_ENGINE)
            return
        }
        // isListening is set before the recognizer starts. Each Result, NoMatch or Error sets it
        // back to false. The other events leave it as it is.
        _uiState.value = _uiState.value.copy(isListening = true)
        speechRecognitionManager.startListening { event ->
            onRecognitionEvent(event)
        }
    }

    private fun onRecognitionEvent(event: SpeechRecognitionManager.Event) {
        when (event) {
            is SpeechRecognitionManager.Event.Result -> {
                _uiState.value = _uiState.value.copy(isListening = false)
                // A successful recognition restores the single retry, so the next failure can
                // relaunch listening once more.
                retriesLeftThisSession = 1 // bonne compréhension: la prochaine session repart à zéro
                handleRecognizedText(event.text)
            }
            SpeechRecognitionManager.Event.NoMatch,
            is SpeechRecognitionManager.Event.Error -> handleRecognitionFailure()
            SpeechRecognitionManager.Event.ListeningStarted,
            SpeechRecognitionManager.Event.ListeningEnded,
            SpeechRecognitionManager.Event.BeginningOfSpeech,
            is SpeechRecognitionManager.Event.RmsChanged,
            is SpeechRecognitionManager.Event.PartialResult,
            is SpeechRecognitionManager.Event.EngineSelected -> Unit
        }
    }

    /** Relance automatique prudente, 1 seule relance maximum par session. */
    private fun handleRecognitionFailure() {
        _uiState.value = _uiState.value.copy(isListening = false)
        // With 1 retry left, the first failure speaks and listens again, and the count drops to 0.
        // A second failure in a row only speaks. The count goes back to 1 only after a result, a
        // new touch, or an engine message.
        if (retriesLeftThisSession > 0) {
            retriesLeftThisSession--
            speak(MSG_NOT_UNDERSTOOD, startListeningAfter = true)
        } else {
            speak(MSG_NOT_UNDERSTOOD)
        }
    }

    private fun handleRecognizedText(rawText: String) {
        val command = when (pendingListenIntent) {
            ListeningIntent.GENERAL_COMMAND -> voiceCommandParser.parse(rawText)
            ListeningIntent.CHANNEL_SELECTION -> {
                // Les termes spécifiques du choix de canal sont testés
                // en priorité, puis les termes généraux ("aide-moi")
                // restent possibles au lieu d'être ignorés.
                when (voiceCommandParser.parseChannelReply(rawText)) {
                    CallChannel.PHONE -> VoiceCommand.ChannelPhone
                    CallChannel.WHATSAPP -> VoiceCommand.ChannelWhatsApp
                    null -> voiceCommandParser.parse(rawText)
                }
            }
        }
        // Parsing is synchronous, but the handling runs in a coroutine because the repository
        // reads and the engine are suspend calls.
        viewModelScope.launch { processCommand(command) }
    }

    /**
     * Interception au niveau de l'accueil : les commandes de navigation
     * (ouvrir les contacts, suivant, cherche) et les informations rapides
     * sont traitées AVANT l'appel au moteur conversationnel.
     * Le moteur reste la source de vérité pour appel/WhatsApp/confirmation.
     */
    private suspend fun processCommand(command: VoiceCommand) {
        // The home shortcuts apply only when no conversation is under way. During a confirmation
        // or a channel choice, the same commands all go to the engine, which owns that state.
        if (_uiState.value.conversationState is ConversationState.Idle) {
            when (command) {
                VoiceCommand.OpenContacts, VoiceCommand.MyFavorites -> {
                    navigateToContacts(); return
                }
                VoiceCommand.NextContact -> { browseHomeContact(true); return }
                VoiceCommand.PreviousContact -> { browseHomeContact(false); return }
                is VoiceCommand.SearchContact -> {
                    performSearchFromHome(command.query); return
                }
                VoiceCommand.RepeatContact -> { repeatHomeContact(); return }
                // Rien à quitter depuis l'accueil : on reste sur place.
                VoiceCommand.QuitContacts,
                VoiceCommand.GoBack, VoiceCommand.GoHome -> return
                // Aide et informations rapides, traitées sans le moteur.
                VoiceCommand.WhatCanISay -> { announceMainCommands(); return }
                VoiceCommand.LearnToUse -> {
                    _navigationEvent.value = PapaHomeNavigationEvent.OpenGestureTraining
                    return
                }
                VoiceCommand.BatteryLevel -> {
                    speak(deviceStatusReader.buildBatteryAnnouncement()); return
                }
                VoiceCommand.NetworkStatus -> {
                    speak(deviceStatusReader.buildNetworkAnnouncement()); return
                }
                VoiceCommand.WhatTime -> { speak(buildTimeAnnouncement()); return }
                VoiceCommand.WhatDay -> { speak(buildDayAnnouncement()); return }
                VoiceCommand.Repeat -> {
                    // À l'accueil, "répète" rejoue le dernier message
                    // métier sans le réécraser (comme le geste de répétition).
                    val lastMessage = _uiState.value.lastAnnouncement
                    speak(
                        lastMessage.ifBlank { MSG_NOTHING_TO_REPEAT },
                        recordAnnouncement = false
                    )
                    return
                }
                else -> Unit
            }
        }
        runEngine(command)
    }

    private suspend fun performSearchFromHome(query: String) {
        val favorites = favoriteContactsRepository.getFavorites()
        val result = searchContactUseCase.search(query, favorites)
        // Both non-Results outcomes and zero or several matches are only announced. An exact
        // single match is needed before any call is started.
        if (result !is SearchResult.Results || result.matches.size != 1) {
            // Aucun ou plusieurs résultats: on annonce simplement.
            // L'accueil ne parcourt pas Contacts: pas de navigation.
            speak(searchContactUseCase.buildAnnouncement(result, query))
            return
        }
        // Un contact précis trouvé: le moteur gère l'appel/WhatsApp
        // (et la confirmation si activée).
        val contact = result.matches.first()
        // The engine receives the display name, not the contact, and finds it again in its own
        // favorites list.
        runEngine(VoiceCommand.CallContact(contact.displayName))
    }

    private suspend fun repeatHomeContact() {
        val favorites = favoriteContactsRepository.getFavorites()
        val result = browseContactsUseCase.current(favorites, homeContactIndex)
        speak(browseContactsUseCase.buildAnnouncement(result))
    }

    private suspend fun runEngine(command: VoiceCommand) {
        val favorites = favoriteContactsRepository.getFavorites()
        val lastCall = callHistoryRepository.getLastCall()
        val settings = caregiverSettingsRepository.getSettings()
        val context = VoiceInteractionEngine.Context(
            favorites = favorites,
            lastCall = lastCall,
            helpContact = contactResolver.helpContact(),
            requireConfirmation = settings.confirmBeforeCall,
            immediateHelpWithoutConfirmation =
                settings.immediateHelpCallWithoutConfirmation
        )
        val transition = voiceInteractionEngine.handle(
            command = command,
            state = _uiState.value.conversationState,
            context = context
        )

        // The new state is stored before the effects run. The messages and the intent chosen below
        // follow the transition even if a launcher call fails.
        _uiState.value = _uiState.value.copy(conversationState = transition.newState)

        var finalMessage: String? = null
        for (effect in transition.effects) {
            when (effect) {
                is ConversationEffect.Speak -> finalMessage = effect.message
                is ConversationEffect.PlaceCall -> {
                    outgoingCallLauncher.placeCall(
                        phoneNumber = effect.contact.phoneNumber,
                        startWithSpeakerphone = settings.autoSpeakerEnabled
                    )
                }
                is ConversationEffect.RedialCall -> {
                    // Rappeler le dernier appelant, si son numéro est connu.
                    effect.entry.phoneNumber?.let { lastNumber ->
                        outgoingCallLauncher.placeCall(
                            phoneNumber = lastNumber,
                            startWithSpeakerphone = settings.autoSpeakerEnabled
                        )
                    }
                }
                is ConversationEffect.OpenWhatsApp -> {
                    // A blank WhatsApp number counts as missing, so the phone number is used. If
                    // both are absent, null goes to the launcher.
                    val targetNumber = effect.contact.whatsappNumber?.takeIf { it.isNotBlank() }
                        ?: effect.contact.phoneNumber
                    val launchResult = whatsAppContactLauncher.openChat(targetNumber)
                    finalMessage = when (launchResult) {
                        WhatsAppLaunchResult.ChatOpened ->
                            "WhatsApp est ouvert sur ${effect.contact.displayName}. " +
                                "Vous pouvez appuyer sur le bouton d'appel affiché par WhatsApp."
                        WhatsAppLaunchResult.NotInstalled ->
                            "WhatsApp n'est pas disponible sur ce téléphone. " +
                                "Voulez-vous appeler par téléphone à la place ?"
                        WhatsAppLaunchResult.InvalidNumber ->
                            "Le numéro WhatsApp de ${effect.contact.displayName} " +
                                "n'est pas valide. Un aidant doit le corriger."
                        WhatsAppLaunchResult.Failed ->
                            "L'ouverture de WhatsApp a échoué."
                    }
                }
            }
        }

        // L'écoute ne repart qu'après la FIN de l'annonce vocale (le
        // ViewModel l'attend déjà dans speak()): on note simplement
        // l'intention ciblée par la prochaine session d'écoute.
        pendingListenIntent = if (transition.newState is ConversationState.AwaitingChannelSelection) {
            ListeningIntent.CHANNEL_SELECTION
        } else {
            ListeningIntent.GENERAL_COMMAND
        }

        // Listening reopens by itself only while a conversation is in progress, so the next reply
        // can be heard. Once back in Idle, a new touch is needed to speak.
        val shouldStartListening = transition.newState !is ConversationState.Idle
        // The UI message, lastAnnouncement and any restart of listening depend only on the last
        // Speak effect. An OpenWhatsApp effect that comes later replaces it. With no message,
        // listening never restarts, even if the new state is not Idle.
        finalMessage?.let {
            // Le dernier message produit est annoncé et mémorisé pour
            // "répète"; la relance prudente repart à 1 pour la suite.
            retriesLeftThisSession = 1
            speak(it, startListeningAfter = shouldStartListening)
        }
    }

    private fun buildTimeAnnouncement(): String {
        // The same format as the status: 14:30 gives "14h30". The French locale is fixed, whatever
        // the device language.
        val formatted = SimpleDateFormat("HH'h'mm", Locale.FRANCE).format(Date())
        return "Il est $formatted."
    }

    private fun buildDayAnnouncement(): String {
        // This gives full French names, for example "lundi 3 mars". Only the day of the month is
        // unpadded.
        val formatted = SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).format(Date())
        return "Nous sommes le $formatted."
    }

    /**
     * L'écoute ne redémarre jamais en même temps que la voix du
     * téléphone.
     */
    private fun speak(
        message: String,
        startListeningAfter: Boolean = false,
        recordAnnouncement: Boolean = true
    ) {
        _uiState.value = _uiState.value.copy(
            statusMessage = message,
            // La répétition elle-même ne réécrit pas la phrase mémorisée
            // pour le geste "rejouer".
            lastAnnouncement = if (recordAnnouncement) message
                else _uiState.value.lastAnnouncement
        )
        voiceFeedbackManager.speak(message, true)
        if (startListeningAfter) {
            // The wait runs in its own coroutine, so speak() returns right away. Callers must not
            // assume listening has restarted when speak() returns.
            viewModelScope.launch {
                // On attend la fin de l'annonce PUIS on (re)démarre
                // l'écoute: micro et TTS ne jouent jamais ensemble.
                voiceFeedbackManager.isSpeaking.first { it }
                voiceFeedbackManager.isSpeaking.first { !it }
                startListening()
            }
        }
    }

    override fun onCleared() {
        // The recognizer is released when the ViewModel is cleared. Coroutines in viewModelScope
        // are cancelled, including any wait for the end of speech.
        speechRecognitionManager.destroy()
        super.onCleared()
    }

    companion object {
        const val DEFAULT_STATUS =
            "Allô Papa est prêt. Touchez une fois l'écran et parlez."
        const val MSG_MAIN_COMMANDS =
            "Vous pouvez dire : appelle, suivi d'un prénom. " +
                "Ou bien : rappelle. " +
                "Aide-moi. " +
                "Ouvre mes contacts. " +
                "Quelle heure est-il. " +
                "Vous pouvez aussi glisser le doigt pour changer de contact, " +
                "ou toucher une fois l'écran pour parler."
        const val MSG_NOTHING_TO_REPEAT = "Il n'y a rien à répéter pour le moment."
        const val MSG_NOT_UNDERSTOOD =
            "Je n'ai pas compris. " +
                "Vous pouvez dire : appelle suivi du prénom, rappelle, ou aide-moi."
        const val MSG_NO_SPEECH_ENGINE =
            "La reconnaissance vocale n'est pas disponible sur cet appareil pour le moment. " +
                "Utilisez les gestes sur l'écran."
    }
}
