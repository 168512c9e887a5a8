/*
 * Immutable dialogue state handed to interpret; every field defaults to null, false or empty,
 * describing a fresh conversation.
 */
package fr.dorvoza.app.core.ai

data class ConversationalContext(
    val pendingQuestion: String? = null,
    val currentContactName: String? = null,
    val lastContactName: String? = null,
    val awaitingChannelChoice: Boolean = false,
    val awaitingConfirmation: Boolean = false,
    val knownContactNames: List<String> = emptyList(),
)
