package fr.dorvoza.app.domain.contacts

import fr.dorvoza.app.domain.model.FavoriteContact

/**
 * Résultat d'une recherche vocale de contact.
 */
sealed class SearchResult {

    /**
     * Au moins un contact correspond. [matches] n'est jamais vide
     * et est trié par priorité.
     */
    data class Results(val matches: List<FavoriteContact>) : SearchResult()

    /**
     * Aucune correspondance (y compris après fuzzy-match).
     */
    data object NoResults : SearchResult()

    /**
     * Requête vide après normalisation (transcription muette ou bruitée seule).
     */
    data object EmptyQuery : SearchResult()
}
