/*
 * Runs a screen that moves through a favourites list and starts calls, driven both by resolved
 * gestures and by recognised speech. Each input either moves, searches or exits locally or goes to
 * VoiceInteractionEngine.handle. The engine's new state is stored in the UI state, and its effects
 * become speech, phone calls or WhatsApp chats. The methods share favorites, listeningMode and the
 * currentIndex and conversationState in _uiState. onEnter must run first, or every move works on
 * an empty list, and spoken prompts can reopen the microphone once speech output ends.
 */
package fr.dorvoza.app.feature.contactsvoice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.gestures.GestureCommand
import fr.dorvoza.app.core.gestures.GestureFeedback
import fr.dorvoza.app.core.speech.SpeechRecognitionManager
import fr.dorvoza.app.core.telecom.OutgoingCallLauncher
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.core.vibration.VibrationController
import fr.dorvoza.app.core.whatsapp.WhatsAppContactLauncher
import fr.dorvoza.app.core.whatsapp.WhatsAppLaunchResult
import fr.dorvoza.app.domain.contacts.BrowseContactsUseCase
import fr.dorvoza.app.domain.contacts.BrowseResult
import fr.dorvoza.app.domain.contacts.SearchContactUseCase
import fr.dorvoza.app.domain.contacts.SearchResult
import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.repository.CallHistoryRepository
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import fr.dorvoza.app.domain.usecase.ConversationEffect
import fr.dorvoza.app.domain.usecase.ConversationState
import fr.dorvoza.app.domain.usecase.VoiceInteractionEngine
import fr.dorvoza.app.domain.voicecommands.VoiceCommand
import fr.dorvoza.app.domain.voicecommands.VoiceCommandParser
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Drives the voice contacts screen: browsing of the favourites list,
 * search, and the call flow.
 *
 * Two input layers are wired:
 *  - Gesture layer ([onGestureResolved]): next/previous/first/call/confirm/
 *    cancel/repeat, available even when speech recognition is not.
 *  - Spoken command layer ([onTalkPressed]): while idle, browse/search
 *    commands are handled directly, everything else is forwarded to
 *    [VoiceInteractionEngine].
 */
