/*
 * Turns spoken or speech-to-text phone numbers, given as digits, French number words or a mix,
 * into a digit string and a dialable "+33…" or "+…" form. Both public parsers start from
 * extractDigits, which rewrites number words step by step: compound tens, then whole-word tens and
 * teens, then merging a unit into a tens zero, then mapping single tokens. parseCallCommand also
 * needs a call phrase or at least nine digits, while parseLooseMobile needs only a French number
 * shape. The last four digits come back for read-back through lastFourSpoken or lastFourAsWords.
 */
package fr.dorvoza.app.core.language

/**
 * Parses phone numbers from speech / STT output (digits, words, mixed).
 */
object SpokenPhoneNumberParser {

    /**
     * normalized is the dialable form, lastFour its final four digits, and rawDigits the extracted
     * digits before normalization.
     */
    data class Result(
        val normalized: String,
        val lastFour: String,
        val rawDigits: String,
    )

    private val wordDigits = mapOf(
        "zero" to "0", "zéro" to "0", "oh" to "0", "o" to "0",
        "un" to "1", "une" to "1", "deux" to "2", "trois" to "3",
        "quatre" to "4", "cinq" to "5", "six" to "6", "sept" to "7",
        "huit" to "8", "neuf" to "9",
    )

    /** Spoken French tens/units, replaced by their digit sequence. */
    private val compoundWords = listOf(
        "quatre vingt dix" to "9 0",
        "quatre-vingt-dix" to "9 0",
        "quatre vingt" to "8 0",
        "quatre-vingt" to "8 0",
        "soixante dix" to "7 0",
        "soixante-dix" to "7 0",
        "plus trente trois" to "0 0 3 3",
        "plus trente-trois" to "0 0 3 3",
        "plus 33" to "0 0 3 3",
        "quarante huit" to "4 8",
        "quarante-huit" to "4 8",
        "quarante deux" to "4 2",
        "quarante-deux" to "4 2",
        "trente trois" to "3 3",
        "trente-trois" to "3 3",
        "vingt cinq" to "2 5",
        "vingt-cinq" to "2 5",
        "vingt un" to "2 1",
        "vingt-un" to "2 1",
    )

    /**
     * These are matched as whole words only after compoundWords has run, so a word such as "vingt"
     * reaches this table only when no compound phrase has consumed it.
     */
    private val teenWords = mapOf(
        "dix" to "1 0",
        "onze" to "1 1",
        "douze" to "1 2",
        "treize" to "1 3",
        "quatorze" to "1 4",
        "quinze" to "1 5",
        "seize" to "1 6",
        "vingt" to "2 0",
        "trente" to "3 0",
        "quarante" to "4 0",
        "cinquante" to "5 0",
        "soixante" to "6 0",
    )

