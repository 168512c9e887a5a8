/*
 * Tracks a single telecom Call and exposes its UI view as a StateFlow of CallUiState. Attaching
 * registers a Call.Callback whose state and detail changes rebuild phase, direction and number
 * through publishState and CallTelecomPhaseMapper. Audio updates pushed in through
 * updateAudioState change only the speaker, mute and toggle fields. Mute and route changes are not
 * applied here but forwarded through muteRequester and audioRouteRequester, which the owner must
 * set, otherwise those requests do nothing; call actions are no-ops while no call is attached.
 */
package fr.dorvoza.app.core.telecom

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.VideoProfile
import android.util.Log

import fr.dorvoza.app.domain.model.CallDirection
import fr.dorvoza.app.domain.model.CallUiPhase
import fr.dorvoza.app.domain.model.CallUiState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CallController(
    private val audioRouteController: AudioRouteController
) {
    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state

    /**
     * The only call acted on; replaced on attach and cleared only by detachCall for that same
     * call.
     */
    private var currentCall: Call? = null
    private var lastAudioState: CallAudioState? = null

    var muteRequester: ((Boolean) -> Unit)? = null
    var audioRouteRequester: ((Int) -> Unit)? = null

    /**
     * Both events republish without overrides, so the display name and known-contact flag keep the
     * values given on attach.
     */
    private val callCallback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            publishState(call)
        }

        override fun onDetailsChanged(call: Call, details: Call.Details) {
            publishState(call)
        }
    }

    fun attachIncomingOrOutgoingCall(call: Call, displayName: String?, isKnownContact: Boolean) {
        // A different previous call is unregistered so its events stop overwriting the state;
        // attaching the same call again skips this step.
        if (currentCall != null && currentCall != call) {
            currentCall?.unregisterCallback(callCallback)
        }
        currentCall = call
        call.registerCallback(callCallback)
        // forceFreshAttach stops the mapper from carrying over a leftover phase from an earlier
        // call when the telecom state is unlisted.
        publishState(call, displayName, isKnownContact, forceFreshAttach = true)
    }

    fun detachCall(call: Call) {
        // A detach for a call other than the current one is ignored, so a late detach of an old
        // call cannot clear a new one; the reset drops name, number and audio fields.
        if (currentCall == call) {
            call.unregisterCallback(callCallback)
            currentCall = null
            _state.value = CallUiState(phase = CallUiPhase.DISCONNECTED)
        }
    }

    fun updateAudioState(audioState: CallAudioState) {
        lastAudioState = audioState
        // copy keeps phase and caller fields untouched; only the audio-derived fields change.
        _state.value = _state.value.copy(
            isSpeakerOn = audioRouteController.isSpeakerActive(audioState),
            isMuted = audioState.isMuted,
            canToggleSpeaker = audioRouteController.isRouteSupported(audioState, CallAudioState.ROUTE_SPEAKER)
        )
    }

    private fun publishState(
        call: Call,
        displayNameOverride: String? = null,
        isKnownContactOverride: Boolean? = null,
        forceFreshAttach: Boolean = false
    ) {
        val details = call.details
        // Any direction other than incoming, including unknown, is treated as outgoing.
        val incoming = details.callDirection == Call.Details.DIRECTION_INCOMING
        val phase = CallTelecomPhaseMapper.map(
            telecomState = call.state,
            incoming = incoming,
            previousPhase = _state.value.phase,
            forceFreshAttach = forceFreshAttach
        )

        val direction = if (incoming) CallDirection.INCOMING else CallDirection.OUTGOING
        // Only the masked handle goes to the log, while the full number is stored in the state
        // below.
        val masked = mask(details.handle?.schemeSpecificPart)
        Log.i(TAG, "CALL_STATE telecom=${call.state} phase=$phase direction=$direction handle=$masked")

        _state.value = _state.value.copy(
            phase = phase,
            direction = direction,
            phoneNumber = details.handle?.schemeSpecificPart,
            displayName = displayNameOverride ?: _state.value.displayName,
            isKnownContact = isKnownContactOverride ?: _state.value.isKnownContact
        )
    }

    /**
     * Keeps digits only and shows the last four, e.g. a handle with digits 0123456789 gives
     * "***6789"; null or fewer than four digits gives "***".
     */
    private fun mask(phone: String?): String {
        val digits = phone.orEmpty().filter { it.isDigit() }
        return if (digits.length >= 4) "***${digits.takeLast(4)}" else "***"
    }

    fun answer() {
        currentCall?.answer(VideoProfile.STATE_AUDIO_ONLY)
    }

    fun reject() {
        // Rejects without sending a text message reply.
        currentCall?.reject(false, null)
    }

    fun hangUp() {
        currentCall?.disconnect()
    }

    fun setSpeakerEnabled(enabled: Boolean) {
        // Turning the speaker off requests ROUTE_WIRED_OR_EARPIECE, leaving the system to pick a
        // wired headset or the earpiece.
        val route = if (enabled) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE
        audioRouteRequester?.invoke(route)
    }

    fun toggleMute(muted: Boolean) {
        muteRequester?.invoke(muted)
    }

    fun sendDigit(digit: Char) {
        // The tone is started and stopped at once, giving one short tone per digit.
        currentCall?.playDtmfTone(digit)
        currentCall?.stopDtmfTone()
    }

    companion object {
        private const val TAG = "CallController"
    }

    /**
     * True from attach until detachCall for that call, whatever the telecom state, since a
     * disconnect alone does not clear the reference.
     */
    fun hasActiveCall(): Boolean {
        return currentCall != null
    }
}
