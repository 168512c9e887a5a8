package fr.dorvoza.app.core.gestures

/**
 * Keeps state for one press at a time; time values are milliseconds from the same clock.
 */
class FullScreenGestureEngine(private var configuration: GestureConfiguration = GestureConfiguration()) {
    private var pendingTapCount = 0
    private var windowStartMs: Long = 0
    private var pressStartMs: Long? = null
    private var longPressAlreadyFired = false

    fun updateConfiguration(newConfiguration: GestureConfiguration) {
        this.configuration = newConfiguration
    }

    fun currentConfiguration(): GestureConfiguration = configuration

    fun onPressStart(nowMs: Long) {
        pressStartMs = nowMs
        longPressAlreadyFired = false
    }

    /**
     * Appele periodiquement pendant que l'appui est maintenu. Retourne un LongPress
     * si le seuil est atteint et tout de meme seulement pour un seul evenement par appui.
     */
    fun checkLongPress(nowMs: Long): ResolvedGesture.LongPress? {
        val startedAt = pressStartMs ?: return null
        if (longPressAlreadyFired) {
            return null
        }
        if (nowMs - startedAt < configuration.longPressThresholdMs) {
            return null
        }
        longPressAlreadyFired = true
        // Earlier taps are dropped so a tap then a long press never also reports a tap.
        pendingTapCount = 0
        return ResolvedGesture.LongPress
    }

    /**
     * Appele a la fin d'un appui (doigt leve). Si l'interaction n'a pas deja ete
     * consommee par un long press ou un swipe, incremente le compteur de taps.
     */
    fun onPressEnd(nowMs: Long, movedBeyondSlop: Boolean = false): PendingTapState {
        val consumedLongPress = longPressAlreadyFired
        pressStartMs = null
        longPressAlreadyFired = false

        // A press already reported as a long press, or one that moved beyond the slop, is not a
        // tap and also discards any taps counted before it.
        if (consumedLongPress || movedBeyondSlop) {
            pendingTapCount = 0
            return PendingTapState.None
        }

        // A tap extends the run only if it follows the previous tap within multiTapWindowMs; e.g.
        // with a 300 ms window, taps at 0 and 250 give 2, a tap at 400 after one at 0 restarts at
        // 1. The count is capped at maxTapCount.
        pendingTapCount = if (pendingTapCount > 0 &&
            (nowMs - windowStartMs) <= configuration.multiTapWindowMs
        ) {
            (pendingTapCount + 1).coerceAtMost(configuration.maxTapCount)
        } else {
            1
        }
        // The window restarts at each tap, so resolution waits a full window after the last tap,
        // not the first.
        windowStartMs = nowMs
        return PendingTapState.Counting(pendingTapCount, windowStartMs)
    }

    /**
     * Appele periodiquement quand aucun appui n'est actif. Resout les taps en
     * attente une fois la fenetre multi-tap ecoulee.
     */
    fun resolvePendingTaps(nowMs: Long): ResolvedGesture.Tap? {
        if (pendingTapCount == 0) {
            return null
        }
        // Taps are not resolved until the window has fully elapsed since the last tap, so a
        // further tap can still be added.
        if (nowMs - windowStartMs < configuration.multiTapWindowMs) {
            return null
        }
        val resolvedCount = pendingTapCount
        pendingTapCount = 0
        return ResolvedGesture.Tap(resolvedCount)
    }

    fun onSwipeDetected(direction: SwipeDirection): ResolvedGesture.Swipe {
        pendingTapCount = 0
        pressStartMs = null
        longPressAlreadyFired = false
        return ResolvedGesture.Swipe(direction)
    }

    fun cancelPendingGesture() {
        pendingTapCount = 0
        pressStartMs = null
        longPressAlreadyFired = false
    }

    fun hasPendingTaps(): Boolean = pendingTapCount > 0

    fun isPressing(): Boolean = pressStartMs != null
}
