/*
 * Sealed event hierarchy whose only case, Exit, is a singleton data object.
 */
package fr.dorvoza.app.feature.contactsvoice

sealed class VoiceContactsNavigationEvent {
    data object Exit : VoiceContactsNavigationEvent()
}
