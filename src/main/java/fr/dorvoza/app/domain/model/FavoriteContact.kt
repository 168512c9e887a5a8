package fr.dorvoza.app.domain.model

/**
 * Contact favori (proche).
 *
 * Les [voiceAliases] permettent la résolution vocale : "maman", "mamie".
 */
data class FavoriteContact(
    val id: String,
    val displayName: String,
    /** Relation lisible : "maman", "docteur", "fille". */
    val relationLabel: String? = null,
    val phoneNumber: String,
    val voiceAliases: List<String>,
    val priority: Int,
    val isEmergencyContact: Boolean = false,
    val isPrimaryContact: Boolean = false,
    val skipConfirmation: Boolean = false,
    val systemContactId: String? = null,
    /** URI de la photo. */
    val photoUri: String? = null,
    /** Numéro WhatsApp ; si renseigné, le contact est joignable par WhatsApp. */
    val whatsappNumber: String? = null,
    /** Canal préféré pour ce contact (null = demander au moment de composer s'il y a WhatsApp). */
    val preferredChannel: CallChannel? = null,
) {
    /** Toutes les formes vocales : nom, relation, alias (non vides, dédupliqués). */
    fun allSpokenForms(): List<String> = buildList {
        // The display name goes first, so after distinct() the name keeps first place even if an
        // alias repeats it.
        add(displayName)
        relationLabel?.let { add(it) }
        // Aliases are added unfiltered; blank entries are removed by the filter below and exact
        // duplicates by distinct(), which is case-sensitive.
        addAll(voiceAliases)
    }.filter { it.isNotBlank() }.distinct()

    /**
     * A number of only spaces counts as no WhatsApp, so requiresChannelChoice stays false for it.
     */
    val hasWhatsApp: Boolean get() = !whatsappNumber.isNullOrBlank()

    /** Vrai si le contact a du WhatsApp et aucun canal préféré fixé : il faudra demander. */
    val requiresChannelChoice: Boolean get() = hasWhatsApp && preferredChannel == null
}
