/*
 * Pairs a partial recognition text with its millisecond timestamp.
 */
package fr.dorvoza.app.core.speech

data class PartialSpeechResult(
    val text: String,
    val timestampMs: Long
)
