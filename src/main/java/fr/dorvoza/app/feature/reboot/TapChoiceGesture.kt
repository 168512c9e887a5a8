package fr.dorvoza.app.feature.reboot

/**
 * Touch fallback for Reboot choice questions.
 *
 * - Long press >= [LONG_PRESS_CANCEL_HOLD_MS] cancels.
 * - Short taps count quick successive presses within [MULTI_TAP_WINDOW_MS]; the count clamps to
 *   the range [1..[MAX_TAPS]].
 */
object TapChoiceGesture {
    const val LONG_PRESS_CANCEL_HOLD_MS: Long = 600L
    const val MAX_TAPS: Int = 3
    const val MULTI_TAP_WINDOW_MS: Long = 500L

    fun isLongPressCancel(heldMs: Long): Boolean =
        heldMs >= LONG_PRESS_CANCEL_HOLD_MS

    /**
     * A non-positive count or a gap over 500 ms starts a new sequence at 1; exactly 500 ms still
     * continues.
     */
    fun nextTapCount(previousCount: Int, msSinceLastTap: Long): Int =
        if (previousCount <= 0 || msSinceLastTap > MULTI_TAP_WINDOW_MS) 1 else previousCount + 1

    /**
     * Clamps, e.g. 5 taps commits 3 and 0 commits 1, so the choice always lies in 1..3.
     */
    fun resolveCommittedChoice(tapCount: Int): Int =
        tapCount.coerceIn(1, MAX_TAPS)
}
