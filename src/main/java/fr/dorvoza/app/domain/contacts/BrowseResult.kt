package fr.dorvoza.app.domain.contacts

import fr.dorvoza.app.domain.model.FavoriteContact

/**
 * Résultat d'une opération de parcours de liste de contacts.
 */
sealed class BrowseResult {

    /**
     * Le contact courant est annoncé normalement, avec son index.
     */
    data class AtContact(
        val contact: FavoriteContact,
        val index: Int,
        val total: Int
    ) : BrowseResult()

    /**
     * Une borne est atteinte : [BrowseResult.Boundary.FIRST] ou
     * [BrowseResult.Boundary.LAST]. Le contact courant est donné pour
     * permettre une annonce composée.
     */
    data class AtBoundary(
        val contact: FavoriteContact,
        val index: Int,
        val total: Int,
        val boundary: Boundary
    ) : BrowseResult()

    /**
     * Liste vide : aucun contact n'est encore configuré.
     */
    data object EmptyList : BrowseResult()

    /**
     * Only the two ends of the list exist, so the when in buildAnnouncement is exhaustive without
     * an else.
     */
    enum class Boundary { FIRST, LAST }
}
