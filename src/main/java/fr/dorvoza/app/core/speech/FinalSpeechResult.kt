/*
 * Pairs a text with its millisecond timestamp; isEmpty defaults to whether the text is blank.
 */
package fr.dorvoza.app.core.speech

data class FinalSpeechResult(
    val text: String,
    val timestampMs: Long,
    val isEmpty: Boolean = text.isBlank()
)
