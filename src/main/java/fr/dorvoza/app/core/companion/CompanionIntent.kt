/*
 * Pairs a recognized intent type with a confidence score, a confirmation flag and the spoken text,
 * while the companion factories build the two fixed-confidence cases.
 */
package fr.dorvoza.app.core.companion

import fr.dorvoza.app.domain.voicecommands.VoiceCommand

data class CompanionIntent(
    val type: CompanionIntentType,
    val confidence: Double,
    val requiresConfirmation: Boolean = false,
    val rawText: String
) {
    companion object {
        /**
         * Wraps a legacy command at full confidence 1.0, with no confirmation needed.
         */
        fun legacy(command: VoiceCommand, rawText: String): CompanionIntent {
            return CompanionIntent(
                type = CompanionIntentType.Legacy(command),
                confidence = 1.0,
                requiresConfirmation = false,
                rawText = rawText
            )
        }

        /**
         * Confidence 0.0 marks no match, and the raw text is kept both inside the type and in
         * rawText.
         */
        fun unrecognized(rawText: String): CompanionIntent {
            return CompanionIntent(
                type = CompanionIntentType.Unrecognized(rawText),
                confidence = 0.0,
                requiresConfirmation = false,
                rawText = rawText
            )
        }
    }
}
