package fr.dorvoza.app.feature.onboarding

/**
 * Progression sauvegardée de l'installation.
 */
data class InstallationProgress(
    // Accueil accepté
    val welcomeAccepted: Boolean = false,
    // Permissions demandées
    val permissionsRequested: Boolean = false,
    // Rôle dialer demandé
    val dialerRoleRequested: Boolean = false,
    // Rôle home demandé
    val homeRoleRequested: Boolean = false,
    // Étape des contacts essentiels franchie
    val contactsStepDone: Boolean = false,
    // Installation terminée
    val installationCompleted: Boolean = false
) {
    /** Vrai si aucune étape n'a été franchie. */
    val isFreshInstallation: Boolean
        get() = !welcomeAccepted && !permissionsRequested &&
                !dialerRoleRequested && !homeRoleRequested &&
                !contactsStepDone && !installationCompleted
}
