package fr.dorvoza.app.core.conversation

import fr.dorvoza.app.domain.model.CallChannel

/** Phone call or WhatsApp action awaiting confirmation. */
data class PendingSensitiveAction(
    val kind: Kind,
    val contactDisplayName: String,
    val phoneNumber: String,
    val channel: CallChannel,
) {
    /**
     * Kind decides which action runs once the user confirms; channel is kept next to it for the
     * confirmation wording.
     */
    enum class Kind { PLACE_PHONE_CALL, OPEN_WHATSAPP }
}
