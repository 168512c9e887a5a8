package fr.dorvoza.app.domain.usecase

import fr.dorvoza.app.domain.model.CallLogEntry
import fr.dorvoza.app.domain.model.FavoriteContact

/**
 * Action en attente, à exécuter une fois que l'utilisateur a confirmé le contact.
 */
sealed class PendingAction {
    /**
     * Every variant except Redial carries the FavoriteContact the user has to confirm before the
     * action runs; Redial carries a call log entry instead.
     */
    data class PlaceCall(val contact: FavoriteContact) : PendingAction()
    data class PlaceWhatsAppCall(val contact: FavoriteContact) : PendingAction()
    data class HelpCall(val contact: FavoriteContact) : PendingAction()
    /**
     * Rappelle une entrée du journal d'appels.
     */
    data class Redial(val entry: CallLogEntry) : PendingAction()
}
