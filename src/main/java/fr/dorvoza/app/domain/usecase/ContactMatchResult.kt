package fr.dorvoza.app.domain.usecase

import fr.dorvoza.app.domain.model.FavoriteContact

/**
 * Resultat de la recherche d'un contact. Le cas d'ambiguite est modelise explicitement :
 * "un seul contact", "plusieurs candidats" ou "aucun contact".
 */
sealed class ContactMatchResult {
    /**
     * Exactly one favorite matched, so the caller can act on it without asking which contact was
     * meant.
     */
    data class SingleMatch(val contact: FavoriteContact) : ContactMatchResult()

    /** Plusieurs contacts possibles. */
    data class Ambiguous(val candidates: List<FavoriteContact>) : ContactMatchResult()

    data object NoMatch : ContactMatchResult()
}
