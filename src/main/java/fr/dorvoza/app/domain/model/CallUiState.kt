package fr.dorvoza.app.domain.model

/**
 * État exposé à l'écran d'appel.
 */
data class CallUiState(
    val phase: CallUiPhase = CallUiPhase.NONE,
    /** Numéro de l'appel. */
    val phoneNumber: String? = null,
    /** Nom affiché ; null si inconnu. */
    val displayName: String? = null,
    /** True si ce numéro appartient à un contact du téléphone. */
    val isKnownContact: Boolean = false,
    /** Le haut-parleur est-il actuellement actif ? */
    val isSpeakerOn: Boolean = false,
    /** Le micro est-il coupé ? */
    val isMuted: Boolean = false,
    /** Faux si le haut-parleur ne peut pas être basculé. */
    val canToggleSpeaker: Boolean = true,
    /** Sens de l'appel courant ; null si inconnu. */
    val direction: CallDirection? = null
)
