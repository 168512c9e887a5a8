package fr.dorvoza.app.feature.callui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.conversation.VoiceFirstPhrases
import fr.dorvoza.app.core.gestures.GestureCommand
import fr.dorvoza.app.core.gestures.GestureFeedback
import fr.dorvoza.app.core.incomingcall.IncomingCallAnnouncementScheduler
import fr.dorvoza.app.core.incomingcall.IncomingCallGestureController
import fr.dorvoza.app.core.incomingcall.IncomingCallSilenceController
import fr.dorvoza.app.core.speech.SpeechRecognitionManager
import fr.dorvoza.app.core.telecom.CallController
import fr.dorvoza.app.core.telecom.CallVolumeController
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.core.vibration.VibrationController
import fr.dorvoza.app.domain.model.CallUiPhase
import fr.dorvoza.app.domain.model.CallUiState
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.usecase.IncomingCallAction
import fr.dorvoza.app.domain.usecase.IncomingCallCommandInterpreter
import fr.dorvoza.app.domain.voicecommands.VoiceCommand
import fr.dorvoza.app.domain.voicecommands.VoiceCommandParser
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Screen ViewModel for the incoming/active call UI.
 *
 * - RINGING: a recognized spoken command answers or rejects the call; a
 *   dedicated gesture silences the ringtone only, leaving the call
 *   answerable.
 * - ACTIVE: the established call is announced once (the caller's name for a
 *   known contact, otherwise an unknown-caller phrase), followed by a short
 *   how-to. One tap toggles the speaker, two taps hang up, three taps mute or
 *   unmute the microphone. Spoken commands can also hang up, switch the
 *   speaker and mute the microphone.
 * - The start of an active call is tracked so its duration can be spoken on
 *   request.
 */
