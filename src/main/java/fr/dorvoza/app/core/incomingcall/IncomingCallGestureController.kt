/*
 * Maps a tap count to an incoming-call action and records whether a triple tap silenced the
 * ringer; that flag stays set until onCallEnded or onNewIncomingCall clears it.
 */
package fr.dorvoza.app.core.incomingcall

/**
 * État métier des gestes 1/2/3 taps pendant un appel entrant.
 */
class IncomingCallGestureController {

    var ringerSilenced: Boolean = false
        private set

    /**
     * Zero, negative or above-three counts all give NONE and leave the flag unchanged.
     */
    fun resolveTapCount(count: Int): IncomingCallGestureAction {
        return when (count) {
            1 -> IncomingCallGestureAction.ANSWER
            2 -> IncomingCallGestureAction.REJECT
            3 -> {
                ringerSilenced = true
                IncomingCallGestureAction.SILENCE_RINGER
            }
            else -> IncomingCallGestureAction.NONE
        }
    }

    fun onCallEnded() {
        ringerSilenced = false
    }

    fun onNewIncomingCall() {
        ringerSilenced = false
    }
}
