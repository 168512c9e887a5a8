package fr.dorvoza.app.core.contacts

/**
 * Résumé d’un contact du carnet Android.
 */
data class SystemContactSummary(
    val contactId: String,
    val displayName: String,
    val phoneNumber: String,
    val photoUri: String?
)
