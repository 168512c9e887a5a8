package fr.dorvoza.app.domain.model

/**
 * Proche à appeler.
 *
 * [contactLookupKey] relie éventuellement à un contact système ; [whatsappNumber]
 * est le numéro utilisé pour WhatsApp, s'il existe.
 */
data class CaregiverContact(
    val id: String,
    val contactLookupKey: String? = null,
    val displayName: String,
    val phoneNumber: String,
    val whatsappNumber: String? = null,
    val source: CaregiverContactSource,
    val isPrimaryCaregiver: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
