package fr.dorvoza.app.core.touch

/** Etats d'une session de maintien. */
enum class HoldTouchState {
    /**
     * The detector tracks sessions with TouchSessionState, not this enum.
     */
    Idle,
    PointerDown,
    HoldCandidate,
    HoldActive,
    Released,
    Cancelled,
    Completed,
}
