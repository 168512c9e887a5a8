package fr.dorvoza.app.core.conversation

/** Contact metadata: display name, phone number and optional relation label. */
data class ResolvedContact(
    val displayName: String,
    val phoneNumber: String,
    val relationLabel: String? = null,
)
