/*
 * Holds one interpretation of user speech: the French reply to speak, the intent, optional
 * contact, channel and spoken digits, plus flags for clarification, confirmation, execution and
 * cancellation.
 */
package fr.dorvoza.app.core.ai

import fr.dorvoza.app.domain.model.CallChannel

data class ConversationalResult(
    val responseText: String,
    val intent: ConversationalIntentKind,
    val contactReference: String? = null,
    val requestedChannel: CallChannel? = null,
    val confidence: Float = 0f,
    val requiresClarification: Boolean = false,
    val requiresConfirmation: Boolean = false,
    val safeToExecute: Boolean = false,
    val cancelRequested: Boolean = false,
    val spokenPhoneNumber: String? = null,
    val spokenLastFour: String? = null,
) {
    companion object {
        /**
         * UNKNOWN intent with zero confidence is the combination the fallback provider rejects, so
         * a cloud result built this way hands over to the local provider.
         */
        fun unknown(raw: String = "") = ConversationalResult(
            responseText = "Je n'ai pas compris. Recommencez après la vibration.",
            intent = ConversationalIntentKind.UNKNOWN,
            confidence = 0f,
            requiresClarification = true,
            safeToExecute = false,
        )

        /**
         * Full confidence with cancelRequested marks an explicit user cancellation rather than a
         * failed interpretation, and safeToExecute stays false.
         */
        fun cancel() = ConversationalResult(
            responseText = "Action annulée.",
            intent = ConversationalIntentKind.CANCEL,
            safeToExecute = false,
            confidence = 1f,
            cancelRequested = true,
        )
    }
}
