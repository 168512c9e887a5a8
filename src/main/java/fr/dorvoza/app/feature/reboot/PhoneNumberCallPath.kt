/*
 * Turns a raw transcript into a recognized phone number, builds the spoken confirmation question
 * and wraps the number as a pending contact with an empty id. detect tries the call-command parser
 * first and falls back to the loose mobile parser. formatSpokenNational then produces the
 * digit-pair reading that askPhrase embeds.
 */
package fr.dorvoza.app.feature.reboot

import fr.dorvoza.app.core.language.SpokenPhoneNumberParser

/**
 * Détection d'un numéro de téléphone dicté → confirmation → canaux.
 */
object PhoneNumberCallPath {

    data class RecognizedNumber(
        val normalized: String,
        val spokenNational: String,
    )

    fun detect(rawTranscript: String): RecognizedNumber? {
        val parsed = SpokenPhoneNumberParser.parseCallCommand(rawTranscript)
            ?: SpokenPhoneNumberParser.parseLooseMobile(rawTranscript)
            ?: return null
        /**
         * A parse whose normalized form contains no digit gives a blank spoken form, and detect
         * then returns null.
         */
        val spoken = formatSpokenNational(parsed.normalized)
        if (spoken.isBlank()) return null
        return RecognizedNumber(
            normalized = parsed.normalized,
            spokenNational = spoken,
        )
    }

    fun askPhrase(spokenNational: String): String =
        "J'ai reconnu le numéro $spokenNational.\n" +
            "Souhaitez-vous appeler par téléphone ou par WhatsApp ?"

    /**
     * Empty display name: callers name this contact by the spoken number itself.
     */
    fun toPendingContact(recognized: RecognizedNumber): AndroidContactLookup.MatchedContact =
        AndroidContactLookup.MatchedContact(
            contactId = "",
            displayName = "",
            primaryPhoneNumber = recognized.normalized,
        )

    /** Lecture par paires de chiffres (TTS). */
    fun formatSpokenNational(normalized: String): String {
        // Separators and "+" are removed, so "+33 6 12 34 56 78" becomes 33612345678.
        val digits = normalized.filter { it.isDigit() }
        if (digits.isBlank()) return ""
        val national = when {
            // An 11-digit string starting with 33 is rewritten to the national form: 33612345678
            // becomes 0612345678. Any other digit string is read as it is.
            digits.startsWith("33") && digits.length == 11 -> "0" + digits.drop(2)
            digits.length == 10 && digits.startsWith("0") -> digits
            else -> digits
        }
        // 0612345678 is read as "06 12 34 56 78". An odd digit count leaves a lone last digit.
        return national.chunked(2).joinToString(" ")
    }
}
