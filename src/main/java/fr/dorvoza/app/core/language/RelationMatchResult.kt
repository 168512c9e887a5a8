package fr.dorvoza.app.core.language

import fr.dorvoza.app.core.profile.ContactRelationship
import fr.dorvoza.app.domain.model.FavoriteContact

/**
 * Résultat d'un lookup "fiche de contact" :
 *   - NoMatch quand aucune relation ne correspond à la requête
 *   - SingleMatch quand exactement un contact correspond à UNE relationship
 *   - Ambiguous quand PLUSIEURS contacts pourraient correspondre
 *     (ex : "mon fils" alors qu'on a Alex ET Louis comme enfants)
 */
sealed class RelationMatchResult {
    /**
     * Also returned for a blank query or an empty relationship list, not only when nothing
     * matches.
     */
    data object NoMatch : RelationMatchResult()

    /**
     * relationship is the first relation that matched this contact, in the order of the input
     * list.
     */
    data class SingleMatch(
        val contact: FavoriteContact,
        val relationship: ContactRelationship?
    ) : RelationMatchResult()

    /** Plusieurs candidats, triés par priorité. */
    data class Ambiguous(val candidates: List<FavoriteContact>) : RelationMatchResult()
}
