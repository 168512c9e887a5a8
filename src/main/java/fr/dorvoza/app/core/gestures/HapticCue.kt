/*
 * Lists seven named haptic feedback kinds, from NONE to ERROR_OR_UNKNOWN.
 */
package fr.dorvoza.app.core.gestures

/** Retour haptique structuré. */
enum class HapticCue {
    NONE,
    LISTEN_START,
    COMMAND_UNDERSTOOD,
    NAVIGATION_TICK,
    ACTION_SUCCESS,
    DESTRUCTIVE_CONFIRMED,
    ERROR_OR_UNKNOWN,
}
