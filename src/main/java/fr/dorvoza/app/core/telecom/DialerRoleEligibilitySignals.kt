package fr.dorvoza.app.core.telecom

/**
 * Signaux mesurés sur l'app et l'appareil, évalués par [DialerRoleEligibility].
 *
 * @property hasDialActivity `true` si une activité de l'app répond à `android.intent.action.DIAL`.
 * @property hasInCallService `true` si un service de l'app répond à l'action `android.telecom.InCallService`.
 * @property inCallServiceRequiresBindPermission `true` si ce service exige `android.permission.BIND_INCALL_SERVICE`.
 * @property roleAvailableOnDevice `true` si le rôle Téléphone est disponible sur cet appareil.
 */
data class DialerRoleEligibilitySignals(
    val hasDialActivity: Boolean,
    val hasInCallService: Boolean,
    val inCallServiceRequiresBindPermission: Boolean,
    val roleAvailableOnDevice: Boolean,
)
