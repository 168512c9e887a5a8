/*
 * Stateless helpers that read a CallAudioState for speaker decisions; every method accepts null.
 * shouldAutoEnableSpeaker combines the others: the user preference first, then the external-device
 * check, then speaker support.
 */
package fr.dorvoza.app.core.telecom

import android.telecom.CallAudioState

class AudioRouteController {

    fun isSpeakerActive(audioState: CallAudioState?): Boolean {
        return audioState?.route == CallAudioState.ROUTE_SPEAKER
    }

    fun isRouteSupported(audioState: CallAudioState?, route: Int): Boolean {
        // supportedRouteMask is a bit set, so the route is tested as a mask and passes if any of
        // its bits are supported.
        return audioState != null && (audioState.supportedRouteMask and route) != 0
    }

    fun hasExternalAudioDeviceActive(audioState: CallAudioState?): Boolean {
        if (audioState == null) return false
        return audioState.route == CallAudioState.ROUTE_WIRED_HEADSET ||
            audioState.route == CallAudioState.ROUTE_BLUETOOTH
    }

    fun shouldAutoEnableSpeaker(audioState: CallAudioState?, autoSpeakerPreferenceEnabled: Boolean): Boolean {
        if (!autoSpeakerPreferenceEnabled) return false
        if (hasExternalAudioDeviceActive(audioState)) return false
        // With no audio state known yet, auto speaker is allowed rather than blocked.
        return audioState == null || isRouteSupported(audioState, CallAudioState.ROUTE_SPEAKER)
    }
}
