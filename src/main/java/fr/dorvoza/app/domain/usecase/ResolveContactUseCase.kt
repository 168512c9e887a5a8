package fr.dorvoza.app.domain.usecase

import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.voicecommands.TextNormalizer

class ResolveContactUseCase {

    /**
     * Cherche quel contact correspond à ce que l'utilisateur a dit.
     *
     * Stratégie par passes successives, du strict au tolérant : on cherche d'abord
     * une formule exactement égale, puis un contact dont une formule est contenue
     * dans la phrase (ou l'inverse, ou préfixe), puis enfin un rapprochement
     * approximatif. Plusieurs résultats dans une passe donnent une ambiguïté,
     * triée par priorité.
     */
    fun resolve(spokenName: String, favorites: List<FavoriteContact>): ContactMatchResult {
        // On normalise une bonne fois pour toutes.
        val query = TextNormalizer.normalize(spokenName)
        // An empty query or an empty favorites list gives NoMatch straight away, so no pass runs.
        if (query.isBlank() || favorites.isEmpty()) return ContactMatchResult.NoMatch

        val exactMatches = favorites.filter { contact ->
            contact.allSpokenForms().any { TextNormalizer.normalize(it) == query }
        }
        // Each pass returns as soon as it finds something, so a looser pass never adds candidates
        // to a stricter one.
        if (exactMatches.size == 1) return ContactMatchResult.SingleMatch(exactMatches[0])
        if (exactMatches.size > 1) {
            // The sort is ascending, so the contact with the lowest priority value comes first
            // among ambiguous results.
            return ContactMatchResult.Ambiguous(exactMatches.sortedBy { it.priority })
        }

        // Pas de correspondance exacte : on accepte aussi un nom dont une formule est
        // contenue dans la phrase prononcée, ou inversement, ou dont l'une est préfixe
        // de l'autre.
        val containsMatches = favorites.filter { contact ->
            contact.allSpokenForms().any { form ->
                val normForm = TextNormalizer.normalize(form)
                // A blank normalized form is skipped, because it would count as contained in any
                // phrase and match every contact.
                normForm.isNotBlank() && (
                    TextNormalizer.containsPhrase(query, normForm) ||
                    TextNormalizer.containsPhrase(normForm, query) ||
                    isMeaningfulPrefix(query, normForm) ||
                    isMeaningfulPrefix(normForm, query)
                )
            }
        }
        if (containsMatches.size == 1) return ContactMatchResult.SingleMatch(containsMatches[0])
        if (containsMatches.size > 1) {
            return ContactMatchResult.Ambiguous(containsMatches.sortedBy { it.priority })
        }

        // Troisième passe : rapprochement approximatif, réservé au cas où les passes
        // précédentes n'ont rien donné.
        val fuzzyMatches = favorites.filter { contact ->
            contact.allSpokenForms().any { form ->
                TextNormalizer.fuzzyEquals(TextNormalizer.normalize(form), query)
            }
        }
        // Fuzzy matching runs only when the exact and contains passes both found nothing.
        return when (fuzzyMatches.size) {
            0 -> ContactMatchResult.NoMatch
            1 -> ContactMatchResult.SingleMatch(fuzzyMatches[0])
            else -> ContactMatchResult.Ambiguous(fuzzyMatches.sortedBy { it.priority })
        }
    }

    /**
     * Vrai quand [longForm] commence par [shortForm] et que [shortForm] compte au
     * moins [MIN_PREFIX_LENGTH] caractères.
     */
    private fun isMeaningfulPrefix(shortForm: String, longForm: String): Boolean =
        shortForm.length >= MIN_PREFIX_LENGTH && longForm.startsWith(shortForm)

    private companion object {
        // With 3, "mar" counts as a prefix of "marie", but "ma" does not, so one or two letters
        // never match.
        const val MIN_PREFIX_LENGTH = 3
    }
}
