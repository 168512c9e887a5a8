package fr.dorvoza.app.core.gestures

/** Geste logique après reconnaissance des taps multiples. */
sealed class ResolvedGesture {
    /**
     * count is the number of taps merged inside one multi-tap window.
     */
    data class Tap(val count: Int) : ResolvedGesture()
    data object LongPress : ResolvedGesture()
    data class Swipe(val direction: SwipeDirection) : ResolvedGesture()
}
