/*
 * Turns one final speech transcript into a CriticalIntentResult by trying fixed French rules in a
 * set order and returning at the first match. route trims and normalizes the text, then checks in
 * turn for cancel, confirmation, a parsed phone number, a too-short number, a channel choice, a
 * contact name and a time question, and falls back to UNKNOWN. The caller says whether a call
 * confirmation or a channel choice is pending, because confirm and channel words only count then.
 * The router keeps no state between calls, and the helpers below are text predicates over the
 * normalized string.
 */
package fr.dorvoza.app.core.intent

import android.util.Log
import fr.dorvoza.app.core.conversation.VoiceFirstPhrases
import fr.dorvoza.app.core.language.PhraseNormalizer
import fr.dorvoza.app.core.language.SpokenPhoneNumberParser

class CriticalIntentRouter {

    /**
     * Route a final STT transcript. Deterministic — does not execute the action.
     */
    fun route(
        transcript: String,
        awaitingCallConfirmation: Boolean = false,
        awaitingChannelChoice: Boolean = false,
    ): CriticalIntentResult {
        val raw = transcript.trim()
        val normalized = PhraseNormalizer.strip(raw)
        Log.i(
            TAG,
            "route raw=${raw.take(80)} norm=${normalized.take(80)} awaitConfirm=$awaitingCallConfirmation awaitChannel=$awaitingChannelChoice",
        )

        // A transcript that normalizes to nothing stops here with rule "blank" and a confidence of
        // 0.
        if (normalized.isBlank()) {
            return unknown(raw, normalized, "blank")
        }

        // Cancel is tested before everything else, so "annule" wins even while a confirmation is
        // pending. Bare "non" and "non merci" also count as cancel.
        if (isCancel(normalized)) {
            return result(
                intent = CriticalIntent.CANCEL,
                raw = raw,
                normalized = normalized,
                confidence = 1f,
                rule = "cancel_tokens",
                response = "Action annulée.",
            )
        }

        // Confirm words only count while a call confirmation is pending. Otherwise a lone "oui"
        // matches no later rule and ends as UNKNOWN.
        if (awaitingCallConfirmation && isConfirm(normalized)) {
            return result(
                intent = CriticalIntent.CONFIRM,
                raw = raw,
                normalized = normalized,
                confidence = 0.98f,
                rule = "confirm_tokens",
                response = "",
            )
        }

        // The phone parsers read the raw transcript, not the normalized one. The loose mobile
        // parse runs only when the call-command parse returns null.
        val phone = SpokenPhoneNumberParser.parseCallCommand(raw)
            ?: SpokenPhoneNumberParser.parseLooseMobile(raw)
        if (phone != null) {
            // The confirmation prompt reads back only the last four digits, turned into words for
            // speech.
            val lastWords = SpokenPhoneNumberParser.lastFourAsWords(phone.lastFour)
            val confirm = VoiceFirstPhrases.confirmCallNumberEndingWords(lastWords)
            // Only the masked form, three stars plus the last four digits, goes to the log.
            Log.i(TAG, "CALL_PHONE_NUMBER masked=${phone.normalized.let { mask(it) }}")
            return CriticalIntentResult(
                intent = CriticalIntent.CALL_PHONE_NUMBER,
                rawTranscript = raw,
                normalizedTranscript = normalized,
                confidence = 0.95f,
                phoneE164 = phone.normalized,
                phoneLastFour = phone.lastFour,
                matchedRule = "phone_parser",
                responseText = confirm,
            )
        }

        // A call verb with 1 to 7 digits that neither parser accepted is treated as a partly heard
        // number, and the user is asked to repeat it. With 8 or more digits the text goes on to
        // the later rules, where extractCallContact refuses it.
        if (hasCallVerb(normalized) && digitCount(raw) in 1..7) {
            return result(
                intent = CriticalIntent.UNKNOWN,
                raw = raw,
                normalized = normalized,
                confidence = 0.4f,
                rule = "incomplete_number",
                response = "Je n'ai pas compris tout le numéro. Pouvez-vous le répéter ?",
            )
        }

        // Checked before contact extraction: "par telephone" holds the call verb "telephone" and
        // would otherwise be taken for a contact named "par".
        if (awaitingChannelChoice) {
            // The phone channel needs the whole normalized text to be one of the listed words,
            // while WhatsApp matches anywhere in the text. So an answer that names both goes to
            // WhatsApp.
            if (isPhoneChannel(normalized) && !isWhatsAppChannel(normalized)) {
                return result(
                    intent = CriticalIntent.CALL_CHANNEL_PHONE,
                    raw = raw,
                    normalized = normalized,
                    confidence = 0.9f,
                    rule = "channel_phone",
                    response = "",
                )
            }
            if (isWhatsAppChannel(normalized)) {
                return result(
                    intent = CriticalIntent.CALL_CHANNEL_WHATSAPP,
                    raw = raw,
                    normalized = normalized,
                    confidence = 0.9f,
                    rule = "channel_whatsapp",
                    response = "",
                )
            }
        }

        // This is only reached when no number was parsed, so the contact name comes from the
        // normalized words left once the call verb is removed.
        val contact = extractCallContact(normalized)
        if (contact != null) {
            return CriticalIntentResult(
                intent = CriticalIntent.CALL_CONTACT,
                rawTranscript = raw,
                normalizedTranscript = normalized,
                confidence = 0.85f,
                contactReference = contact,
                matchedRule = "call_contact",
                responseText = "",
            )
        }

        // Time is checked after contacts, so a time question that holds a call verb only lands
        // here when extractCallContact rejected what was left after the verb.
        if (isExplicitTimeQuery(normalized)) {
            return result(
                intent = CriticalIntent.TIME,
                raw = raw,
                normalized = normalized,
                confidence = 0.95f,
                rule = "explicit_time",
                response = "",
            )
        }

        Log.i(TAG, "UNKNOWN no_rule norm=$normalized")
        return unknown(raw, normalized, "no_rule")
    }

