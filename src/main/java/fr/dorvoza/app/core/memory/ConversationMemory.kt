package fr.dorvoza.app.core.memory

import fr.dorvoza.app.domain.model.CallChannel

/**
 * Mémoire de conversation volatile.
 *
 * Contient uniquement le contexte recent necessaire a la continuite de la
 * conversation en cours. Les elements sensibles sont effaces via
 * [clearedAfterSensitiveAction].
 *
 * Cette classe est immuable : chaque mise a jour produit une nouvelle instance.
 */
data class ConversationMemory(
    val lastContactId: String? = null,
    val lastContactName: String? = null,
    val lastChannel: CallChannel? = null,
    val lastIntentSummary: String? = null,
    val lastQuestion: String? = null,
    val pendingConfirmationSummary: String? = null,
    val pendingActionSummary: String? = null,
    val lastActionCompleted: String? = null,
    val updatedAtEpochMillis: Long = 0L,
    val validUntilEpochMillis: Long = 0L
) {
    /**
     * Indique si la memoire a depasse sa date de validite.
     */
    fun isExpired(nowEpochMillis: Long): Boolean = nowEpochMillis > validUntilEpochMillis

    /**
     * Indique si la memoire contient un contact exploitable.
     */
    val hasUsableContact: Boolean
        get() = !lastContactId.isNullOrBlank()

    /**
     * A null channel keeps the previous channel. Validity restarts from now: with now = 1000 and
     * the default, validUntil becomes 301000.
     */
    fun withContact(
        contactId: String,
        contactName: String,
        channel: CallChannel? = null,
        nowEpochMillis: Long,
        validityMillis: Long = DEFAULT_VALIDITY_MS
    ): ConversationMemory = copy(
        lastContactId = contactId,
        lastContactName = contactName,
        lastChannel = channel ?: lastChannel,
        updatedAtEpochMillis = nowEpochMillis,
        validUntilEpochMillis = nowEpochMillis + validityMillis
    )

    /**
     * Replaces the channel and restarts the validity window. The contact and the pending summaries
     * are kept.
     */
    fun withChannel(
        channel: CallChannel,
        nowEpochMillis: Long,
        validityMillis: Long = DEFAULT_VALIDITY_MS
    ): ConversationMemory = copy(
        lastChannel = channel,
        updatedAtEpochMillis = nowEpochMillis,
        validUntilEpochMillis = nowEpochMillis + validityMillis
    )

    /**
     * Sets only the confirmation summary. pendingActionSummary and the contact fields are kept as
     * they are.
     */
    fun withPendingConfirmation(
        summary: String,
        nowEpochMillis: Long,
        validityMillis: Long = DEFAULT_VALIDITY_MS
    ): ConversationMemory = copy(
        pendingConfirmationSummary = summary,
        updatedAtEpochMillis = nowEpochMillis,
        validUntilEpochMillis = nowEpochMillis + validityMillis
    )

    /**
     * Restarts the validity window without changing any content, so the current context stays
     * usable.
     */
    fun extended(
        nowEpochMillis: Long,
        validityMillis: Long = DEFAULT_VALIDITY_MS
    ): ConversationMemory = copy(
        updatedAtEpochMillis = nowEpochMillis,
        validUntilEpochMillis = nowEpochMillis + validityMillis
    )

    /**
     * Efface toutes les traces d'une action sensible terminee ou annulee.
     * Ne conserve que le resume de l'action terminee.
     */
    fun clearedAfterSensitiveAction(
        completedActionSummary: String? = null
    ): ConversationMemory = ConversationMemory(
        lastActionCompleted = completedActionSummary,
        updatedAtEpochMillis = 0L,
        validUntilEpochMillis = 0L
    )

    /**
     * 5 * 60 * 1000 = 300000 ms. The Long suffix makes the whole product Long.
     */
    companion object {
        /** Duree de validite par defaut : 5 minutes. */
        const val DEFAULT_VALIDITY_MS = 5 * 60 * 1000L

        // validUntil is 0 here, so isExpired is true for any now greater than 0.
        fun empty(): ConversationMemory = ConversationMemory()
    }
}
