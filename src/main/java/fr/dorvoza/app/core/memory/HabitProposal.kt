package fr.dorvoza.app.core.memory

import fr.dorvoza.app.domain.model.CallChannel

/**
 * Proposition de choix de canal formulée à l'utilisatrice.
 *
 * Le libellé de question est court pour rester facile à comprendre
 * à l'oreille.
 */
data class HabitProposal(
    val id: String,
    val contactId: String,
    val contactName: String,
    val channel: CallChannel,
    val observationCount: Int,
    val totalRecentCalls: Int,
    val status: HabitProposalStatus = HabitProposalStatus.PENDING,
    val createdAtEpochMillis: Long,
) {
    /**
     * Every channel other than WHATSAPP is read out as "téléphone", so a new CallChannel value
     * needs its own branch to get a distinct label.
     */
    fun questionMessage(): String {
        val channelLabel = when (channel) {
            CallChannel.WHATSAPP -> "WhatsApp"
            else -> "téléphone"
        }
        return "Vous appelez généralement $contactName sur $channelLabel. " +
            "Voulez-vous que je choisisse $channelLabel par défaut ?"
    }
}
