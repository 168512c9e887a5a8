/*
 * One-off navigation requests from the home screen; each target is a singleton with no arguments.
 */
package fr.dorvoza.app.feature.papa

sealed class PapaHomeNavigationEvent {
    data object OpenGestureTraining : PapaHomeNavigationEvent()
    data object OpenVoiceContacts : PapaHomeNavigationEvent()
}
