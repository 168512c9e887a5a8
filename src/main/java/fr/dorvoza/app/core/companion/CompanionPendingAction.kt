package fr.dorvoza.app.core.companion

import fr.dorvoza.app.domain.model.FavoriteContact

/**
 * Action en attente, à consommer une seule fois.
 */
sealed class CompanionPendingAction {
    /** Intention d'appel Telecom à placer. */
    data class PlaceCall(val contact: FavoriteContact) : CompanionPendingAction()

    /** Intention d'appel WhatsApp à placer. */
    data class PlaceWhatsAppCall(val contact: FavoriteContact) : CompanionPendingAction()

    /** Rappeler le dernier numéro. */
    data class RedialLastCall(val phoneNumber: String, val displayName: String?) : CompanionPendingAction()

    /** Enregistrer la préférence de débit de parole. */
    data object PersistSpeechRatePreference : CompanionPendingAction()
}
