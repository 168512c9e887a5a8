/*
 * Holds the French lines spoken while finding and calling a contact: fixed constants plus two
 * functions that insert the contact's display name. Callers pick the line for each outcome, such
 * as no match, several matches, a missing permission or role, or a failed call.
 */
package fr.dorvoza.app.feature.reboot

object CallContactPhrases {
    const val NONE: String = "Je n'ai trouvé aucun contact correspondant."

    fun foundUnique(displayName: String): String =
        "J'ai trouvé $displayName.\nMaintenez votre doigt et dites OUI pour confirmer ou NON pour annuler."
    const val MULTIPLE: String =
        "J'ai trouvé plusieurs personnes. Dites le numéro de la réponse, ou Annuler."
    const val NO_PHONE: String = "Ce contact n'a pas de numéro de téléphone."
    const val PERMISSION_NEEDED: String =
        "Autorisez l'accès aux contacts pour rechercher un nom."
    const val CALL_PHONE_NEEDED: String =
        "Autorisez l'appel téléphonique pour lancer un appel."
    const val DIALER_ROLE_NEEDED: String =
        "Définissez Allo Papa comme application Téléphone par défaut."
    /**
     * Also returned by ConfirmationIntentRouter.buildSpokenLine for a YES answer.
     */
    const val CALLING_NOW: String = "J'appelle maintenant."
    fun calling(displayName: String): String = "J'appelle $displayName."
    const val CALL_FAILED: String = "Impossible de lancer l'appel."
    const val TELECOM_UNAVAILABLE: String = "Le service d'appel n'est pas disponible sur cet appareil."
}
