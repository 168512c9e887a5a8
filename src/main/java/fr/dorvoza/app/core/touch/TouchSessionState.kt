package fr.dorvoza.app.core.touch

/**
 * États d’une session tactile vocale (ACTION_DOWN → hold → release ou annulation).
 */
enum class TouchSessionState {
    /**
     * Idle comes before any finger down. Released and Cancelled are the two ways a session ends.
     */
    Idle,
    FingerDown,
    Holding,
    Released,
    Cancelled,
}
