/*
 * Collects one recognition session's partial and final transcripts, the engine type, event flags
 * and the last error code, all changed only through its methods. Partials keep both the latest and
 * the longest text seen, and bestTranscript falls back to them when no final exists, recording
 * that in fallbackUsed. reset() returns every field to its initial value.
 */
package fr.dorvoza.app.core.speech

/**
 * Buffer de résultats — se replie sur la meilleure partielle si aucun résultat final n'existe.
 */
class RobustSpeechResultBuffer {

    var lastPartialTranscript: String = ""
        private set
    var bestPartialTranscript: String = ""
        private set
    var finalTranscript: String = ""
        private set
    var confidence: Float = 0f
        private set
    var partialTimestampMs: Long = 0L
        private set
    var finalTimestampMs: Long = 0L
        private set
    var speechBegan: Boolean = false
        private set
    var speechEnded: Boolean = false
        private set
    var fingerReleased: Boolean = false
        private set
    var engineUsed: SelectedRecognizerType = SelectedRecognizerType.NONE
        private set
    var lastErrorCode: Int? = null
        private set
    var fallbackUsed: Boolean = false
        private set

    fun reset() {
        lastPartialTranscript = ""
        bestPartialTranscript = ""
        finalTranscript = ""
        confidence = 0f
        partialTimestampMs = 0L
        finalTimestampMs = 0L
        speechBegan = false
        speechEnded = false
        fingerReleased = false
        engineUsed = SelectedRecognizerType.NONE
        lastErrorCode = null
        fallbackUsed = false
    }

    fun markEngine(type: SelectedRecognizerType) {
        engineUsed = type
    }

    fun markSpeechBegan() {
        speechBegan = true
    }

    fun markSpeechEnded() {
        speechEnded = true
    }

    fun markFingerReleased() {
        fingerReleased = true
    }

    fun onPartial(text: String, timestampMs: Long = System.currentTimeMillis()) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        lastPartialTranscript = trimmed
        partialTimestampMs = timestampMs
        // Ties favour the newer text: "ouvre" then "appel" (both five characters) keeps "appel",
        // while a later, shorter "ou" changes only lastPartialTranscript.
        if (trimmed.length >= bestPartialTranscript.length) {
            bestPartialTranscript = trimmed
        }
    }

    /**
     * Unlike the hold-to-talk buffer, a final here changes no flags; blank finals are ignored, so
     * an earlier final survives.
     */
    fun onFinal(text: String, timestampMs: Long = System.currentTimeMillis(), confidence: Float = 0f) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        finalTranscript = trimmed
        finalTimestampMs = timestampMs
        this.confidence = confidence
    }

    fun markError(code: Int) {
        lastErrorCode = code
    }

    fun bestTranscript(): String = when {
        finalTranscript.isNotBlank() -> finalTranscript
        // Reading the result has a side effect: any partial fallback sets fallbackUsed,
        // hasUsableTranscript() can set it too, and only reset() clears it.
        bestPartialTranscript.isNotBlank() -> bestPartialTranscript.also { fallbackUsed = true }
        lastPartialTranscript.isNotBlank() -> lastPartialTranscript.also { fallbackUsed = true }
        else -> ""
    }

    fun hasUsableTranscript(): Boolean = bestTranscript().isNotBlank()
}
