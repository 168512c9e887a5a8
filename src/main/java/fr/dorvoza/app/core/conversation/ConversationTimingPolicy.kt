/*
 * Holds the timing thresholds, in milliseconds, for a listening session and maps elapsed time to a
 * spoken French reminder. reminderFor chooses the reminder level, and phraseFor turns that level
 * into text.
 */
package fr.dorvoza.app.core.conversation

data class ConversationTimingPolicy(
    val promptSpeakAfterMs: Long = 4_000L,
    val gentleReminderAfterMs: Long = 20_000L,
    val takeYourTimeAfterMs: Long = 45_000L,
    val maxSessionDurationMs: Long = 90_000L,
    val thinkingAnnounceAfterMs: Long = 500L,
    val incomingCallRepeatMs: Long = 7_000L,
    val maxSilenceWithoutAnnouncementMs: Long = 2_000L,
) {
    enum class ListeningReminder { NONE, PROMPT_SPEAK, STILL_LISTENING, TAKE_YOUR_TIME, MAX_DURATION }

    fun reminderFor(elapsedMs: Long, speechDetected: Boolean): ListeningReminder {
        // The checks run from the longest threshold down, so the first match wins. With the
        // defaults, 50_000 ms gives TAKE_YOUR_TIME whether or not speech was detected.
        if (elapsedMs >= maxSessionDurationMs) return ListeningReminder.MAX_DURATION
        if (elapsedMs >= takeYourTimeAfterMs) return ListeningReminder.TAKE_YOUR_TIME
        if (elapsedMs >= gentleReminderAfterMs) return ListeningReminder.STILL_LISTENING
        // This is the only reminder that depends on speech: 5_000 ms with speech detected gives
        // NONE.
        if (!speechDetected && elapsedMs >= promptSpeakAfterMs) return ListeningReminder.PROMPT_SPEAK
        return ListeningReminder.NONE
    }

    fun phraseFor(reminder: ListeningReminder): String? = when (reminder) {
        ListeningReminder.NONE -> null
        ListeningReminder.PROMPT_SPEAK -> "Vous pouvez parler. Je vous écoute toujours."
        ListeningReminder.STILL_LISTENING -> "Je vous écoute toujours."
        ListeningReminder.TAKE_YOUR_TIME,
        ListeningReminder.MAX_DURATION,
        -> "Prenez votre temps. Relâchez votre doigt lorsque vous avez terminé."
    }
}
