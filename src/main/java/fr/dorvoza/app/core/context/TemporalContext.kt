package fr.dorvoza.app.core.context

import kotlin.ranges.coerceAtLeast

/**
 * Pure helpers for the time of day and elapsed time since a prior event.
 * Clock-agnostic: callers pass an explicit hour / timestamp so behaviour is
 * deterministic and unit-testable.
 */
object TemporalContext {

    /**
     * dayPeriodFor sends every hour outside 5 to 21 to NIGHT, including invalid ones like -1 or
     * 25.
     */
    enum class DayPeriod { MORNING, AFTERNOON, EVENING, NIGHT }

    /** Map an hour of day (0-23) to a coarse companion-facing period. */
    fun dayPeriodFor(hourOfDay: Int): DayPeriod = when (hourOfDay) {
        in 5..11 -> DayPeriod.MORNING
        in 12..17 -> DayPeriod.AFTERNOON
        in 18..21 -> DayPeriod.EVENING
        else -> DayPeriod.NIGHT
    }

    /**
     * Light confirmation applies when the referenced contact is also the one who
     * called very recently.
     */
    const val RECENT_CALL_LIGHT_CONFIRMATION_WINDOW_MS: Long = 2 * 60_000L

    /**
     * Elapsed whole minutes between [fromEpochMillis] and [nowEpochMillis].
     * Clamps negative spans (clock skew) to zero.
     */
    fun minutesElapsed(fromEpochMillis: Long, nowEpochMillis: Long): Long =
        ((nowEpochMillis - fromEpochMillis).coerceAtLeast(0)) / 60_000L

    /**
     * French relative-time renderer, e.g. "il y a 20 minutes", "il y a 1 minute",
     * "il y a 2 heures".
     */
    fun formatElapsed(minutes: Long): String = when {
        // Negative input is treated like zero.
        minutes <= 0 -> "à l'instant"
        minutes == 1L -> "il y a 1 minute"
        // Minutes 2 to 59 use the plural, for example 20 gives "il y a 20 minutes".
        minutes < 60 -> "il y a $minutes minutes"
        // Minutes 60 to 119 use the singular hour.
        minutes < 120 -> "il y a 1 heure"
        else -> "il y a ${minutes / 60} heures"
    }
}
