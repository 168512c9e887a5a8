package fr.dorvoza.app.core.telecom

/**
 * Formulations destinées à l'utilisateur pour l'obtention du rôle
 * Téléphone. Aucune mention technique (RoleManager, Telecom, Intent,
 * permission, SIM).
 */
object DialerRoleOnboardingPhrases {

    /** Avant l'envoi de l'Intent système. */
    const val BEFORE_REQUEST =
        "Une validation Android est nécessaire. Sélectionnez Allô Papa " +
            "comme application Téléphone, puis confirmez."

    /** Quand l'utilisateur a accepté le rôle. */
    const val GRANTED = "Allô Papa est maintenant votre application Téléphone. La configuration est terminée."

    /** Quand l'appareil refuse, ou que le rôle est indisponible. */
    const val INELIGIBLE =
        "Allô Papa ne peut pas devenir l'application Téléphone sur cette configuration. " +
            "Un aidant doit intervenir."

    /** Quand le rôle est déjà tenu. */
    const val ALREADY_READY = "Allô Papa est prêt."

    /**
     * Quand l'utilisateur a fermé le consentement système sans
     * valider.
     */
    const val DENIED =
        "La validation n'a pas été acceptée. Allô Papa ne peut pas encore gérer les appels. " +
            "Demandez l'aide d'un proche."
}
