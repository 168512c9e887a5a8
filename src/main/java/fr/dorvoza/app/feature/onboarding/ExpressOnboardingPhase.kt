package fr.dorvoza.app.feature.onboarding

import fr.dorvoza.app.core.permissions.PermissionCoordinator

/**
 * Phase courante de la séquence d'onboarding Express.
 */
sealed class ExpressOnboardingPhase {

    /** Écran d'accueil. */
    data object Welcome : ExpressOnboardingPhase()

    /** Demande des permissions en cours. */
    data object RequestingPermissions : ExpressOnboardingPhase()

    /** Demande du rôle téléphone par défaut en cours. */
    data object RequestingDialerRole : ExpressOnboardingPhase()

    /** Demande du rôle launcher principal en cours. */
    data object RequestingHomeRole : ExpressOnboardingPhase()

    /** Mode limité : permission refusée, avec ou sans possibilité de réessayer. */
    data class LimitedMode(
        val deniedPermission: PermissionCoordinator.AppPermission,
        val canRetry: Boolean
    ) : ExpressOnboardingPhase()

    /** Sélection de contacts essentiels. */
    data object SelectingEssentialContacts : ExpressOnboardingPhase()

    /** Onboarding terminé. */
    data object Completed : ExpressOnboardingPhase()

    /** État d'erreur avec message. */
    data class Error(val message: String) : ExpressOnboardingPhase()

    /**
     * Screen ids are plain strings shared with the application navigation; renaming one changes
     * the id every caller receives, and ALL_APPLICATION_SCREENS must list the same four values.
     */
    companion object {
        const val SCREEN_WELCOME     = "welcome"
        const val SCREEN_PROGRESS    = "progress"
        const val SCREEN_CONTACTS    = "contacts"
        const val SCREEN_READY       = "ready"

        /**
         * Mapping phase Express → identifiant d'écran applicatif.
         */
        fun applicationScreenIdFor(phase: ExpressOnboardingPhase): String = when (phase) {
            // The when has no else branch, so adding a subclass of this sealed class stops
            // compilation until it is mapped here.
            Welcome                    -> SCREEN_WELCOME
            // Permission and role requests, limited mode and errors all stay on the progress
            // screen, so the screen id alone cannot tell them apart; the phase object carries that
            // detail.
            RequestingPermissions,
            RequestingDialerRole,
            RequestingHomeRole,
            is LimitedMode,
            is Error                   -> SCREEN_PROGRESS
            SelectingEssentialContacts -> SCREEN_CONTACTS
            Completed                  -> SCREEN_READY
        }

        /** Tous les écrans utilisés par le flow Express. */
        val ALL_APPLICATION_SCREENS: Set<String> = setOf(
            SCREEN_WELCOME,
            SCREEN_PROGRESS,
            SCREEN_CONTACTS,
            SCREEN_READY
        )
    }
}
