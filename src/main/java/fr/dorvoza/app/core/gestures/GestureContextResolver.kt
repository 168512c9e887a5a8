/*
 * Turns a recognized gesture into a command in two steps: resolve picks one table function from
 * the current context, and that function branches on the gesture kind, then on the tap count or
 * swipe direction. No state is kept between calls, so the same context and gesture always give the
 * same command, whatever the call order. TRAINING skips the tables and wraps the gesture
 * unchanged.
 */
package fr.dorvoza.app.core.gestures

/**
 * Résout une [ResolvedGesture] en une [GestureCommand] selon le [GestureContext]
 * courant. Logique purement déterministe (aucune dépendance Android).
 *
 * Toute combinaison non listée — geste non pertinent dans ce contexte, par exemple
 * un swipe gauche/droite sur l'écran d'appel entrant — produit
 * [GestureCommand.Unmapped], sans erreur.
 */
object GestureContextResolver {

    /**
     * @param context Contexte d'interaction courant, fourni par l'appelant.
     * @param gesture Geste déjà reconnu.
     */
    fun resolve(context: GestureContext, gesture: ResolvedGesture): GestureCommand = when (context) {
        // This when has no else branch, so adding a GestureContext value will not compile until it
        // gets a branch here.
        GestureContext.HOME -> resolveHome(gesture)
        GestureContext.INCOMING_CALL -> resolveIncomingCall(gesture)
        GestureContext.ACTIVE_CALL -> resolveActiveCall(gesture)
        GestureContext.CONTACTS -> resolveContacts(gesture)
        GestureContext.CONFIRMATION -> resolveConfirmation(gesture)
        // En mode d'entraînement, aucun geste ne déclenche d'action réelle :
        // seul un retour descriptif est produit.
        GestureContext.TRAINING -> GestureCommand.TrainingGestureDetected(gesture)
    }

    private fun resolveHome(gesture: ResolvedGesture): GestureCommand = when (gesture) {
        is ResolvedGesture.Tap -> when (gesture.count) {
            1 -> GestureCommand.ToggleListening
            2 -> GestureCommand.AnnounceMainCommands
            3 -> GestureCommand.OpenVoiceContacts
            else -> GestureCommand.Unmapped
        }
        // LongPress is matched by equality rather than with is, as a single value with no data,
        // while Tap and Swipe are matched by type so their count or direction can be read.
        ResolvedGesture.LongPress -> GestureCommand.RequestHelpCall
        is ResolvedGesture.Swipe -> when (gesture.direction) {
            // Right and left swipes give the same commands as in CONTACTS, so contacts can be
            // browsed from the home screen too.
            SwipeDirection.RIGHT -> GestureCommand.NextContact
            SwipeDirection.LEFT -> GestureCommand.PreviousContact
            SwipeDirection.UP -> GestureCommand.RepeatLastAnnouncement
            SwipeDirection.DOWN -> GestureCommand.AnnounceStatus
        }
    }

    private fun resolveIncomingCall(gesture: ResolvedGesture): GestureCommand = when (gesture) {
        is ResolvedGesture.Tap -> when (gesture.count) {
            1 -> GestureCommand.Answer
            2 -> GestureCommand.Reject
            3 -> GestureCommand.SilenceRinger
            else -> GestureCommand.Unmapped
        }
        // In both call contexts a long press toggles listening, unlike HOME, where it requests the
        // help call.
        ResolvedGesture.LongPress -> GestureCommand.ToggleListening
        is ResolvedGesture.Swipe -> when (gesture.direction) {
            // Horizontal swipes are listed instead of falling to an else, so the direction when
            // stays exhaustive without one.
            SwipeDirection.RIGHT, SwipeDirection.LEFT -> GestureCommand.Unmapped
            SwipeDirection.UP -> GestureCommand.RepeatCallerNameLouder
            SwipeDirection.DOWN -> GestureCommand.MuteAnnouncementTemporarily
        }
    }

    private fun resolveActiveCall(gesture: ResolvedGesture): GestureCommand = when (gesture) {
        is ResolvedGesture.Tap -> when (gesture.count) {
            1 -> GestureCommand.ToggleSpeaker
            2 -> GestureCommand.HangUp
            3 -> GestureCommand.ToggleMicrophoneMute
            else -> GestureCommand.Unmapped
        }
        ResolvedGesture.LongPress -> GestureCommand.ToggleListening
        is ResolvedGesture.Swipe -> when (gesture.direction) {
            SwipeDirection.RIGHT, SwipeDirection.LEFT -> GestureCommand.Unmapped
            SwipeDirection.UP -> GestureCommand.VolumeUp
            SwipeDirection.DOWN -> GestureCommand.VolumeDown
        }
    }

    private fun resolveContacts(gesture: ResolvedGesture): GestureCommand = when (gesture) {
        is ResolvedGesture.Tap -> when (gesture.count) {
            1 -> GestureCommand.RepeatContact
            2 -> GestureCommand.StartCallProcedure
            3 -> GestureCommand.AnnounceAvailableChannels
            else -> GestureCommand.Unmapped
        }
        ResolvedGesture.LongPress -> GestureCommand.ChooseChannel
        is ResolvedGesture.Swipe -> when (gesture.direction) {
            SwipeDirection.RIGHT -> GestureCommand.NextContact
            SwipeDirection.LEFT -> GestureCommand.PreviousContact
            SwipeDirection.UP -> GestureCommand.FirstContact
            SwipeDirection.DOWN -> GestureCommand.ExitContacts
        }
    }

    /**
     * Only one tap and two taps are mapped here, so Confirm and CancelAction are the only commands
     * this context can produce.
     */
    private fun resolveConfirmation(gesture: ResolvedGesture): GestureCommand = when (gesture) {
        is ResolvedGesture.Tap -> when (gesture.count) {
            1 -> GestureCommand.Confirm
            2 -> GestureCommand.CancelAction
            else -> GestureCommand.Unmapped
        }
        // Every swipe direction gives Unmapped alike, so the direction is not read.
        ResolvedGesture.LongPress -> GestureCommand.Unmapped
        is ResolvedGesture.Swipe -> GestureCommand.Unmapped
    }
}
