package fr.dorvoza.app.core.context

/**
 * Lightweight, in-memory state about the last caller and the contact being browsed.
 */
data class ContactContext(
    val lastCallerContactId: String? = null,
    val lastCallerContactName: String? = null,
    val lastCallerTimestampEpochMillis: Long? = null,
    /** The contact currently being browsed, if any. */
    val browsingContactId: String? = null,
)
