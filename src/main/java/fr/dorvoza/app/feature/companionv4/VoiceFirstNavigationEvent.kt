/*
 * This sealed hierarchy repeats the companion home navigation cases under a separate type.
 */
package fr.dorvoza.app.feature.companionv4

sealed class VoiceFirstNavigationEvent {
    data object OpenVoiceContacts : VoiceFirstNavigationEvent()
    data object OpenGestureTraining : VoiceFirstNavigationEvent()
}