class VoiceContactsViewModel(
    private val favoriteContactsRepository: FavoriteContactsRepository,
    private val callHistoryRepository: CallHistoryRepository,
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
    private val browseContactsUseCase: BrowseContactsUseCase,
    private val searchContactUseCase: SearchContactUseCase,
    private val voiceInteractionEngine: VoiceInteractionEngine,
    private val voiceCommandParser: VoiceCommandParser,
    private val voiceFeedbackManager: VoiceFeedbackManager,
    private val speechRecognitionManager: SpeechRecognitionManager,
    private val vibrationController: VibrationController,
    private val outgoingCallLauncher: OutgoingCallLauncher,
    private val whatsAppContactLauncher: WhatsAppContactLauncher
) : ViewModel() {

    /**
     * Each update copies the current value, so fields not named in copy keep their previous
     * contents.
     */
    private val _uiState = MutableStateFlow(VoiceContactsUiState())
    val uiState: StateFlow<VoiceContactsUiState> = _uiState

    /**
     * Because a StateFlow skips equal values, the screen must call consumeNavigationEvent after
     * handling Exit, or a later Exit will not be seen again.
     */
    private val _navigationEvent = MutableStateFlow<VoiceContactsNavigationEvent?>(null)
    val navigationEvent: StateFlow<VoiceContactsNavigationEvent?> = _navigationEvent

    // Favourites loaded when the screen is entered.
    private var favorites: List<FavoriteContact> = emptyList()

    /**
     * Chooses how the next recognised text is parsed. It is set by onTalkPressed and
     * chooseChannelExplicitly, and after every engine transition in runEngine.
     */
    private var listeningMode: ListeningMode = ListeningMode.GENERAL

    fun consumeNavigationEvent() {
        _navigationEvent.value = null
    }

    /**
     * Index 0 is used even for an empty list. applyBrowseResult then stores a null contact when
     * the result is EmptyList.
     */
    fun onEnter() {
        viewModelScope.launch {
            favorites = favoriteContactsRepository.getFavorites()
            val result = browseContactsUseCase.current(favorites, 0)
            applyBrowseResult(0, result, speak = true)
        }
    }

    fun onGestureResolved(command: GestureCommand) {
        // The haptic cue fires for every gesture before dispatch, including the gestures that the
        // when below ignores.
        vibrationController.vibrateForCue(GestureFeedback.hapticCueFor(command))
        when (command) {
            GestureCommand.NextContact -> browse(next = true)
            GestureCommand.PreviousContact -> browse(next = false)
            GestureCommand.FirstContact -> goToFirst()
            GestureCommand.AnnounceAvailableChannels -> announceChannels()
            GestureCommand.ChooseChannel -> chooseChannelExplicitly()
            GestureCommand.StartCallProcedure -> startCallProcedure()
            // Confirm and Cancel go straight to the engine in any conversation state, whereas
            // spoken commands are first checked in processCommand.
            GestureCommand.Confirm -> viewModelScope.launch { runEngine(VoiceCommand.Confirm) }
            GestureCommand.CancelAction -> viewModelScope.launch { runEngine(VoiceCommand.Cancel) }
            GestureCommand.RepeatContact -> repeatCurrent()
            GestureCommand.ExitContacts -> exit()
            // Any other gesture is ignored on this screen.
            else -> Unit
        }
    }

    fun onTalkPressed() {
        // A press on Talk parses a general command, unless a channel question is still open.
        listeningMode = if (_uiState.value.conversationState is ConversationState.AwaitingChannelSelection) {
            ListeningMode.CHANNEL_SELECTION
        } else {
            ListeningMode.GENERAL
        }
        startListening()
    }

    private fun startListening() {
        // When recognition is unavailable, the user is pointed to gestures and isListening is
        // never set to true.
        if (!speechRecognitionManager.isRecognitionAvailable()) {
            speak("La commande vocale n'est pas disponible. Utilisez les gestes sur l'écran.", startListeningAfter = false)
            return
        }
        _uiState.value = _uiState.value.copy(isListening = true)
        // The callback clears isListening for every event, but only a Result event is acted on;
        // any other event just ends listening.
        speechRecognitionManager.startListening { event ->
            _uiState.value = _uiState.value.copy(isListening = false)
            when (event) {
                is SpeechRecognitionManager.Event.Result -> handleRecognizedText(event.text)
                else -> Unit
            }
        }
    }

    private fun handleRecognizedText(rawText: String) {
        val command = when (listeningMode) {
            ListeningMode.CHANNEL_SELECTION -> {
                // For example, a reply parsed as PHONE becomes ChannelPhone. A reply that names no
                // channel falls back to the general parser, so other commands are still
                // understood.
                when (voiceCommandParser.parseChannelReply(rawText)) {
                    CallChannel.PHONE -> VoiceCommand.ChannelPhone
                    CallChannel.WHATSAPP -> VoiceCommand.ChannelWhatsApp
                    null -> voiceCommandParser.parse(rawText)
                }
            }
            else -> voiceCommandParser.parse(rawText)
        }
        // processCommand suspends, because runEngine reads repositories, so it runs in
        // viewModelScope.
        viewModelScope.launch { processCommand(command) }
    }

    private suspend fun processCommand(command: VoiceCommand) {
        // Moving, searching, repeating and exiting are handled here only in Idle. In any other
        // state, even NextContact goes to the engine, so an open dialogue step receives it.
        if (_uiState.value.conversationState == ConversationState.Idle) {
            when (command) {
                VoiceCommand.NextContact -> {
                    browse(next = true)
                    return
                }
                VoiceCommand.PreviousContact -> {
                    browse(next = false)
                    return
                }
                VoiceCommand.RepeatContact, VoiceCommand.Repeat -> {
                    repeatCurrent()
                    return
                }
                is VoiceCommand.SearchContact -> {
                    performSearch(command.query)
                    return
                }
                VoiceCommand.QuitContacts, VoiceCommand.GoBack, VoiceCommand.GoHome -> {
                    exit()
                    return
                }
                else -> Unit
            }
        }
        // Reached by every command not handled above, and by all commands when the state is not
        // Idle.
        runEngine(command)
    }

    private fun repeatCurrent() {
        // Re-announces the contact at the stored index without changing any state.
        val result = browseContactsUseCase.current(favorites, _uiState.value.currentIndex)
        speak(browseContactsUseCase.buildAnnouncement(result), startListeningAfter = false)
    }

    private fun announceChannels() {
        // Does nothing when no contact is selected.
        val contact = _uiState.value.currentContact ?: return
        speak(browseContactsUseCase.buildChannelsAnnouncement(contact), startListeningAfter = false)
    }

    private fun chooseChannelExplicitly() {
        val contact = _uiState.value.currentContact
        if (contact == null) {
            speak(
                "Aucun contact n'est encore configuré. Un aidant doit ajouter au moins un contact.",
                startListeningAfter = false
            )
            return
        }
        // A contact without WhatsApp skips the channel question entirely.
        if (!contact.hasWhatsApp) {
            speak("${contact.displayName} n'est disponible que par téléphone.", startListeningAfter = false)
            return
        }
        // This state is set locally, without the engine. The spoken reply then reaches the engine
        // with AwaitingChannelSelection as its current state.
        _uiState.value = _uiState.value.copy(conversationState = ConversationState.AwaitingChannelSelection(contact))
        listeningMode = ListeningMode.CHANNEL_SELECTION
        // startListeningAfter is true, so the microphone reopens once the question has been
        // spoken.
        speak("Voulez-vous appeler ${contact.displayName} par téléphone ou par WhatsApp ?", startListeningAfter = true)
    }

    /** The start-call gesture: hands a call command for the current contact to the engine. */
    private fun startCallProcedure() {
        val contact = _uiState.value.currentContact
        if (contact == null) {
            speak(
                "Aucun contact n'est encore configuré. Un aidant doit ajouter au moins un contact.",
                startListeningAfter = false
            )
            return
        }
        viewModelScope.launch {
            // The engine receives only the display name, not the FavoriteContact object.
            runEngine(VoiceCommand.CallContact(contact.displayName))
        }
    }

    private fun browse(next: Boolean) {
        viewModelScope.launch {
            val result = if (next) {
                // next and previous return a pair whose first element becomes the new currentIndex
                // and whose second is the result to announce.
                browseContactsUseCase.next(favorites, _uiState.value.currentIndex)
            } else {
                browseContactsUseCase.previous(favorites, _uiState.value.currentIndex)
            }
            applyBrowseResult(result.first, result.second, speak = true)
        }
    }

    private fun goToFirst() {
        viewModelScope.launch {
            val result = browseContactsUseCase.first(favorites)
            applyBrowseResult(result.first, result.second, speak = true)
        }
    }

    private suspend fun performSearch(query: String) {
        val result = searchContactUseCase.search(query, favorites)
        // Only a single match jumps to that contact. Zero or several matches, or another result
        // type, are only announced.
        if (result is SearchResult.Results && result.matches.size == 1) {
            // indexOf compares by equality. If the match is not found in favorites, it returns -1
            // and the code falls through to the announcement.
            val index = favorites.indexOf(result.matches.first())
            if (index >= 0) {
                applyBrowseResult(index, browseContactsUseCase.current(favorites, index), speak = true)
                return
            }
        }
        speak(searchContactUseCase.buildAnnouncement(result, query), startListeningAfter = false)
    }

    /**
     * totalContacts is refreshed from favorites on every call. An EmptyList result leaves
     * currentContact null.
     */
    private fun applyBrowseResult(index: Int, result: BrowseResult, speak: Boolean) {
        val contact = when (result) {
            is BrowseResult.AtContact -> result.contact
            is BrowseResult.AtBoundary -> result.contact
            BrowseResult.EmptyList -> null
        }
        _uiState.value = _uiState.value.copy(currentContact = contact, currentIndex = index, totalContacts = favorites.size)
        if (speak) {
            speak(browseContactsUseCase.buildAnnouncement(result), startListeningAfter = false)
        }
    }

    private fun exit() {
        _navigationEvent.value = VoiceContactsNavigationEvent.Exit
    }

    private suspend fun runEngine(command: VoiceCommand) {
        // The repositories are read on each command, so settings changed by the caregiver apply
        // from the next command.
        val lastCall = callHistoryRepository.getLastCall()
        val settings = caregiverSettingsRepository.getSettings()
        val context = VoiceInteractionEngine.Context(
            favorites = favorites,
            lastCall = lastCall,
            helpContact = favorites.firstOrNull { it.isEmergencyContact },
            requireConfirmation = settings.confirmBeforeCall,
            immediateHelpWithoutConfirmation = settings.immediateHelpCallWithoutConfirmation
        )
        val transition = voiceInteractionEngine.handle(command, _uiState.value.conversationState, context)
        _uiState.value = _uiState.value.copy(conversationState = transition.newState)
        // Keeps listeningMode in step with the new state, so an automatic listen after the prompt
        // parses a channel reply when one is expected.
        listeningMode = when (transition.newState) {
            is ConversationState.AwaitingChannelSelection -> ListeningMode.CHANNEL_SELECTION
            else -> ListeningMode.GENERAL
        }

        // Each Speak or WhatsApp effect overwrites this value, so only the last one is spoken. For
        // example, with effects [Speak("a"), OpenWhatsApp], only the WhatsApp message is spoken
        // and "a" is dropped.
        var nextAnnouncement: String? = null
        transition.effects.forEach { effect ->
            when (effect) {
                is ConversationEffect.Speak -> nextAnnouncement = effect.message
                is ConversationEffect.PlaceCall -> outgoingCallLauncher.placeCall(effect.contact.phoneNumber, settings.autoSpeakerEnabled)
                is ConversationEffect.RedialCall -> effect.entry.phoneNumber?.let { outgoingCallLauncher.placeCall(it, settings.autoSpeakerEnabled) }
                is ConversationEffect.OpenWhatsApp -> {
                    // A blank WhatsApp number counts as absent. For example, "" or "  " falls back
                    // to phoneNumber.
                    val targetNumber = effect.contact.whatsappNumber?.ifBlank { null } ?: effect.contact.phoneNumber
                    nextAnnouncement = when (whatsAppContactLauncher.openChat(targetNumber)) {
                        WhatsAppLaunchResult.ChatOpened ->
                            "WhatsApp est ouvert sur ${effect.contact.displayName}. Vous pouvez appuyer sur le bouton d'appel affiché par WhatsApp."
                        WhatsAppLaunchResult.NotInstalled -> "WhatsApp n'est pas disponible sur ce téléphone."
                        WhatsAppLaunchResult.InvalidNumber -> "Le numéro WhatsApp de ce contact n'est pas valide."
                        WhatsAppLaunchResult.Failed -> "L'ouverture de WhatsApp a échoué."
                    }
                }
            }
        }
        // The microphone reopens after the announcement whenever the dialogue is not Idle. If
        // there is no announcement, nothing is spoken and no listening starts.
        val startListeningAfter = transition.newState !is ConversationState.Idle
        nextAnnouncement?.let { speak(it, startListeningAfter) }
    }

    private fun speak(message: String, startListeningAfter: Boolean) {
        // statusMessage is updated before speech starts, so the on-screen text matches what is
        // said.
        _uiState.value = _uiState.value.copy(statusMessage = message)
        voiceFeedbackManager.speak(message)
        if (startListeningAfter) {
            viewModelScope.launch {
                // Waiting first for true means listening does not start while isSpeaking is still
                // false before output has begun. If speech never starts, the coroutine waits until
                // viewModelScope is cancelled.
                voiceFeedbackManager.isSpeaking.first { it }
                voiceFeedbackManager.isSpeaking.first { !it }
                startListening()
            }
        }
    }

    override fun onCleared() {
        // Releases the recogniser when the ViewModel is cleared, before the base class cleanup.
        speechRecognitionManager.destroy()
        super.onCleared()
    }
}