    /**
     * Every fallback has confidence 0. The echoed text is cut to 40 characters so the spoken reply
     * stays short.
     */
    private fun unknown(raw: String, normalized: String, rule: String): CriticalIntentResult {
        // Echo what was heard so the user can correct the transcription.
        val heard = raw.trim().take(40)
        val response =
            if (heard.isNotBlank()) {
                "J'ai entendu : $heard. Je n'ai pas compris. Vous pouvez dire : appelle suivi d'un nom ou d'un numéro."
            } else {
                "Je n'ai pas compris. Vous pouvez dire : appelle suivi d'un nom ou d'un numéro."
            }
        return result(CriticalIntent.UNKNOWN, raw, normalized, 0f, rule, response)
    }

    /**
     * Builds a result with no phone or contact fields. The phone and contact branches build
     * CriticalIntentResult directly so they can fill those fields.
     */
    private fun result(
        intent: CriticalIntent,
        raw: String,
        normalized: String,
        confidence: Float,
        rule: String,
        response: String,
    ) = CriticalIntentResult(
        intent = intent,
        rawTranscript = raw,
        normalizedTranscript = normalized,
        confidence = confidence,
        matchedRule = rule,
        responseText = response,
    )

    /**
     * Each phrase must be the whole text, or its first word(s) followed by a space. So "stop" and
     * "stop appel" match, but "stoppe" does not.
     */
    private fun isCancel(n: String): Boolean =
        listOf(
            "annule",
            "annuler",
            "annulez",
            "laisse tomber",
            "laisser tomber",
            "finalement non",
            "stop",
            "arrete",
            "arreter",
        ).any { n == it || n.startsWith("$it ") } ||
            n == "non" ||
            n == "non merci"

    /**
     * Uses the same whole-or-prefix test as isCancel, so "oui vas y" confirms but "bon oui" does
     * not.
     */
    private fun isConfirm(n: String): Boolean =
        listOf(
            "oui",
            "ok",
            "daccord",
            "d accord",
            "confirme",
            "confirmer",
            "vas y",
            "vas y",
            "c est ca",
            "cest ca",
            "ouais",
            "ouai",
            "yep",
        ).any { n == it || n.startsWith("$it ") }

