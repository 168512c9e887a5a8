/*
 * Two singleton navigation cases, sealed so that a `when` over them is exhaustive.
 */
package fr.dorvoza.app.feature.companion

sealed class CompanionHomeNavigationEvent {
    data object OpenVoiceContacts : CompanionHomeNavigationEvent()
    data object OpenGestureTraining : CompanionHomeNavigationEvent()
}
