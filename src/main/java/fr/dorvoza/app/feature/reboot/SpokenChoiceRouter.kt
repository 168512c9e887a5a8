/*
 * Turns a spoken transcript into a SpokenChoiceResult using fixed word lists and a fixed order of
 * checks. Whole-phrase commands are checked first, then single command words, then option numbers.
 * An option number in the transcript overrides a command word that appears with it.
 */
package fr.dorvoza.app.feature.reboot

/**
 * Local grammar for Reboot menu choices.
 */
object SpokenChoiceRouter {

    /** Words that stop Reboot entirely. */
    private val cancelWords = setOf(
        "annuler", "annule", "annulez",
        "non", "nan",
        "stop", "cancel",
        "arrete", "arreter", "laisse tomber",
    )

    /** Words that ask Reboot to restart the interaction from the beginning. */
    private val restartWords = setOf(
        "recommence",
        "recommencer",
        "recommencez",
        "reprends",
        "reprendre",
        "reprenons",
    )

    /** Words that ask Reboot to replay the current question and options. */
    private val repeatWords = setOf(
        "repete",
        "repeter",
        "repetez",
        "repeteer",
        "encore",
    )

    /**
     * Maps digits and French cardinals and ordinals to 1..9, so options beyond 9 can never be
     * selected by voice.
     */
    private val indexWords: Map<String, Int> = mapOf(
        "1" to 1, "un" to 1, "une" to 1, "premier" to 1, "premiere" to 1,
        "2" to 2, "deux" to 2, "second" to 2, "seconde" to 2, "deuxieme" to 2,
        "3" to 3, "trois" to 3, "troisieme" to 3,
        "4" to 4, "quatre" to 4, "quatrieme" to 4,
        "5" to 5, "cinq" to 5, "cinquieme" to 5,
        "6" to 6, "six" to 6, "sixieme" to 6,
        "7" to 7, "sept" to 7, "septieme" to 7,
        "8" to 8, "huit" to 8, "huitieme" to 8,
        "9" to 9, "neuf" to 9, "neuvieme" to 9,
    )

    /**
     * Detect a menu response from a raw transcript.
     *
     * @param optionCount number of visible options (only `1..optionCount` are accepted).
     */
    fun detect(rawTranscript: String, optionCount: Int): SpokenChoiceResult {
        // The word sets hold lowercase, unaccented forms, so they match only if normalize produces
        // that form.
        val normalized = CallRequestIntentRouter.normalize(rawTranscript)
        if (normalized.isBlank()) return SpokenChoiceResult.Unknown
        if (optionCount < 1) return SpokenChoiceResult.Unknown
        // Matching the whole phrase here lets multiword entries such as "laisse tomber" work; the
        // token checks below only see single words.
        if (normalized in cancelWords) return SpokenChoiceResult.Cancel
        if (normalized in restartWords) return SpokenChoiceResult.Restart
        if (normalized in repeatWords) return SpokenChoiceResult.Repeat

        val tokens = normalized.split(' ').filter { it.isNotEmpty() }
        // A command word yields only when no index word is present. For example, "non le deux"
        // skips Cancel and later returns Selected(2) when optionCount >= 2.
        if (tokens.any { it in cancelWords } && tokens.none { it in indexWords.keys }) {
            return SpokenChoiceResult.Cancel
        }
        if (tokens.any { it in restartWords } && tokens.none { it in indexWords.keys }) {
            return SpokenChoiceResult.Restart
        }
        if (tokens.any { it in repeatWords } && tokens.none { it in indexWords.keys }) {
            return SpokenChoiceResult.Repeat
        }

        indexWords[normalized]?.let { index ->
            if (index in 1..optionCount) return SpokenChoiceResult.Selected(index)
            return SpokenChoiceResult.Unknown
        }
        // The first index token in spoken order decides the result. "trois ou un" with optionCount
        // 2 returns Unknown and never reaches "un".
        tokens.forEach { token ->
            val value = indexWords[token]
            if (value != null) {
                if (value in 1..optionCount) return SpokenChoiceResult.Selected(value)
                return SpokenChoiceResult.Unknown
            }
        }
        // Reached when there is no command or index word at all.
        return SpokenChoiceResult.Unknown
    }
}
