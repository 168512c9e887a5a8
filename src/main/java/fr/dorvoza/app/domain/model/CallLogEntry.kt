package fr.dorvoza.app.domain.model

/** Une ligne du journal des appels. */
data class CallLogEntry(
    val phoneNumber: String?,
    val displayName: String?,
    val direction: CallDirection,
    /** Horodatage de l'appel, temps UNIX en millisecondes. */
    val timestampEpochMillis: Long
)
