package fr.dorvoza.app.feature.companionv4

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import fr.dorvoza.app.core.ai.ConversationalContext
import fr.dorvoza.app.core.audio.CompanionAudioCoordinator
import fr.dorvoza.app.core.contacts.ContactResolver
import fr.dorvoza.app.core.conversation.ExecutionArmed
import fr.dorvoza.app.core.conversation.HoldToTalkConversationSession
import fr.dorvoza.app.core.conversation.VoiceFirstPhrases
import fr.dorvoza.app.core.memory.ConversationMemory
import fr.dorvoza.app.core.profile.CompanionProfileRepository
import fr.dorvoza.app.core.speech.HoldToTalkSpeechController
import fr.dorvoza.app.core.telecom.OutgoingCallLauncher
import fr.dorvoza.app.domain.contacts.BrowseContactsUseCase
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class VoiceFirstCompanionViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val audioCoordinator: CompanionAudioCoordinator,
    private val contactResolver: ContactResolver,
    private val outgoingCallLauncher: OutgoingCallLauncher,
    private val favoriteContactsRepository: FavoriteContactsRepository,
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
    private val companionProfileRepository: CompanionProfileRepository,
    private val browseContactsUseCase: BrowseContactsUseCase
) : ViewModel() {

    companion object

    private val holdSpeechController = HoldToTalkSpeechController(context)

    private var homeContactIndex = 0
    private var conversationMemory = ConversationMemory.empty()

    private var listenRetryAttempts = 0

    private var reminderJob: Job? = null
    private var prepareListenJob: Job? = null
    private var finalizeJob: Job? = null

    private val _uiState = MutableStateFlow(VoiceFirstUiState())

    private var session = HoldToTalkConversationSession(
        onAssistantSpeaks = { text ->
            speak(text)
        },
        onIdleResume = { listenRetryAttempts = 0 }
    )

    private suspend fun buildAiContext(): ConversationalContext {
        val now = System.currentTimeMillis()
        // A memory past its expiry is discarded before it is read, so an old contact name never
        // outlives its window and the profile's last-called name takes over below.
        if (conversationMemory.isExpired(now)) {
            conversationMemory = ConversationMemory.empty()
        }
        val profile = companionProfileRepository.getProfile()
        val favorites = favoriteContactsRepository.getFavorites()
        return ConversationalContext(
            pendingQuestion = session.pendingQuestion,
            currentContactName = session.currentContactName,
            lastCalledContactName = conversationMemory.lastContactName ?: profile.lastCalledContactName,
            hasDictatedNumber = session.pendingQuestion?.contains("Téléphone", ignoreCase = true) == true ||
                !session.dictatedPhoneNumber.isNullOrBlank(),
            isConfirmingCall = session.dictatedAwaitingConfirm || session.executionArmed == ExecutionArmed.True,
            frequentContactNames = favorites.map { it.displayName }
        )
    }

    private suspend fun requestHelp() {
        val helpContact = contactResolver.helpContact()
        if (helpContact == null) {
            speak("Aucun contact d'aide n'est configuré. Un aidant peut l'ajouter.")
            return
        }
        val helpName = helpContact.displayName.trim()
        // A blank name or the generic "Mon aidant" label falls back to the unnamed phrase, which
        // avoids announcing the placeholder as if it were a person's name.
        val announcement = if (helpName.isNotBlank() && !helpName.equals("Mon aidant", ignoreCase = true)) {
            VoiceFirstPhrases.callingCaregiverNamed(helpName)
        } else {
            "J'appelle votre aidant."
        }
        // The announcement is queued before the call is placed, so the user hears who is being
        // called first.
        speak(announcement)
        val settings = caregiverSettingsRepository.getSettings()
        outgoingCallLauncher.placeCall(
            phoneNumber = helpContact.phoneNumber,
            autoSpeaker = settings.autoSpeakerEnabled
        )
    }

    private fun browseHomeContact(next: Boolean) {
        viewModelScope.launch {
            val contacts = favoriteContactsRepository.getFavorites()
            val result = if (next) {
                browseContactsUseCase.next(contacts, homeContactIndex)
            } else {
                browseContactsUseCase.previous(contacts, homeContactIndex)
            }
            // The index returned by the use case is stored so the next browse step continues from
            // the contact just announced.
            homeContactIndex = result.first
            val browseResult = result.second
            speak(browseContactsUseCase.buildAnnouncement(browseResult))
        }
    }

    private fun speak(
        text: String,
        interrupt: Boolean = true,
        onDone: (() -> Unit)? = null
    ) {
        // Blank text skips speech and the status update but still runs onDone, so callers waiting
        // on completion are never left hanging.
        if (text.isBlank()) {
            onDone?.invoke()
            return
        }
        audioCoordinator.speak(text, interrupt = interrupt, onDone = onDone)
        // Status and last announcement are updated together, so the screen always shows the most
        // recent spoken text.
        _uiState.value = _uiState.value.copy(
            statusMessage = text,
            lastAnnouncement = text
        )
    }

    override fun onCleared() {
        // Pending jobs are cancelled before the speech controller is destroyed and audio focus
        // released, so no job can reach released resources.
        reminderJob?.cancel()
        prepareListenJob?.cancel()
        finalizeJob?.cancel()
        holdSpeechController.destroy()
        audioCoordinator.releaseFocus()
        super.onCleared()
    }
}
