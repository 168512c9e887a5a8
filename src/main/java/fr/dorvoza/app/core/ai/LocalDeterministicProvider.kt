/*
 * Turns one spoken or typed utterance into a ConversationalResult by running a fixed order of
 * offline checks, where the first that matches wins. A blank phrase returns unknown and a cancel
 * returns cancel; a channel choice or a confirmation is tested only when the context says one is
 * awaited. After those come a spoken phone number and a redial of a known last contact, and only
 * then the companion interpreter, whose intent is mapped to a result kind with a set confidence.
 * The provider holds no mutable state: everything that varies between turns comes in through the
 * context argument.
 */
package fr.dorvoza.app.core.ai

import fr.dorvoza.app.core.companion.CompanionIntentType
import fr.dorvoza.app.core.language.NaturalLanguageCommandInterpreter
import fr.dorvoza.app.core.language.PhraseNormalizer
import fr.dorvoza.app.core.language.SpokenPhoneNumberParser
import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.voicecommands.TextNormalizer
import fr.dorvoza.app.domain.voicecommands.VoiceCommand

/**
 * Offline provider: no cloud, no API key. Reuses the offline interpreter
 * and the spoken phone number parser.
 */
class LocalDeterministicProvider(
    private val interpreter: NaturalLanguageCommandInterpreter = NaturalLanguageCommandInterpreter()
) : ConversationalAiProvider {

    override val id: String = "local_deterministic"
    /**
     * Always reports configured, since nothing here needs a key or network setup.
     */
    override val isConfigured: Boolean = true

    override suspend fun interpret(
        userText: String,
        context: ConversationalContext
    ): ConversationalResult {
        // Only the keyword checks use the stripped text; the phone parser and the interpreter get
        // the raw userText.
        val norm = PhraseNormalizer.strip(userText)
        if (norm.isBlank()) {
            return ConversationalResult.unknown(userText)
        }

        // Runs before the awaiting checks, so a cancel word ends the exchange in any state.
        if (isCancel(norm)) {
            return ConversationalResult.cancel()
        }

        // Channel choice while awaiting
        if (context.awaitingChannelChoice) {
            // A null result means neither a phone nor a WhatsApp word was heard, so the phrase
            // falls through to the later checks.
            channelChoice(norm)?.let { return it }
        }

        // Confirmation while awaiting
        if (context.awaitingConfirmation) {
            // Checked only while a confirmation is awaited; otherwise "oui" reaches the
            // interpreter and can still come back as a legacy Confirm.
            if (isConfirm(norm)) {
                return ConversationalResult(
                    responseText = "",
                    intent = ConversationalIntentKind.CONFIRM,
                    contactReference = context.currentContactName,
                    confidence = 0.95f
                )
            }
            if (isCancel(norm)) return ConversationalResult.cancel()
        }

        // Spoken phone numbers
        val parsed = SpokenPhoneNumberParser.parseCallCommand(userText)
        // A parsed number asks for both clarification and confirmation, so the caller can read
        // back the last four digits before dialling.
        if (parsed != null) {
            return ConversationalResult(
                responseText = "",
                intent = ConversationalIntentKind.CALL_CONTACT,
                spokenPhoneNumber = parsed.normalized,
                spokenLastFour = parsed.lastFour,
                confidence = 0.92f,
                requiresClarification = true,
                requiresConfirmation = true
            )
        }

        // Redial with pronoun + known last contact
        if (isRedial(norm)) {
            // Redials only when a non-blank last contact is known; otherwise the phrase goes on to
            // the interpreter below.
            context.lastContactName?.takeIf { it.isNotBlank() }?.let { name ->
                return ConversationalResult(
                    responseText = "Relâchez votre doigt pour rappeler ${context.lastContactName}.",
                    intent = ConversationalIntentKind.REDIAL,
                    contactReference = name,
                    confidence = 0.9f,
                    requiresConfirmation = true
                )
            }
        }

        // Delegate to companion interpreter for standard intents
        val intent = interpreter.interpret(userText)
        return mapCompanionIntent(intent.type, intent.rawText, context)
    }

    /**
     * Confidence falls from 0.85 for a named reference to 0.8 for a pronoun and 0.75 for "the
     * usual way", matching how much each form relies on earlier context.
     */
    private fun mapCompanionIntent(
        type: CompanionIntentType,
        raw: String,
        context: ConversationalContext
    ): ConversationalResult = when (type) {
        is CompanionIntentType.CallByReference -> {
            // Clarification is asked only when no channel was spoken, so "appelle Paul sur
            // WhatsApp" can go straight to confirmation.
            ConversationalResult(
                responseText = "",
                intent = ConversationalIntentKind.CALL_CONTACT,
                contactReference = type.reference,
                requestedChannel = type.channel,
                confidence = 0.85f,
                requiresClarification = type.channel == null,
                requiresConfirmation = true
            )
        }
        is CompanionIntentType.CallByPronoun -> {
            // A null last contact falls back to the reference from the phrase, but clarification
            // is requested whenever the last contact is null or blank.
            ConversationalResult(
                responseText = "",
                intent = ConversationalIntentKind.REDIAL,
                contactReference = context.lastContactName ?: type.reference,
                requestedChannel = type.channel,
                confidence = 0.8f,
                requiresClarification = context.lastContactName.isNullOrBlank(),
                requiresConfirmation = true
            )
        }
        is CompanionIntentType.CallUsualWay -> {
            ConversationalResult(
                responseText = "",
                intent = ConversationalIntentKind.REDIAL,
                contactReference = context.lastContactName,
                confidence = 0.75f,
                requiresClarification = context.lastContactName.isNullOrBlank(),
                requiresConfirmation = true
            )
        }
        is CompanionIntentType.Legacy -> {
            mapLegacy(type.command, raw, context)
        }
        is CompanionIntentType.Unrecognized -> {
            ConversationalResult.unknown(raw)
        }
        else -> {
            // Any intent type not listed above is treated as unknown and keeps the raw text.
            ConversationalResult.unknown(raw)
        }
    }

    /**
     * Maps the older VoiceCommand set onto the same result kinds; the four time, day, battery and
     * network queries all become one STATUS result.
     */
    private fun mapLegacy(
        command: VoiceCommand,
        raw: String,
        context: ConversationalContext
    ): ConversationalResult = when (command) {
        is VoiceCommand.CallContact -> ConversationalResult(
            responseText = "",
            intent = ConversationalIntentKind.CALL_CONTACT,
            contactReference = command.spokenName,
            requestedChannel = command.channel,
            confidence = 0.9f,
            requiresClarification = command.channel == null,
            requiresConfirmation = true
        )
        is VoiceCommand.Confirm -> ConversationalResult(
            responseText = "",
            intent = ConversationalIntentKind.CONFIRM,
            contactReference = context.currentContactName,
            confidence = 0.95f
        )
        is VoiceCommand.Cancel -> ConversationalResult.cancel()
        is VoiceCommand.HelpMe -> ConversationalResult(
            responseText = "",
            intent = ConversationalIntentKind.HELP,
            confidence = 0.9f,
            requiresConfirmation = true
        )
        is VoiceCommand.WhatTime,
        is VoiceCommand.WhatDay,
        is VoiceCommand.BatteryLevel,
        is VoiceCommand.NetworkStatus -> ConversationalResult(
            responseText = "",
            intent = ConversationalIntentKind.STATUS,
            confidence = 0.95f
        )
        else -> ConversationalResult.unknown(raw)
    }

    /**
     * Uses plain substring tests, not whole words, on the stripped phrase.
     */
    private fun channelChoice(norm: String): ConversationalResult? {
        val phoneTokens = listOf("telephone", "téléphone", "tel", "appel", "appeler")
        val waTokens = listOf("whatsapp", "whats app", "ouatsap", "watsap")
        // Phone wins only if no WhatsApp word is present, since "appel whatsapp" holds both; that
        // phrase therefore gives WhatsApp.
        if (phoneTokens.any(norm::contains) && !waTokens.any(norm::contains)) {
            return ConversationalResult(
                responseText = "",
                intent = ConversationalIntentKind.CHOOSE_CHANNEL_PHONE,
                requestedChannel = CallChannel.PHONE,
                confidence = 0.95f,
                requiresConfirmation = true
            )
        }
        if (waTokens.any(norm::contains)) {
            return ConversationalResult(
                responseText = "",
                intent = ConversationalIntentKind.CHOOSE_CHANNEL_WHATSAPP,
                requestedChannel = CallChannel.WHATSAPP,
                confidence = 0.95f,
                requiresConfirmation = true
            )
        }
        return null
    }

    /**
     * "finalement non" and "laisse tomber" are also covered by their single words, so any phrase
     * holding "non" or "stop" already matches.
     */
    private fun isCancel(norm: String): Boolean {
        val cancel = listOf("annule", "annuler", "annulez", "non", "laisse tomber", "laisser tomber",
            "finalement non", "stop", "arrete", "arrête")
        // Matches whole words, so a phrase holding "non" or "stop" counts as a cancel even inside a
        // longer sentence, but a name such as "Manon" does not.
        return cancel.any { norm == it || TextNormalizer.containsPhrase(norm, it) }
    }

    private fun isConfirm(norm: String): Boolean {
        val yes = listOf("oui", "ok", "daccord", "d'accord", "confirme", "vas-y", "vas y")
        // Matches the whole phrase or a leading word followed by a space, so "oui merci" confirms
        // but "ouistiti" does not.
        return yes.any { norm == it || norm.startsWith("$it ") }
    }

    private fun isRedial(norm: String): Boolean {
        val trigger = listOf("rappelle", "rappeler", "rappelle-la", "rappelle-le", "rappelle la", "rappelle le")
        // Substring test, so "tu peux rappeler maman" triggers; "rappelle" alone already covers
        // its longer forms.
        return trigger.any(norm::contains)
    }
}
