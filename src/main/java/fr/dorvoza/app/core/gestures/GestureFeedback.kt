package fr.dorvoza.app.core.gestures

/**
 * Associe une [GestureCommand] à un [HapticCue], pour que l'usager reçoive un retour
 * immédiat sans avoir besoin d'un retour visuel.
 *
 * Logique purement déterministe, sans dépendance Android — la diffusion effective de
 * la vibration est distincte de ce choix.
 */
object GestureFeedback {

    /**
     * The when is exhaustive over the sealed command type with no else, so any new command must be
     * assigned a cue before it compiles.
     */
    fun hapticCueFor(command: GestureCommand): HapticCue = when (command) {
        GestureCommand.ToggleListening -> HapticCue.LISTEN_START

        // Announcements and repeats change no state, so they share the neutral "understood" cue.
        GestureCommand.AnnounceMainCommands,
        GestureCommand.AnnounceStatus,
        GestureCommand.AnnounceAvailableChannels,
        GestureCommand.AnnounceCallInfo,
        GestureCommand.RepeatLastAnnouncement,
        GestureCommand.RepeatContact,
        GestureCommand.RepeatCallerName,
        GestureCommand.RepeatCallerNameLouder -> HapticCue.COMMAND_UNDERSTOOD

        // State-changing actions that do not end or cancel anything get the success cue.
        GestureCommand.Answer,
        GestureCommand.Confirm,
        GestureCommand.ToggleSpeaker,
        GestureCommand.ToggleMicrophoneMute,
        GestureCommand.StartCallProcedure,
        GestureCommand.ChooseChannel,
        GestureCommand.OpenVoiceContacts,
        GestureCommand.RequestHelpCall,
        GestureCommand.ExitContacts,
        GestureCommand.MuteAnnouncementTemporarily -> HapticCue.ACTION_SUCCESS

        // Commands that end a call or abandon an action share a distinct cue so the user can tell
        // them apart from a confirmation by touch alone.
        GestureCommand.HangUp,
        GestureCommand.Reject,
        GestureCommand.CancelAction -> HapticCue.DESTRUCTIVE_CONFIRMED

        // Silencing the ringer does not end the call, so it takes the success cue and not the
        // destructive cue.
        GestureCommand.SilenceRinger -> HapticCue.ACTION_SUCCESS

        // Stepwise moves through a list or a volume level get a short tick, as they can be
        // repeated in quick succession.
        GestureCommand.NextContact,
        GestureCommand.PreviousContact,
        GestureCommand.FirstContact,
        GestureCommand.VolumeUp,
        GestureCommand.VolumeDown -> HapticCue.NAVIGATION_TICK

        // En mode d'entraînement, tout geste est accusé comme compris plutôt que signalé
        // comme inconnu.
        is GestureCommand.TrainingGestureDetected -> HapticCue.COMMAND_UNDERSTOOD

        // Every ignored combination from the resolver lands here, including horizontal swipes
        // during a call.
        GestureCommand.Unmapped -> HapticCue.ERROR_OR_UNKNOWN
    }
}
