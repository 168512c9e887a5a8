/*
 * Builds the French TTS prompts spoken when a voice request matches several contacts or several
 * numbers, plus fixed replies for cancel, retry and restart. The two list builders number each
 * option as "Réponse n" and end with a hint from private helpers. Those helpers phrase the choices
 * as digits, tap counts, "numéro" words or ordinals, joined with "ou" before the last item. The
 * word-based helpers hold three entries, so those hints never go past three.
 */
package fr.dorvoza.app.feature.reboot

/**
 * Phrases TTS pour les désambiguïsations vocales (référents + réponses).
 */
object VoiceAmbiguityPhrases {
    const val CANCELLED = "Demande annulée."
    const val NO_MATCH_RETRY =
        "Je n'ai pas entendu votre choix. Dites 1, 2 ou 3, ou dites annuler."
    const val RESTARTED = "D'accord. Répétez votre demande, par exemple : Appelle, puis le prénom."
    const val TIMEOUT_CANCELLED = "Demande annulée."

    fun multipleContacts(displayNames: List<String>): String {
        // Two names "A", "B" give "Réponse 1 :\nA.\n\nRéponse 2 :\nB."; the hint uses the list
        // size, so an empty list still asks for "1".
        val options = displayNames.mapIndexed { index, name ->
            "Réponse ${index + 1} :\n$name."
        }.joinToString("\n\n")
        return "J'ai trouvé plusieurs personnes.\n\n$options\n\n${choiceHint(displayNames.size)}"
    }

    fun multipleNumbers(contactDisplayName: String, labels: List<String>): String {
        // A blank or whitespace-only name falls back to "Ce contact" so the sentence keeps a
        // subject.
        val name = contactDisplayName.trim().ifBlank { "Ce contact" }
        val options = labels.mapIndexed { index, label ->
            "Réponse ${index + 1} :\n$label."
        }.joinToString("\n\n")
        return "$name possède plusieurs numéros.\n\n$options\n\n${choiceHint(labels.size)}"
    }

    fun retryChoice(max: Int): String =
        "Je n'ai pas compris votre choix. Dites ${choicesList(max)}, ou dites annuler."

    fun reminderChoice(max: Int): String =
        "Dites ${choicesList(max)}, ou dites annuler."

    /**
     * Invite après capture vide pendant la désambiguïsation numéro.
     * [attemptNumber] = 1 ou 2 (dernier essai).
     */
    fun noCaptureRetry(attemptNumber: Int, max: Int): String =
        if (attemptNumber == 1) {
            "Je n'ai pas entendu le numéro. Dites ${numberChoicesList(max)}."
        } else {
            "Vous pouvez dire ${ordinalChoicesList(max)}, ou dire annuler."
        }

    private fun choiceHint(max: Int): String = "Dites ${choicesList(max)}. ${tapHint(max)}"

    private fun tapHint(max: Int): String {
        // max is raised to at least 1 and the list stops at three, so max 0 gives "une" and max 5
        // gives "une, deux ou trois".
        val words = listOf("une", "deux", "trois").take(max.coerceAtLeast(1))
        return "Vous pouvez aussi toucher l'écran ${joinFrench(words)} fois."
    }

    /**
     * Digits follow max directly with no cap: 0 or 1 gives "1", 2 gives "1 ou 2", 4 gives "1, 2, 3
     * ou 4".
     */
    private fun choicesList(max: Int): String =
        when {
            max <= 1 -> "1"
            max == 2 -> "1 ou 2"
            else -> (1 until max).joinToString(", ") + " ou $max"
        }

    private fun numberChoicesList(max: Int): String {
        val words = listOf("numéro un", "numéro deux", "numéro trois").take(max.coerceAtLeast(1))
        return joinFrench(words)
    }

    private fun ordinalChoicesList(max: Int): String {
        val words = listOf("premier", "deuxième", "troisième").take(max.coerceAtLeast(1))
        return joinFrench(words)
    }

    private fun joinFrench(words: List<String>): String =
        when (words.size) {
            // An empty list yields an empty string; the callers here always pass at least one
            // word.
            0 -> ""
            1 -> words[0]
            else -> words.dropLast(1).joinToString(", ") + " ou " + words.last()
        }

    fun calling(displayName: String): String =
        CallContactPhrases.calling(displayName)

    fun callingOnLabel(displayName: String, label: String): String {
        // A blank name or label falls back to generic wording rather than leaving a gap in the
        // sentence.
        val name = displayName.trim().ifBlank { "le contact" }
        val spokenLabel = label.trim().ifBlank { "numéro" }
        return "J'appelle $name sur son numéro $spokenLabel."
    }
}
