/*
 * Holds one routing outcome: the intent, both forms of the transcript, a confidence score, the
 * rule that fired, optional phone or contact details and the reply to speak.
 */
package fr.dorvoza.app.core.intent

data class CriticalIntentResult(
    val intent: CriticalIntent,
    val rawTranscript: String,
    val normalizedTranscript: String,
    val confidence: Float,
    val phoneE164: String? = null,
    val phoneLastFour: String? = null,
    val contactReference: String? = null,
    val matchedRule: String,
    /** Short French spoken response (TTS). Empty when no spoken reply needed. */
    val responseText: String,
) {
    /**
     * Keeps only the last four digits, so "+33612345678" gives "***5678". Fewer than four digits
     * gives "***", and a null phone gives null.
     */
    fun maskedPhoneForLog(): String? = phoneE164?.filter { it.isDigit() }?.let { digits ->
        when {
            digits.length >= 4 -> "***" + digits.takeLast(4)
            else -> "***"
        }
    }
}
