package fr.dorvoza.app.core.telecom

/**
 * Évalue, sans accès à Android, si les conditions du manifeste et de l'appareil permettent
 * l'obtention du rôle Téléphone. La collecte des signaux se fait dans [DialerRoleDiagnostics].
 */
object DialerRoleEligibility {

    /**
     * Évalue l'éligibilité au rôle à partir de [signals]. Les contrôles s'arrêtent au premier échec,
     * dont la raison est rapportée.
     */
    fun evaluate(signals: DialerRoleEligibilitySignals): DialerEligibilityResult = when {
        // The device check comes first. Without the role, the manifest defects are not reported,
        // even if they exist.
        !signals.roleAvailableOnDevice -> DialerEligibilityResult(
            eligible = false,
            reason = "Le rôle Téléphone (RoleManager.ROLE_DIALER) n'est pas disponible pour cet utilisateur/appareil (isRoleAvailable=false) : " +
                "profil restreint, ou appareil sans téléphonie.",
        )
        !signals.hasDialActivity -> DialerEligibilityResult(
            eligible = false,
            reason = "Aucune activité du manifeste fusionné ne déclare un intent-filter android.intent.action.DIAL + android.intent.category.DEFAULT.",
        )
        !signals.hasInCallService -> DialerEligibilityResult(
            eligible = false,
            reason = "Aucun service du manifeste fusionné ne déclare l'action android.telecom.InCallService.",
        )
        // This is only reached once a service exists, so false here really means the permission is
        // missing from a service that was found.
        !signals.inCallServiceRequiresBindPermission -> DialerEligibilityResult(
            eligible = false,
            reason = "Le service InCallService déclaré n'exige pas android.permission.BIND_INCALL_SERVICE (condition obligatoire du validateur de rôle Dialer).",
        )
        else -> DialerEligibilityResult(
            eligible = true,
            reason = "Manifeste fusionné conforme : activité ACTION_DIAL+DEFAULT présente, " +
                "InCallService déclaré avec BIND_INCALL_SERVICE, rôle disponible sur cet appareil.",
        )
    }
}
