package fr.dorvoza.app.core.language

import fr.dorvoza.app.core.profile.ContactRelationship
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.voicecommands.TextNormalizer

/**
 * Résout une formulation libre (ex : "mon fils", "mon médecin") en une liste de
 * contacts / une relation correspondante dans la base de connaissance familiale.
 *
 * Ce résolveur :
 *  - normalise la requête et chaque `spokenForm` (`TextNormalizer`) avant de les comparer ;
 *  - renvoie MULTI candidats quand la requête pourrait désigner plusieurs enregistrements.
 *
 * Ne touche PAS à TTS / STT. Décision déterministe pure fonction.
 */
object RelationResolver {

    fun resolve(
        spokenReference: String,
        relationships: List<ContactRelationship>,
        favorites: List<FavoriteContact>
    ): RelationMatchResult {
        val query = TextNormalizer.normalize(spokenReference)
        if (query.isBlank() || relationships.isEmpty()) return RelationMatchResult.NoMatch

        // With duplicate favorite ids, associateBy keeps the last one.
        val byId = favorites.associateBy { it.id }

        // Filter : relation dont l'un des spokenForms (normalisé) matche exactement la requête.
        // On NE fait PAS de match "contient" : "sa fille" ne doit pas matcher "sa fille de ménage".
        val exactMatches = relationships
            .filter { rel ->
                rel.allSpokenForms().any { TextNormalizer.normalize(it) == query }
            }
            .mapNotNull { rel -> byId[rel.contactId]?.let { rel to it } }

        // Several relations pointing to one contact count as one candidate, so "mon fils" spoken
        // twice for the same person stays a SingleMatch.
        val candidates = exactMatches
            .map { (_, contact) -> contact }
            .distinctBy { it.id }

        // Relations whose contactId has no favorite were dropped above, so they never produce a
        // candidate.
        return when (candidates.size) {
            0    -> RelationMatchResult.NoMatch
            1    -> {
                val contact = candidates.first()
                // Safe because contact came from exactMatches; picks the earliest matching relation
                // for that contact.
                val rel = exactMatches.first { it.second.id == contact.id }.first
                RelationMatchResult.SingleMatch(contact, rel)
            }
            else -> RelationMatchResult.Ambiguous(candidates.sortedBy { it.priority })
        }
    }
}