    /**
     * These are plain substring tests, so a verb also matches inside longer words; for example,
     * "rappelle" contains "appelle".
     */
    private fun hasCallVerb(n: String): Boolean =
        CALL_VERBS.any { n.contains(it) } || CALL_VERB_FUZZY.any { n.contains(it) }

    /**
     * Counts the digits the phone parser pulls from the text. route applies it to the raw
     * transcript, and extractCallContact applies it to the normalized one.
     */
    private fun digitCount(raw: String): Int =
        SpokenPhoneNumberParser.extractDigitsPublic(raw).length

    private fun extractCallContact(n: String): String? {
        if (!hasCallVerb(n)) return null
        // Un numéro complet (8 chiffres ou plus) n'est pas traité comme un nom de contact.
        if (digitCount(n) >= 8) return null
        // Longest verbs first; fall through to the next verb when the remainder is not a usable name.
        for (verb in (CALL_VERBS + CALL_VERB_FUZZY).sortedByDescending { it.length }) {
            // Trying the longest verbs first stops a shorter verb from splitting a longer one. For
            // "telephoner a la pharmacie", removing "telephoner" leaves "pharmacie", whereas
            // removing "telephone" would leave "r pharmacie". Only the first occurrence of each
            // verb is removed.
            val idx = n.indexOf(verb)
            if (idx >= 0) {
                // Articles and short prepositions are dropped only as whole words, so "appelle le
                // docteur" gives "docteur".
                val rest = n.removeRange(idx, idx + verb.length)
                    .replace(Regex("\\b(le|la|les|un|une|au|aux|de|du|a)\\b"), " ")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                // Reject numeric-only remainders.
                if (rest.length >= 2 && !isExplicitTimeQuery(rest) && !rest.all { it.isDigit() }) return rest
            }
        }
        // Returns null when no verb leaves a remainder of at least two characters that is neither
        // all digits nor a time question.
        return null
    }

    private fun isPhoneChannel(n: String): Boolean =
        listOf("telephone", "tel", "par telephone", "appel telephonique").any { n == it || n == "par tel" }

    /**
     * Spelled-out and phonetic variants are accepted anywhere in the text.
     */
    private fun isWhatsAppChannel(n: String): Boolean =
        listOf("whatsapp", "whats app", "ouatsap", "watsap").any { n.contains(it) }

    /**
     * Because && binds tighter than ||, the 18-character limit applies only to the ends-with "
     * heure" test. The listed phrases match anywhere, in text of any length.
     */
    private fun isExplicitTimeQuery(n: String): Boolean =
        listOf(
            "quelle heure",
            "quel heure",
            "donne moi l heure",
            "donne moi heure",
            "dis moi l heure",
            "il est quelle heure",
            "l heure qu il est",
            "lheure",
            "l heure",
            "heure est il",
            "c est quelle heure",
            "tu as l heure",
        ).any { n.contains(it) } || n == "heure" || n == "l heure" || n.endsWith(" heure") && n.length <= 18

    /**
     * Masks the same way as CriticalIntentResult.maskedPhoneForLog, so "+33612345678" becomes
     * "***5678".
     */
    private fun mask(e164: String): String {
        val digits = e164.filter { it.isDigit() }
        return if (digits.length >= 4) "***${digits.takeLast(4)}" else "***"
    }

    companion object {
        private const val TAG = "CriticalIntentRouter"

        /**
         * hasCallVerb matches these by substring, and extractCallContact removes them longest
         * first. Their order in this list matters only among verbs of equal length, since the sort
         * keeps list order for ties.
         */
        private val CALL_VERBS =
            listOf(
                "appelle",
                "appeler",
                "appelez",
                "appel",
                "telephone",
                "telephoner",
                "compose",
                "composer",
                "joindre",
                "passe un coup de fil",
                "passe moi",
            )

        // Transcriptions erronées fréquentes des verbes d'appel.
        private val CALL_VERB_FUZZY =
            listOf(
                "apel",
                "apele",
                "apelle",
                "apeler",
                "appels",
                "a pelle",
                "hapelle",
                "un appel",
            )
    }
}
