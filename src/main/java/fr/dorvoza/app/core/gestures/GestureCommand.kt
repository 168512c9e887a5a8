package fr.dorvoza.app.core.gestures

/** Commande issue d'un geste, résolue par [GestureContextResolver]. */
sealed class GestureCommand {
    data object ToggleListening : GestureCommand()
    data object AnnounceMainCommands : GestureCommand()
    data object AnnounceStatus : GestureCommand()
    data object AnnounceAvailableChannels : GestureCommand()
    data object AnnounceCallInfo : GestureCommand()
    data object RepeatLastAnnouncement : GestureCommand()
    data object RepeatContact : GestureCommand()
    data object RepeatCallerName : GestureCommand()
    data object RepeatCallerNameLouder : GestureCommand()
    data object Answer : GestureCommand()
    data object Confirm : GestureCommand()
    data object ToggleSpeaker : GestureCommand()
    data object ToggleMicrophoneMute : GestureCommand()
    data object StartCallProcedure : GestureCommand()
    data object ChooseChannel : GestureCommand()
    data object OpenVoiceContacts : GestureCommand()
    data object RequestHelpCall : GestureCommand()
    data object ExitContacts : GestureCommand()
    data object MuteAnnouncementTemporarily : GestureCommand()
    data object HangUp : GestureCommand()
    data object Reject : GestureCommand()
    data object CancelAction : GestureCommand()
    data object SilenceRinger : GestureCommand()
    data object NextContact : GestureCommand()
    data object PreviousContact : GestureCommand()
    data object FirstContact : GestureCommand()
    data object VolumeUp : GestureCommand()
    data object VolumeDown : GestureCommand()

    /** Mode entraînement : le geste est décrit, jamais exécuté. */
    data class TrainingGestureDetected(val gesture: ResolvedGesture) : GestureCommand()
    data object Unmapped : GestureCommand()
}
