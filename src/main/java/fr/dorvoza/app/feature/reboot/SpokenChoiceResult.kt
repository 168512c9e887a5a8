package fr.dorvoza.app.feature.reboot

/**
 * Outcome of matching a spoken answer to a Reboot choice question.
 */
sealed class SpokenChoiceResult {
    /** Replay the question and options without moving forward. */
    data object Repeat : SpokenChoiceResult()

    /** User asks to start over. */
    data object Restart : SpokenChoiceResult()

    /** User wants to stop Reboot entirely. */
    data object Cancel : SpokenChoiceResult()
    /**
     * One-based to match the spoken numbers; the router only emits values in 1..optionCount.
     */
    data class Selected(val oneBasedIndex: Int) : SpokenChoiceResult()
    /**
     * Covers blank input, no options, an out-of-range number and unrecognised speech.
     */
    data object Unknown : SpokenChoiceResult()
}