    /**
     * Indexed by digit value, so index 0 is "zéro" and index 9 is "neuf".
     */
    private val digitWords = listOf("zéro", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf")

    private val callPrefixes = listOf(
        "appelle", "appeler", "appelez", "appel", "apel", "apele", "apelle", "apeler",
        "telephone", "téléphone", "telephoner", "téléphoner", "compose", "composer",
        "joindre", "numero", "numéro", "ce numero", "ce numéro",
        "lance un appel", "fais un appel", "un appel", "coup de fil",
    )

    /**
     * Phone-call intent with at least 8 digits (avoids false positives on short numbers).
     */
    fun parseCallCommand(spoken: String): Result? {
        // The stripped form is used only for keyword search; digits are extracted from the raw
        // input.
        val lower = PhraseNormalizer.strip(spoken)
        if (lower.isBlank()) return null
        val digits = extractDigits(spoken)
        if (digits.length < 8) return null
        // Nine or more digits count as call intent even without any keyword.
        val hasCallWord = callPrefixes.any { lower.contains(it) } ||
            lower.contains("plus trente") ||
            digits.length >= 9
        if (!hasCallWord) return null
        val normalized = normalizeFrOrIntl(digits) ?: return null
        val lastFour = normalized.filter { it.isDigit() }.takeLast(4)
        if (lastFour.length < 4) return null
        return Result(normalized, lastFour, digits)
    }

    /**
     * Loose parse of a French number given with 9 or 10 digits.
     */
    fun parseLooseMobile(spoken: String): Result? {
        val digits = extractDigits(spoken)
        val normalized = when {
            // "0612345678" drops its leading 0 and becomes "+33612345678"; the 9-digit case
            // expects the 0 to be missing.
            digits.length == 10 && (digits.startsWith("06") || digits.startsWith("07")) ->
                "+33" + digits.drop(1)
            digits.length == 9 && (digits.startsWith("6") || digits.startsWith("7")) ->
                "+33$digits"
            digits.length == 10 && digits.startsWith("0") ->
                "+33" + digits.drop(1)
            else -> null
        } ?: return null
        val lastFour = normalized.filter { it.isDigit() }.takeLast(4)
        if (lastFour.length < 4) return null
        return Result(normalized, lastFour, digits)
    }

    /**
     * Groups four digits in pairs, so "1234" gives "12 34"; any other length is returned
     * unchanged.
     */
    fun lastFourSpoken(lastFour: String): String {
        if (lastFour.length != 4) return lastFour
        return "${lastFour[0]}${lastFour[1]} ${lastFour[2]}${lastFour[3]}"
    }

    /** All digits written out as French words. */
    fun lastFourAsWords(lastFour: String): String {
        if (lastFour.length != 4) return lastFourSpoken(lastFour)
        return lastFour.map { ch ->
            digitWords.getOrElse(ch.digitToInt()) { ch.toString() }
        }.joinToString(" ")
    }

    fun extractDigitsPublic(spoken: String): String = extractDigits(spoken)

    private fun extractDigits(spoken: String): String {
        val direct = spoken.filter { it.isDigit() }
        // Eight literal digits skip word parsing entirely, even if number words are also present.
        if (direct.length >= 8) return direct

        // The article of "un appel" or "un coup de fil" is no digit.
        var s = PhraseNormalizer.strip(spoken).replace(Regex("\\bun (?=appel|coup de fil)"), "")
        // This is plain substring replacement, and longer phrases are listed before their shorter
        // prefixes, so "quatre vingt dix" is consumed before "quatre vingt" can match.
        for ((from, to) in compoundWords) {
            s = s.replace(from, to)
        }
        for ((word, digits) in teenWords) {
            s = s.replace(Regex("\\b${Regex.escape(word)}\\b"), digits)
        }
        // A unit after a tens value takes the place of its zero: "trente quatre" gives "3 4",
        // "soixante dix sept" "7 7", "vingt et un" "2 1", and "quatre vingt douze" "9 2".
        s = s.replace(Regex("\\b(\\d) 0 (?:et )?(un|une|deux|trois|quatre|cinq|six|sept|huit|neuf)\\b"), "$1 $2")
        // After a 60 or 80, a teen carries into the tens digit: "soixante treize" becomes "6 0 1
        // 3" and then "7 3".
        s = s.replace(Regex("\\b([68]) 0 (?:et )?1 (\\d)\\b")) { "${it.groupValues[1].toInt() + 1} ${it.groupValues[2]}" }
        val sb = StringBuilder()
        for (token in s.split(Regex("\\s+"))) {
            // Trailing punctuation from speech-to-text output would otherwise stop a token from
            // matching.
            val t = token.trim().trimEnd('.', ',', ';', '-')
            when {
                wordDigits.containsKey(t) -> sb.append(wordDigits[t])
                t.all { it.isDigit() } && t.isNotEmpty() -> sb.append(t)
            }
        }
        val fromWords = sb.toString()
        // The word path wins ties. With "06 douze", the direct path gives "06" and the word path
        // gives "0612", so the word path is used.
        return if (fromWords.length >= direct.length) fromWords else direct
    }

    private fun normalizeFrOrIntl(digits: String): String? = when {
        // "0033612345678" keeps the nine-digit national part "612345678" and returns
        // "+33612345678"; any other national length returns null.
        digits.startsWith("0033") && digits.length >= 13 -> {
            val national = digits.removePrefix("0033")
            if (national.length == 9) "+33$national" else null
        }
        // An 11-digit number such as "33612345678" is taken as already including the country code.
        digits.startsWith("33") && digits.length == 11 -> "+$digits"
        digits.length == 10 && digits.startsWith("0") -> "+33" + digits.drop(1)
        digits.length == 9 && (digits.startsWith("6") || digits.startsWith("7")) -> "+33$digits"
        // Any other 10 to 15 digits are treated as an international number and are only prefixed
        // with "+".
        digits.length in 10..15 && digits.all { it.isDigit() } -> "+$digits"
        else -> null
    }
}
