package fr.dorvoza.app.core.language

import fr.dorvoza.app.core.context.ContactContext
import fr.dorvoza.app.domain.voicecommands.TextNormalizer

/**
 * Résout les pronoms ("lui", "le"/"la") en contact.
 *
 * Logique :
 *  - Si le contexte conversationnel contient un contact récent, "lui"/"le"/"la" y réfère.
 *  - Sinon le pronom fait référence au DERNIER appelant, s'il est connu.
 *  - Sinon → NoReferenceAvailable.
 *
 * Ce resolver ne parle pas à TTS — il ne fait que renvoyer un résultat structuré.
 */
object PronounResolver {

    // Pronoms masculins (singulier)
    private val masculineForms = setOf("lui", "le", "celui")

    // Pronoms féminins (singulier)
    private val feminineForms  = setOf("elle", "la", "celle")

    /**
     * Phrases désignant le DERNIER APPELANT :
     * "qui m'a appelé", "celui qui vient d'appeler", etc.
     */
    private val lastCallerForms: List<String> = listOf(
        "celui qui m a appele",        // "celui qui m'a appelé"
        "celle qui m a appelee",       // "celle qui m'a appelée"
        "celui qui vient d appeler",   // "celui qui vient d'appeler"
        "celle qui vient d appeler",   // "celle qui vient d'appeler"
        "la personne qui m a appele",  // "la personne qui m'a appelé"
        "la personne qui m a appelee", // "la personne qui m'a appelée"
        "qui m a appele",              // "qui m'a appelé" (sans article)
        "qui a appele",                // "qui a appelé"
        "qui vient d appeler",         // "qui vient d'appeler"
        "qui a essaye de me joindre",  // "qui a essayé de me joindre"
        "qui a essaye de m appeler",   // "qui a essayé de m'appeler"
        "qui a tente de m appeler"     // "qui a tenté de m'appeler"
    )

    /**
     * Phrases signifiant "comme d'habitude". Le texte est déjà normalisé
     * (apostrophes retirées), donc "d'habitude" devient "d habitude".
     */
    private val usualWayForms: List<String> = listOf(
        "comme d habitude",
        "comme toujours",
        "comme d ordinaire",
        "comme d hab"
    )

    /**
     * Input must already be normalized: an apostrophe left in "d'habitude" would never match "d
     * habitude".
     */
    fun isUsualWayReference(normalizedText: String): Boolean =
        usualWayForms.any { normalizedText == it || TextNormalizer.containsPhrase(normalizedText, it) }

    /**
     * Vrai si le texte est exactement une des formes "dernier appelant" ou la contient.
     */
    fun isLastCallerReference(normalizedText: String): Boolean {
        // The containsPhrase check already covers the equality case whenever it matches whole
        // phrases; the equality test keeps exact input matching regardless.
        return lastCallerForms.any { pattern ->
            // Soit la phrase entière ressemble au pattern, soit le pattern est contenu.
            normalizedText == pattern || TextNormalizer.containsPhrase(normalizedText, pattern)
        }
    }

    /**
     * Expects a token normalized by the caller; unlike resolve, no normalization is done here.
     */
    fun isPronounToken(normalizedToken: String): Boolean =
        normalizedToken in masculineForms || normalizedToken in feminineForms

    /**
     * Tente de résoudre un pronom à partir du contexte conversationnel.
     *
     * @param pronounToken le pronom prononcé (normalisé ici)
     * @param conversationLastContactId contact cible de la dernière commande utilisateur (priorité max)
     * @param conversationLastContactName nom du contact cible
     * @param contactContext contexte appelant ; on y cherche un appel récent
     */
    fun resolve(
        pronounToken: String,
        conversationLastContactId: String?,
        conversationLastContactName: String?,
        contactContext: ContactContext
    ): PronounResolutionResult {
        // The token is normalized here, so callers may pass raw speech; anything outside the two
        // pronoun sets returns NotAPronoun before any context is read.
        val normalized = TextNormalizer.normalize(pronounToken)
        val isMasculine = normalized in masculineForms
        val isFeminine  = normalized in feminineForms
        // Gender is checked but never used to filter: "la" resolves to the same contact as "lui".
        if (!isMasculine && !isFeminine) return PronounResolutionResult.NotAPronoun

        // 1. Référence conversationnelle la plus récente → priorité
        conversationLastContactId?.let {
            // A known id with an unknown name still resolves, with an empty contactName; callers
            // must not treat an empty name as a failure.
            return PronounResolutionResult.Resolved(
                contactId = it,
                contactName = conversationLastContactName.orEmpty()
            )
        }

        // 2. Référence par dernier appel : "le/la" → dernier appelant
        contactContext.lastCallerContactId?.let {
            return PronounResolutionResult.Resolved(
                contactId = it,
                contactName = contactContext.lastCallerContactName.orEmpty()
            )
        }

        // Reached only when neither the conversation nor the contact context holds an id.
        return PronounResolutionResult.NoReferenceAvailable
    }
}
