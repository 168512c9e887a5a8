package fr.dorvoza.app.core.language

import fr.dorvoza.app.domain.voicecommands.TextNormalizer

/**
 * Retire les formules de politesse et expressions parasites avant interprétation.
 */
object PhraseNormalizer {
    /**
     * Politeness prefixes are removed repeatedly until none remain, so stacked forms like "dis moi
     * est ce que tu peux ..." are fully removed. Filler words are then removed only as whole
     * words.
     */
    fun strip(rawText: String): String {
        var text = TextNormalizer.normalize(rawText)
        var changed = true
        while (changed) {
            changed = false
            for (prefix in politenessPrefixes) {
                if (text.startsWith(prefix)) {
                    text = text.removePrefix(prefix).trim()
                    changed = true
                }
            }
        }
        for (word in fillerWords) {
            val normalizedText = TextNormalizer.normalize(text)
            // Padding with spaces lets a filler word match at the very start or end of the text,
            // but never inside a longer word; the spaces are looked at, not taken, so a word said
            // twice in a row goes both times.
            val padded = " $normalizedText "
            val pattern = Regex("(?<= )$word(?= )")
            text = if (pattern.containsMatchIn(padded)) {
                padded.replace(pattern, "").trim()
            } else {
                normalizedText
            }
        }
        return text.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Each entry ends with a space so only whole leading words are removed. Sorting longest first
     * makes "dis moi " win over "dis ".
     */
    private val politenessPrefixes = listOf(
        "est ce que tu peux ",
        "est ce que vous pouvez ",
        "pourrais tu ",
        "pourriez vous ",
        "tu peux ",
        "tu pourrais ",
        "vous pouvez ",
        "vous pourriez ",
        "peux tu ",
        "pouvez vous ",
        "j aimerais que tu ",
        "j aimerais que vous ",
        "je voudrais que tu ",
        "je voudrais que vous ",
        "dis moi ",
        "dis ",
    ).sortedByDescending { it.length }

    private val fillerWords = listOf(
        "euh",
        "hum",
        "heu",
        "ben",
        "voila",
        "voilà",
        "donc alors",
        "alors",
        "s il te plait",
        "s il vous plait",
        "stp",
        "svp",
        "merci",
    )
}
