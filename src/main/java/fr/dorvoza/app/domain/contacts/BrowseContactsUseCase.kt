package fr.dorvoza.app.domain.contacts

import fr.dorvoza.app.domain.model.FavoriteContact

/**
 * Parcourt la liste de contacts : « suivant » et « précédent », avec une
 * annonce concise à chaque changement.
 *
 * Aucune dépendance Android/TTS : l'appelant utilise [first], [next],
 * [previous] ou [last] puis fait annoncer le [BrowseResult].
 */
class BrowseContactsUseCase {

    /**
     * Contact à l'index indiqué, [index] étant ramené dans les bornes de la liste.
     */
    fun current(contacts: List<FavoriteContact>, index: Int): BrowseResult {
        // An empty list never throws: every method returns EmptyList, and the stepping methods
        // pair it with index 0.
        if (contacts.isEmpty()) return BrowseResult.EmptyList
        // Any stale or out-of-range index is clamped, so -3 gives the first contact and 99 on a
        // three-item list gives index 2.
        val safeIndex = index.coerceIn(0, contacts.lastIndex)
        return BrowseResult.AtContact(contacts[safeIndex], safeIndex, contacts.size)
    }

    /**
     * Passe au contact suivant. Si on est déjà sur le dernier,
     * reste dessus et signale la borne.
     */
    fun next(contacts: List<FavoriteContact>, currentIndex: Int): Pair<Int, BrowseResult> {
        if (contacts.isEmpty()) return 0 to BrowseResult.EmptyList
        // Using >= rather than == also catches an index past the end left over from a longer list,
        // and reports the LAST boundary instead of throwing.
        return if (currentIndex >= contacts.lastIndex) {
            // Déjà en fin de liste : on reste sur le dernier.
            currentIndex.coerceAtMost(contacts.lastIndex) to BrowseResult.AtBoundary(
                contact = contacts.last(),
                index = contacts.lastIndex,
                total = contacts.size,
                boundary = BrowseResult.Boundary.LAST
            )
        } else {
            // The clamp only matters for negative input: -5 becomes -4 after the increment, then
            // clamps to 0.
            val newIndex = (currentIndex + 1).coerceIn(0, contacts.lastIndex)
            newIndex to BrowseResult.AtContact(contacts[newIndex], newIndex, contacts.size)
        }
    }

    /**
     * Passe au contact précédent. Si on est déjà sur le premier,
     * reste dessus et signale la borne.
     */
    fun previous(contacts: List<FavoriteContact>, currentIndex: Int): Pair<Int, BrowseResult> {
        if (contacts.isEmpty()) return 0 to BrowseResult.EmptyList
        // A negative index is treated as already being at the start, so it reports the FIRST
        // boundary and returns 0.
        return if (currentIndex <= 0) {
            0 to BrowseResult.AtBoundary(
                contact = contacts.first(),
                index = 0,
                total = contacts.size,
                boundary = BrowseResult.Boundary.FIRST
            )
        } else {
            // An index past the end, such as 10 on three items, steps to 9 and then clamps to the
            // last index 2.
            val newIndex = (currentIndex - 1).coerceIn(0, contacts.lastIndex)
            newIndex to BrowseResult.AtContact(contacts[newIndex], newIndex, contacts.size)
        }
    }

    /**
     * Premier contact de la liste, point de départ du parcours.
     */
    fun first(contacts: List<FavoriteContact>): Pair<Int, BrowseResult> {
        if (contacts.isEmpty()) return 0 to BrowseResult.EmptyList
        return 0 to BrowseResult.AtContact(contacts.first(), 0, contacts.size)
    }

    /**
     * Dernier contact de la liste.
     */
    fun last(contacts: List<FavoriteContact>): Pair<Int, BrowseResult> {
        if (contacts.isEmpty()) return 0 to BrowseResult.EmptyList
        return contacts.lastIndex to BrowseResult.AtContact(
            contacts.last(), contacts.lastIndex, contacts.size
        )
    }

    /**
     * Construit la phrase à prononcer pour le [result].
     */
    fun buildAnnouncement(result: BrowseResult): String = when (result) {
        is BrowseResult.EmptyList -> MSG_EMPTY_LIST
        is BrowseResult.AtContact -> describeContact(result.contact, result.index, result.total)
        is BrowseResult.AtBoundary -> {
            // Each label ends with a space because the contact description is concatenated
            // directly after it.
            val boundaryLabel = when (result.boundary) {
                BrowseResult.Boundary.FIRST -> "C'est le premier contact. "
                BrowseResult.Boundary.LAST -> "C'est le dernier contact. "
            }
            boundaryLabel + describeContact(result.contact, result.index, result.total)
        }
    }

    /**
     * Annonce compacte qui précise les canaux disponibles pour le contact.
     */
    fun buildChannelsAnnouncement(contact: FavoriteContact): String {
        return if (contact.hasWhatsApp) {
            "${contact.displayName} est disponible par téléphone et par WhatsApp."
        } else {
            "${contact.displayName} est disponible par téléphone uniquement."
        }
    }

    /**
     * The position is spoken one-based, so index 0 of 4 is read as "Contact 1 sur 4".
     */
    private fun describeContact(contact: FavoriteContact, index: Int, total: Int): String {
        // A null relation label drops the clause entirely, leaving no dangling comma in the
        // sentence.
        val relationPart = contact.relationLabel?.let { ", votre $it" } ?: ""
        val channels = if (contact.hasWhatsApp) {
            "Disponible par téléphone et WhatsApp."
        } else {
            "Disponible par téléphone."
        }
        return "Contact ${index + 1} sur $total : ${contact.displayName}$relationPart. $channels"
    }

    companion object {
        const val MSG_EMPTY_LIST =
            "Aucun contact n'est encore configuré. Un aidant doit ajouter au moins un contact."
    }
}
