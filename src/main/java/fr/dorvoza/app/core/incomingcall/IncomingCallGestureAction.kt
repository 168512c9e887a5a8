package fr.dorvoza.app.core.incomingcall

/** Gestes possibles pendant la sonnerie d'un appel entrant. */
enum class IncomingCallGestureAction {
    ANSWER,
    REJECT,
    SILENCE_RINGER,
    /**
     * NONE stands for a gesture that maps to no action while the call is ringing.
     */
    NONE,
}