class CallViewModel(
    private val callController: CallController,
    private val voiceFeedbackManager: VoiceFeedbackManager,
    private val speechRecognitionManager: SpeechRecognitionManager,
    private val voiceCommandParser: VoiceCommandParser,
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
    private val vibrationController: VibrationController,
    // Raises or lowers the voice-call stream volume.
    private val callVolumeController: CallVolumeController,
    private val incomingCallSilenceController: IncomingCallSilenceController,
    private val incomingCallAnnouncementScheduler: IncomingCallAnnouncementScheduler,
    private val incomingCallGestureController: IncomingCallGestureController = IncomingCallGestureController(),
) : ViewModel() {

    val callState: StateFlow<CallUiState> = callController.state

    private val _screenState = MutableStateFlow(CallScreenUiState())
    val screenState: StateFlow<CallScreenUiState> = _screenState

    // Declared before init, whose collectors run at once: a later initializer would reset them.
    /**
     * Whether the established-call announcement has already been spoken for the
     * current call.
     */
    private var activeCallAnnounced = false

    /**
     * Set when the user answers, so the next ACTIVE announcement is preceded by
     * an acceptance confirmation.
     */
    private var pendingAcceptedAnnouncement = false

    /** Wall-clock start of the current established call. */
    private var callStartTimeMs: Long? = null

    init {
        viewModelScope.launch {
            callState.collect { state ->
                // Track when an active call started so the elapsed time is
                // known, and allow a new announcement once the call leaves ACTIVE.
                if (state.phase == CallUiPhase.ACTIVE && callStartTimeMs == null) {
                    callStartTimeMs = System.currentTimeMillis()
                }
                if (state.phase == CallUiPhase.NONE || state.phase == CallUiPhase.DISCONNECTED) {
                    callStartTimeMs = null
                }
                // Every phase other than ACTIVE re-arms the announcement, so the next time the
                // call becomes ACTIVE it is announced again.
                if (state.phase != CallUiPhase.ACTIVE) activeCallAnnounced = false
            }
        }
        viewModelScope.launch {
            // distinctUntilChanged keeps speaker, mute or name updates during ACTIVE from
            // re-triggering the announcement; only a change into ACTIVE does.
            callState.map { it.phase }.distinctUntilChanged().collect { phase ->
                if (phase == CallUiPhase.ACTIVE) announceActiveCallOnce()
            }
        }
    }

    /** Handle a resolved tactile command during a call, after its haptic cue. */
    fun onGestureResolved(command: GestureCommand) {
        // The haptic cue is played before dispatch for every command, including ones the when
        // below ignores.
        vibrationController.vibrateForCue(GestureFeedback.hapticCueFor(command))
        when (command) {
            GestureCommand.Answer                  -> answer()
            GestureCommand.Reject                  -> reject()
            GestureCommand.SilenceRinger           -> silenceRinger()
            GestureCommand.ToggleListening         -> startListening()
            GestureCommand.RepeatCallerName        -> announceCallerName(louder = false)
            GestureCommand.RepeatCallerNameLouder  -> announceCallerName(louder = true)
            GestureCommand.MuteAnnouncementTemporarily -> muteAnnouncementTemporarily()
            // The new speaker state is the opposite of the current call state, so repeated taps
            // alternate on and off.
            GestureCommand.ToggleSpeaker           -> setSpeaker(!callState.value.isSpeakerOn)
            GestureCommand.HangUp                   -> hangUp()
            // Like the speaker, mute toggles from the state the controller currently reports.
            GestureCommand.ToggleMicrophoneMute    -> setMicrophoneMuted(!callState.value.isMuted)
            GestureCommand.VolumeUp                -> callVolumeController.adjustVoiceCallVolume(true)
            GestureCommand.VolumeDown              -> callVolumeController.adjustVoiceCallVolume(false)
            GestureCommand.AnnounceCallInfo        -> announceCallInfo()
            else                                   -> Unit
        }
    }

    // ---- Spoken commands ---------------------------------------------------

    /** Open the microphone and interpret the next sentence as a call command. */
    fun startListening() {
        // Without a recognizer the request is ignored silently, with no prompt spoken.
        if (!speechRecognitionManager.isRecognitionAvailable()) return
        // A request while a session is already open is dropped rather than queued.
        if (_screenState.value.isListening) return
        // The flag is set before the prompt is spoken, so a second tap during "Je vous écoute."
        // hits the guard above and does not start a second recognition session.
        _screenState.value = _screenState.value.copy(isListening = true)
        voiceFeedbackManager.speak("Je vous écoute.", true) {
            speechRecognitionManager.startListening { event ->
                _screenState.value = _screenState.value.copy(isListening = false)
                voiceFeedbackManager.prepareAfterSpeechRecognition()
                // Only a Result carries text; other events just end the session without acting on
                // anything.
                if (event is SpeechRecognitionManager.Event.Result) handleRecognizedText(event.text)
            }
        }
    }

    private fun handleRecognizedText(rawText: String) {
        val command = voiceCommandParser.parse(rawText)
        // The phase is read when the sentence is recognized, not when listening began, so a call
        // that stopped ringing meanwhile ignores a late "answer" or "reject".
        when (callState.value.phase) {
            CallUiPhase.RINGING -> {
                // IncomingCallCommandInterpreter maps the command to an
                // answer/reject decision.
                when (IncomingCallCommandInterpreter.interpret(command)) {
                    IncomingCallAction.ANSWER -> answer()
                    IncomingCallAction.REJECT -> reject()
                    IncomingCallAction.NONE   -> Unit
                }
            }
            CallUiPhase.ACTIVE -> when (command) {
                VoiceCommand.HangUp     -> hangUp()
                VoiceCommand.SpeakerOn  -> setSpeaker(true)
                VoiceCommand.SpeakerOff -> setSpeaker(false)
                VoiceCommand.MuteMicrophone -> setMicrophoneMuted(true)
                else                    -> Unit
            }
            else -> Unit
        }
    }

    // ---- Audio controls ---------------------------------------------------

    fun answer() {
        // Stopping announcements and gesture tracking first keeps a scheduled caller-name
        // announcement from speaking over the answer.
        incomingCallAnnouncementScheduler.stop()
        incomingCallGestureController.onCallEnded()
        // The flag is set before answering, so it is already in place even if the controller
        // reports ACTIVE before this method returns.
        pendingAcceptedAnnouncement = true
        callController.answer()
        vibrationController.vibrate(VibrationController.Pattern.CALL_ANSWERED)
        // A new or answered call starts with the ringer flag cleared, whatever the last silence
        // gesture set.
        _screenState.value = _screenState.value.copy(ringerSilenced = false)
        // The acceptance confirmation is spoken by announceActiveCallOnce once
        // the call becomes ACTIVE.
    }

    fun reject() {
        // Same teardown as answering, so nothing scheduled for the ringing call keeps running
        // after the reject.
        incomingCallAnnouncementScheduler.stop()
        incomingCallGestureController.onCallEnded()
        callController.reject()
        vibrationController.vibrate(VibrationController.Pattern.DESTRUCTIVE_CONFIRMED)
        voiceFeedbackManager.speak("Appel refusé.", true)
        _screenState.value = _screenState.value.copy(ringerSilenced = false)
    }

    /**
     * Silence only the ringtone, leaving the call in [CallUiPhase.RINGING] and
     * answerable; upcoming caller-name announcements are silenced as well.
     * Does nothing when the caregiver settings disable it.
     */
    fun silenceRinger() {
        viewModelScope.launch {
            // Settings are read on every gesture, so a caregiver change applies to the next tap;
            // when disabled, nothing vibrates or is spoken.
            if (!caregiverSettingsRepository.getSettings().incomingCallSilenceTripleTapEnabled) return@launch
            // Report the gesture as a triple tap to the incoming-call gesture controller.
            incomingCallGestureController.resolveTapCount(3)
            // The callback silences only the queued caller-name announcements; the call itself
            // keeps ringing in RINGING.
            val result = incomingCallSilenceController.silenceRinger {
                incomingCallAnnouncementScheduler.silenceAnnouncementsOnly()
            }
            vibrationController.vibrate(VibrationController.Pattern.RINGER_SILENCED)
            voiceFeedbackManager.speak("Sonnerie coupée. L'appel continue.", true)
            _screenState.value = _screenState.value.copy(
                announcementMuted = true,
                ringerSilenced = result.appRingtoneStopped || result.systemRingerSilenced,
            )
        }
    }

    fun hangUp() {
        callController.hangUp()
        vibrationController.vibrate(VibrationController.Pattern.CALL_ENDED)
    }

    /** Turn the speaker on or off for the current call and confirm it by voice. */
    fun setSpeaker(enabled: Boolean) {
        callController.setSpeakerEnabled(enabled)
        voiceFeedbackManager.speak(if (enabled) "Haut-parleur activé." else "Haut-parleur désactivé.", true)
    }

    /** Mute/unmute the microphone and confirm it by voice. */
    fun setMicrophoneMuted(muted: Boolean) {
        callController.toggleMute(muted)
        voiceFeedbackManager.speak(if (muted) "Micro coupé." else "Micro activé.", true)
    }

    /** Send a DTMF tone during an active call. */
    fun sendDigit(digit: Char) {
        callController.sendDigit(digit)
    }

    // ---- Announcements -----------------------------------------------------

    /** Display name when present, else an unknown-caller phrase. */
    private fun callerLabel(): String {
        // A blank display name counts as absent and falls back to the unknown-caller phrase.
        val display = callState.value.displayName?.takeIf { it.isNotBlank() }
        return display ?: "un numéro inconnu"
    }

    /**
     * Repeat the caller's name: incoming-call wording while ringing, the
     * established-call wording otherwise. [louder] raises the call volume one
     * step first.
     */
    private fun announceCallerName(louder: Boolean) {
        val message = when (callState.value.phase) {
            CallUiPhase.RINGING -> VoiceFirstPhrases.incomingCallerAnnouncement(callerLabel())
            else                -> VoiceFirstPhrases.activeCallAnnouncement(callerLabel())
        }
        // The volume is raised before the message starts, so the repeated name is already heard at
        // the louder level.
        if (louder) callVolumeController.adjustVoiceCallVolume(true)
        voiceFeedbackManager.speak(message, true)
    }

    /** Mute the incoming-call announcement without dismissing the call. */
    private fun muteAnnouncementTemporarily() {
        _screenState.value = _screenState.value.copy(announcementMuted = true)
        incomingCallAnnouncementScheduler.silenceAnnouncementsOnly()
        // If a caller-name announcement is already speaking, cut it now.
        voiceFeedbackManager.interrupt()
    }

    /** Speak the caller and, once the call is established, how long it has lasted. */
    private fun announceCallInfo() {
        val start = callStartTimeMs
        val elapsed = if (start != null) {
            // Integer division drops the milliseconds; for example 125000 ms gives 125 s, spoken
            // as "2 minutes 5 secondes".
            val seconds = (System.currentTimeMillis() - start) / 1000
            "Durée de l'appel : ${seconds / 60} minutes ${seconds % 60} secondes."
        } else ""
        voiceFeedbackManager.speak(
            "${VoiceFirstPhrases.activeCallAnnouncement(callerLabel())} $elapsed".trim(),
            true,
        )
    }

    /**
     * Speak the established-call announcement (name or unknown caller) once per
     * call, preceded by "Appel accepté." when the call was just answered and
     * followed by a short gesture how-to.
     */
    private fun announceActiveCallOnce() {
        if (activeCallAnnounced) return
        activeCallAnnounced = true
        // Both conditions are required: a known contact with a blank name still gets the
        // unknown-caller wording, and the check makes the non-null assertion below hold.
        val intro = if (callState.value.isKnownContact && !callState.value.displayName.isNullOrBlank()) {
            VoiceFirstPhrases.activeCallAnnouncement(callState.value.displayName!!)
        } else {
            VoiceFirstPhrases.activeCallUnknownAnnouncement()
        }
        // Kept as a lambda so the same sequence can run on its own or be chained after the
        // acceptance confirmation finishes.
        val speakActive = {
            voiceFeedbackManager.speak(intro, true) {
                voiceFeedbackManager.speak(
                    "Un toucher active ou coupe le haut-parleur. Deux touchers raccrochent. " +
                        "Trois touchers coupent ou réactivent le micro.",
                    false,
                )
            }
        }
        if (pendingAcceptedAnnouncement) {
            // Cleared before speaking so the confirmation is used by exactly one announcement.
            pendingAcceptedAnnouncement = false
            voiceFeedbackManager.speak("Appel accepté.", true) { speakActive() }
        } else {
            speakActive()
        }
    }

    override fun onCleared() {
        // callController outlives this screen; only the speech recognizer is
        // released here.
        speechRecognitionManager.destroy()
        super.onCleared()
    }
}
