package fr.dorvoza.app.core.context

/**
 * A minimal snapshot of the current phone state.
 */
data class PhoneContext(
    val callState: CallState = CallState.NONE,
    val activeCallContactId: String? = null,
    /** Display name of the contact in the active call. */
    val activeCallContactName: String? = null,
    val whatsAppOpen: Boolean = false,
    val networkAvailable: Boolean = true,
    val airplaneModeOn: Boolean = false,
    val speakerOn: Boolean = false,
    val microphoneMuted: Boolean = false,
) {
    /** True when a call is active, being placed, or on hold. */
    val hasOngoingCall: Boolean
        get() = callState == CallState.ACTIVE ||
            callState == CallState.OUTGOING ||
            callState == CallState.ON_HOLD

    /**
     * INCOMING is not ongoing, so an unanswered ringing call doesn't make the phone look busy.
     */
    companion object {
        fun none() = PhoneContext()
    }
}
