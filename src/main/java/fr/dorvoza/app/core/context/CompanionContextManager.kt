package fr.dorvoza.app.core.context

/**
 * Pure, unit-testable rules for the companion turn. Every method is a thin,
 * deterministic function with no Android dependency.
 */
class CompanionContextManager {

    /** Warm greeting word appropriate to the time of day ("Bonjour" / "Bonsoir"). */
    fun greetingWord(hourOfDay: Int): String =
        when (TemporalContext.dayPeriodFor(hourOfDay)) {
            // Hours 5 to 17 get "Bonjour".
            TemporalContext.DayPeriod.MORNING,
            TemporalContext.DayPeriod.AFTERNOON -> "Bonjour"
            // Hours 18 to 4, which wrap across midnight, get "Bonsoir".
            TemporalContext.DayPeriod.EVENING,
            TemporalContext.DayPeriod.NIGHT -> "Bonsoir"
        }

    /**
     * An informal "how are you feeling today?" may open the first greeting of a
     * morning session only.
     */
    fun shouldAskMorningQuestion(hourOfDay: Int, isFirstGreetingThisSession: Boolean): Boolean =
        isFirstGreetingThisSession &&
            TemporalContext.dayPeriodFor(hourOfDay) == TemporalContext.DayPeriod.MORNING

    /**
     * True only when the contact being addressed is the same one who called
     * very recently, within [windowMillis].
     */
    fun wasContactCalledRecently(
        contactId: String,
        lastCallerContactId: String?,
        lastCallerTimestampEpochMillis: Long?,
        nowEpochMillis: Long,
        windowMillis: Long = TemporalContext.RECENT_CALL_LIGHT_CONFIRMATION_WINDOW_MS,
    ): Boolean {
        // A different caller or an unknown timestamp never counts as recent.
        if (lastCallerContactId != contactId || lastCallerTimestampEpochMillis == null) return false
        val age = nowEpochMillis - lastCallerTimestampEpochMillis
        // A negative age, meaning the timestamp is in the future, is rejected. Both ends are
        // inclusive, so exactly 120000 ms old still counts with the default window.
        return age in 0..windowMillis
    }

    /**
     * A calm, non-technical busy message naming the current call's contact
     * when it is known, falling back to a neutral reference otherwise.
     */
    fun buildBusyMessage(
        activeCallContactName: String?,
        requestedContactName: String,
    ): String {
        // A null, empty or blank name falls back to the neutral "quelqu'un".
        val who = activeCallContactName?.takeIf { it.isNotBlank() } ?: "quelqu'un"
        return "Vous êtes déjà en communication avec $who. " +
            "Raccrochez avant d'appeler $requestedContactName."
    }

    /** Message when no call is in progress. */
    fun buildNoActiveCallMessage(): String = "Il n'y a pas d'appel en cours."
}
