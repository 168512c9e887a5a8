package fr.dorvoza.app.core.gestures

/**
 * Contexte dans lequel une commande peut être émise (accueil, appel entrant/actif,
 * gestion des contacts, confirmations, mode d'entraînement).
 */
enum class GestureContext {
    /** Application au premier plan, sans interaction particulière en cours. */
    HOME,

    /** Un appel entrant sonne. */
    INCOMING_CALL,

    /** Un appel est établi. */
    ACTIVE_CALL,

    /** Gestion des contacts / canaux d'appel (navigation, choix d'un canal). */
    CONTACTS,

    /** Confirmation d'une action. */
    CONFIRMATION,

    /** Mode d'entraînement des gestes — les gestes ne déclenchent alors aucune action réelle. */
    TRAINING
}
