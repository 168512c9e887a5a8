/*
 * Holds the partial and final transcripts and the session flags of one hold-to-talk recognition,
 * changed only through its methods and read through read-only properties. Recognizer text enters
 * through onPartial and onFinal, and both ignore blank input. reset() returns every field to its
 * initial value. bestTranscript prefers the final text over the last partial.
 */
package fr.dorvoza.app.core.speech

/**
 * État partagé entre callback Speech et écran maintien-pour-parler.
 */
class HoldToTalkSpeechResultBuffer {

    var lastPartialTranscript: String = ""
        private set
    var finalTranscript: String = ""
        private set
    var partialTimestampMs: Long = 0L
        private set
    var finalTimestampMs: Long = 0L
        private set
    var confidence: Float = 0f
        private set
    var speechDetected: Boolean = false
        private set
    var fingerReleased: Boolean = false
        private set
    var finalizationPending: Boolean = false
        private set
    var listeningReady: Boolean = false
        private set

    fun reset() {
        lastPartialTranscript = ""
        finalTranscript = ""
        partialTimestampMs = 0L
        finalTimestampMs = 0L
        confidence = 0f
        speechDetected = false
        fingerReleased = false
        finalizationPending = false
        listeningReady = false
    }

    fun markListeningReady() {
        listeningReady = true
    }

    /**
     * Releasing the finger sets finalizationPending, which stays set until onFinal receives
     * non-blank text or markFinalizationSettled is called.
     */
    fun markFingerReleased() {
        fingerReleased = true
        finalizationPending = true
    }

    /**
     * Blank or whitespace-only text is dropped, so an empty partial never overwrites the last
     * non-blank one; for example, "  bonjour " is stored as "bonjour".
     */
    fun onPartial(text: String, timestampMs: Long = System.currentTimeMillis()) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        lastPartialTranscript = trimmed
        partialTimestampMs = timestampMs
        speechDetected = true
    }

    fun onFinal(text: String, timestampMs: Long = System.currentTimeMillis(), confidence: Float = 0f) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        finalTranscript = trimmed
        finalTimestampMs = timestampMs
        this.confidence = confidence
        speechDetected = true
        finalizationPending = false
    }

    /**
     * Clears finalizationPending and leaves any transcript and timestamps unchanged.
     */
    fun markFinalizationSettled() {
        finalizationPending = false
    }

    /** Transcript le plus fiable pour l'UI PTT (final, sinon dernière partielle). */
    fun bestTranscript(): String = when {
        finalTranscript.isNotBlank() -> finalTranscript
        lastPartialTranscript.isNotBlank() -> lastPartialTranscript
        else -> ""
    }

    fun hasUsableTranscript(): Boolean = bestTranscript().isNotBlank()
}
