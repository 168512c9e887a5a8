package fr.dorvoza.app.core.whatsapp

/** Résultat borné de l'ouverture d'un chat WhatsApp par wa.me. */
sealed class WhatsAppLaunchResult {
    /** WhatsApp ou WhatsApp Business a accepté le lien wa.me du bon fournisseur. */
    data object ChatOpened : WhatsAppLaunchResult()

    /** Aucun fournisseur WhatsApp compatible n'est installé sur l'appareil. */
    data object NotInstalled : WhatsAppLaunchResult()

    /** Le numéro enregistré n'est pas assez fiable pour construire un lien wa.me. */
    data object InvalidNumber : WhatsAppLaunchResult()

    /** Le lancement a échoué malgré les prévérifications. */
    data object Failed : WhatsAppLaunchResult()
}
