/*
 * Turns one spoken French utterance into a CompanionIntent by trying a fixed sequence of stages.
 * Blank text is rejected first, then three exact "rappelle" pronoun phrases are checked, then the
 * legacy VoiceCommandParser, then the natural phrase tables, and finally the text is returned
 * unrecognized. Only the pronoun check and the phrase tables look at the text after
 * PhraseNormalizer.strip has removed politeness prefixes and filler words. Every call target, from
 * either parser, goes through classifyCallReference, which decides between usual-way, pronoun and
 * named-reference intents. Channel and clarification replies add a step before or after interpret.
 */
package fr.dorvoza.app.core.language

import fr.dorvoza.app.core.companion.CompanionIntent
import fr.dorvoza.app.core.companion.CompanionIntentType
import fr.dorvoza.app.core.profile.RelationType
import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.voicecommands.TextNormalizer
import fr.dorvoza.app.domain.voicecommands.VoiceCommand
import fr.dorvoza.app.domain.voicecommands.VoiceCommandParser

/**
 * Facade combinant le parseur historique et l'interprétation en langage naturel.
 */
class NaturalLanguageCommandInterpreter(
    private val legacyParser: VoiceCommandParser = VoiceCommandParser(),
) {
    /**
     * Builds an intent whose type carries no payload.
     */
    private fun simple(type: CompanionIntentType, rawText: String, confidence: Double): CompanionIntent =
        CompanionIntent(type = type, confidence = confidence, rawText = rawText)

    fun interpret(rawText: String): CompanionIntent {
        if (rawText.isBlank()) return CompanionIntent.unrecognized(rawText)

        // Runs before the legacy parser, so these three redial phrases give a CallByPronoun intent
        // whatever the legacy parser would have returned.
        pronounRedialOverride(rawText)?.let { return it }

        val legacy = legacyParser.parse(rawText)
        // Any recognized legacy command wins over the natural tables; only Unknown falls through.
        if (legacy !is VoiceCommand.Unknown) {
            return mapLegacyCommand(legacy, rawText)
        }

        interpretNatural(rawText)?.let { return it }

        return CompanionIntent.unrecognized(rawText)
    }

    fun interpretChannelReply(rawText: String): CompanionIntent {
        // A recognized channel becomes a legacy channel command; null means the reply named no
        // channel, so the full interpreter still gets a chance to read it as a new command.
        when (legacyParser.parseChannelReply(rawText)) {
            CallChannel.PHONE -> return CompanionIntent.legacy(VoiceCommand.ChannelPhone, rawText)
            CallChannel.WHATSAPP -> return CompanionIntent.legacy(VoiceCommand.ChannelWhatsApp, rawText)
            null -> Unit
        }
        return interpret(rawText)
    }

    /**
     * Used when a reply is expected, so any non-blank leftover is taken as a call target. For
     * example, "euh Paul" is stripped to a single name and becomes CallByReference at 0.85 instead
     * of unrecognized.
     */
    fun interpretClarificationReply(rawText: String): CompanionIntent {
        val base = interpret(rawText)
        if (base.type !is CompanionIntentType.Unrecognized) return base

        val stripped = PhraseNormalizer.strip(rawText)
        if (stripped.isBlank()) return base
        // The stripped text, not the raw text, becomes the spoken name, so the reference loses
        // politeness words and fillers.
        return classifyCallReference(stripped, channel = null, rawText = rawText, confidence = 0.85)
    }

    /**
     * Only CallContact is re-classified. A spoken name that is a relation word gets 0.94, any
     * other name gets 0.9, and every other command is wrapped unchanged.
     */
    private fun mapLegacyCommand(command: VoiceCommand, rawText: String): CompanionIntent = when (command) {
        is VoiceCommand.CallContact ->
            classifyCallReference(
                spokenName = command.spokenName,
                channel = command.channel,
                rawText = rawText,
                confidence = if (isKnownRelationWord(command.spokenName)) 0.94 else 0.9,
            )
        else -> CompanionIntent.legacy(command, rawText)
    }

    /**
     * The checks run in order and the first match wins: usual way, then last caller, then pronoun
     * token, then a plain named reference. Blank input after normalizing gives an unrecognized
     * intent.
     */
    private fun classifyCallReference(
        spokenName: String,
        channel: CallChannel?,
        rawText: String,
        confidence: Double,
    ): CompanionIntent {
        val normalized = TextNormalizer.normalize(spokenName)
        if (normalized.isBlank()) return CompanionIntent.unrecognized(rawText)

        return when {
            PronounResolver.isUsualWayReference(normalized) ->
                simple(
                    type = CompanionIntentType.CallUsualWay,
                    rawText = rawText,
                    confidence = confidence.coerceAtLeast(0.9),
                )
            PronounResolver.isLastCallerReference(normalized) ->
                CompanionIntent(
                    type = CompanionIntentType.CallByPronoun(reference = normalized, channel = channel),
                    confidence = confidence,
                    rawText = rawText,
                )
            PronounResolver.isPronounToken(normalized) ->
                CompanionIntent(
                    type = CompanionIntentType.CallByPronoun(reference = normalized, channel = channel),
                    confidence = confidence,
                    rawText = rawText,
                )
            else ->
                CompanionIntent(
                    type = CompanionIntentType.CallByReference(reference = spokenName, channel = channel),
                    confidence = confidence,
                    rawText = rawText,
                )
        }
    }

    /**
     * Needs an exact match after stripping. For example, "peux tu rappelle lui s il te plait"
     * loses its prefix and filler word and becomes "rappelle lui", which gives reference "lui" at
     * 0.95.
     */
    private fun pronounRedialOverride(rawText: String): CompanionIntent? {
        val stripped = PhraseNormalizer.strip(rawText)
        val pronoun = when (stripped) {
            "rappelle lui" -> "lui"
            "rappelle la" -> "la"
            "rappelle le" -> "le"
            else -> null
        } ?: return null
        return CompanionIntent(
            type = CompanionIntentType.CallByPronoun(reference = pronoun, channel = null),
            confidence = 0.95,
            rawText = rawText,
        )
    }

    /**
     * Returns null when nothing matches, so interpret can fall back to unrecognized. Natural call
     * prefixes are checked first, then each phrase table in a fixed order. Because matching can
     * hit phrases inside longer sentences, a text that fits several tables takes the first one
     * checked, so reordering these blocks changes the results.
     */
    private fun interpretNatural(rawText: String): CompanionIntent? {
        val stripped = PhraseNormalizer.strip(rawText)
        if (stripped.isBlank()) return null

        extractNaturalCallTarget(stripped)?.let { (name, channel) ->
            return classifyCallReference(name, channel, rawText, confidence = 0.85)
        }

        if (stripped.matchesAny(lastCallerInfoPhrases)) {
            return simple(CompanionIntentType.AnnounceLastCallerWithDelay, rawText, 0.88)
        }
        if (stripped.matchesAny(currentContactPhrases)) {
            return simple(CompanionIntentType.AnnounceCurrentContact, rawText, 0.85)
        }
        if (stripped.matchesAny(currentChannelPhrases)) {
            return simple(CompanionIntentType.AnnounceCurrentChannel, rawText, 0.85)
        }
        if (stripped.matchesAny(speakerStateQueryPhrases)) {
            return simple(CompanionIntentType.AnnounceSpeakerState, rawText, 0.88)
        }
        if (stripped.matchesAny(microphoneStateQueryPhrases)) {
            return simple(CompanionIntentType.AnnounceMicrophoneState, rawText, 0.88)
        }
        if (stripped.matchesAny(airplaneModeQueryPhrases)) {
            return simple(CompanionIntentType.AnnounceAirplaneMode, rawText, 0.88)
        }
        if (stripped.matchesAny(slowerSpeechPhrases)) {
            return simple(CompanionIntentType.SlowerSpeech, rawText, 0.92)
        }
        if (stripped.matchesAny(fasterSpeechPhrases)) {
            return simple(CompanionIntentType.FasterSpeech, rawText, 0.92)
        }
        if (stripped.matchesAny(louderSpeechPhrases)) {
            return simple(CompanionIntentType.LouderSpeech, rawText, 0.88)
        }
        if (stripped.matchesAny(quieterSpeechPhrases)) {
            return simple(CompanionIntentType.QuieterSpeech, rawText, 0.88)
        }
        if (stripped.matchesAny(stopSpeakingPhrases)) {
            return simple(CompanionIntentType.StopSpeaking, rawText, 0.92)
        }
        if (stripped.matchesAny(resumeSpeakingPhrases)) {
            // Resuming reuses the legacy Repeat command instead of a dedicated intent type.
            return CompanionIntent.legacy(VoiceCommand.Repeat, rawText)
        }
        if (stripped.matchesAny(alwaysAskPhrases)) {
            return simple(CompanionIntentType.AlwaysAskHabitProposal, rawText, 0.9)
        }
        if (stripped.matchesAny(negativeReplyPhrases)) {
            return simple(CompanionIntentType.DeclineHabitProposal, rawText, 0.85)
        }

        // Last resort: a bare relation word such as a family term counts as a call target, at the
        // lowest confidence, 0.8.
        if (isKnownRelationWord(stripped)) {
            return classifyCallReference(stripped, channel = null, rawText = rawText, confidence = 0.8)
        }

        return null
    }

    /**
     * Longest prefixes are tried first. The prefix must be followed by a space, so "appeler" does
     * not match "appelera". For example, "je voudrais parler a maman" gives ("maman", null); the
     * channel is never set on this path.
     */
    private fun extractNaturalCallTarget(stripped: String): Pair<String, CallChannel?>? {
        for (prefix in naturalCallPrefixes) {
            // A text that is exactly a prefix has no target, so the search stops at once instead
            // of trying shorter prefixes.
            if (stripped == prefix) return null
            if (stripped.startsWith("$prefix ")) {
                val remainder = stripped.removePrefix(prefix).trim()
                if (remainder.isBlank()) continue
                return remainder to null
            }
        }
        return null
    }

    /**
     * Both sides are normalized the same way, so spelling variants of a spoken form still match
     * the set.
     */
    private fun isKnownRelationWord(text: String): Boolean =
        TextNormalizer.normalize(text) in allRelationSpokenForms

    /**
     * Compared against stripped text with startsWith, so the entries contain no apostrophes and no
     * accents.
     */
    private val naturalCallPrefixes = listOf(
        "je voudrais parler a",
        "j aimerais parler a",
        "je veux parler a",
        "je voudrais parler avec",
        "j aimerais parler avec",
        "je veux parler avec",
        "je voudrais discuter avec",
        "j aimerais discuter avec",
        "j aimerais telephoner a",
        "je voudrais telephoner a",
        "appeler",
        "telephoner a",
    ).sortedByDescending { it.length }

    private val lastCallerInfoPhrases = listOf(
        "qui a essaye de me joindre",
        "qui a essaye de m appeler",
        "qui a tente de m appeler",
        "qui a cherche a me joindre",
        "qui a essaye de me contacter",
        "qui a cherche a me contacter",
    )

    private val currentContactPhrases = listOf(
        "avec qui je parlais",
        "avec qui je discutais",
        "qui est le contact courant",
        "quel est le contact courant",
        "de qui on parlait",
    )

    private val currentChannelPhrases = listOf(
        "quel canal j ai utilise",
        "quel canal ai je utilise",
        "comment j ai appele",
        "sur quoi j ai appele",
        "par quel moyen j ai appele",
    )

    private val speakerStateQueryPhrases = listOf(
        "le haut parleur est il actif",
        "le haut parleur est il allume",
        "est ce que le haut parleur est allume",
        "est ce que le haut parleur est actif",
    )

    private val microphoneStateQueryPhrases = listOf(
        "le micro est il coupe",
        "le microphone est il coupe",
        "est ce que le micro est coupe",
        "est ce que mon micro est actif",
        "le micro est il actif",
    )

    private val airplaneModeQueryPhrases = listOf(
        "je suis en mode avion",
        "suis je en mode avion",
        "est ce que je suis en mode avion",
        "le mode avion est il active",
    )

    private val slowerSpeechPhrases = listOf(
        "parle plus lentement",
        "parle moins vite",
        "parle plus doucement",
    )

    private val fasterSpeechPhrases = listOf(
        "parle plus vite",
        "parle plus rapidement",
    )

    private val louderSpeechPhrases = listOf(
        "parle plus fort",
        "plus fort",
        "monte le volume",
    )

    private val quieterSpeechPhrases = listOf(
        "parle moins fort",
        "moins fort",
        "baisse le volume",
    )

    private val stopSpeakingPhrases = listOf(
        "arrete de parler",
        "silence",
        "tais toi",
        "chut",
    )

    private val resumeSpeakingPhrases = listOf(
        "reprends",
        "continue",
        "recommence",
    )

    /**
     * Checked after every other table, so a sentence that contains one of these words together
     * with a phrase from an earlier table takes the earlier intent.
     */
    private val negativeReplyPhrases = listOf(
        "non",
        "non merci",
        "pas maintenant",
    )

    private val alwaysAskPhrases = listOf(
        "demande toujours",
        "demande moi toujours",
        "redemande toujours",
        "redemande moi toujours",
    )

    /** Formes parlées normalisées de toutes les relations. */
    private val allRelationSpokenForms: Set<String> = RelationType.entries
        .flatMap { it.spokenForms }
        .map { TextNormalizer.normalize(it) }
        .toSet()
}

/**
 * Accepts exact equality or whatever TextNormalizer.containsPhrase accepts. That second test is
 * what lets phrases match inside longer sentences.
 */
private fun String.matchesAny(phrases: List<String>): Boolean =
    phrases.any { phrase ->
        this == phrase || TextNormalizer.containsPhrase(this, phrase)
    }
