package fr.dorvoza.app.domain.contacts

import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.voicecommands.TextNormalizer

/**
 * Matche une requête vocale contre les contacts de la liste.
 * La recherche exacte ou approximative s'appuie sur [TextNormalizer].
 */
class SearchContactUseCase {

    /**
     * Recherche par nom exact, nom approximatif, ou préfixe d'initiale
     * (« mes contacts qui commencent par P »).
     *
     * @param query transcription brute, normalisée avant comparaison.
     */
    fun search(query: String, contacts: List<FavoriteContact>): SearchResult {
        val normalizedQuery = TextNormalizer.normalize(query)
        // A query that is blank after normalisation stops here, so it never matches every contact
        // through the inclusion checks below.
        if (normalizedQuery.isBlank()) return SearchResult.EmptyQuery

        // The initial-letter form is tried first; when it applies, the name matching below is
        // skipped entirely.
        val initialPrefix = extractStartsWithLetter(normalizedQuery)
        if (initialPrefix != null) {
            val matches = contacts.filter { contact ->
                TextNormalizer.normalize(contact.displayName).startsWith(initialPrefix)
            }
            return resultOrMatches(matches)
        }

        val matches = contacts.filter { contact ->
            contact.allSpokenForms().any { form ->
                val normalizedForm = TextNormalizer.normalize(form)
                // A form that is blank after normalisation is skipped; otherwise an empty form
                // could pass the inclusion test against any query.
                normalizedForm.isNotBlank() && (
                    // Égalité, inclusion dans un sens ou dans l'autre,
                    // ou correspondance approximative.
                    normalizedForm == normalizedQuery ||
                        TextNormalizer.containsPhrase(normalizedForm, normalizedQuery) ||
                        TextNormalizer.containsPhrase(normalizedQuery, normalizedForm) ||
                        TextNormalizer.fuzzyEquals(normalizedForm, normalizedQuery)
                    )
            }
        }
        return resultOrMatches(matches)
    }

    /**
     * Détecte un préfixe d'initiale (ex: « qui commence par P ») et
     * retourne ce qui suit. null si aucun préfixe détecté.
     */
    private fun extractStartsWithLetter(normalizedQuery: String): String? {
        // The longer phrases are listed before "commence par ", so "qui commence par p" keeps only
        // "p" after the earliest matching pattern.
        val startsWithPatterns = listOf(
            "qui commence par ",
            "qui commencent par ",
            "commencant par ",
            "commence par "
        )
        for (pattern in startsWithPatterns) {
            val index = normalizedQuery.indexOf(pattern)
            if (index >= 0) {
                // What follows the phrase is kept only if it is at most three characters, so
                // "commence par paul" is not treated as an initial and falls through to name
                // matching.
                val rest = normalizedQuery.substring(index + pattern.length).trim()
                // Au plus trois caractères acceptés.
                if (rest.isNotBlank() && rest.length <= 3) return rest
            }
        }
        return null
    }

    /**
     * The sort is stable, so contacts with equal priority keep the order of the input list.
     */
    private fun resultOrMatches(matches: List<FavoriteContact>): SearchResult =
        if (matches.isEmpty()) SearchResult.NoResults
        else SearchResult.Results(matches.sortedBy { it.priority })

    /**
     * Construit la phrase annoncée après recherche.
     */
    fun buildAnnouncement(result: SearchResult, query: String): String = when (result) {
        is SearchResult.Results -> when (result.matches.size) {
            1 -> "J'ai trouvé ${result.matches.first().displayName}."
            else -> "J'ai trouvé ${result.matches.size} contacts : ${
                result.matches.joinToString(", ") { it.displayName }
            }."
        }
        // The raw query is quoted here rather than its normalised form, so the user hears back
        // what was transcribed.
        SearchResult.NoResults -> "Je n'ai trouvé aucun contact pour « $query »."
        SearchResult.EmptyQuery -> "Je n'ai pas compris quel contact chercher."
    }
}
