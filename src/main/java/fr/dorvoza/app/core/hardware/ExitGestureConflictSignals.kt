/*
 * Snapshot of the two inputs that the mode selector reads.
 */
package fr.dorvoza.app.core.hardware

data class ExitGestureConflictSignals(
    val talkBackEnabled: Boolean,
    val volumeShortcutAssignedToAService: Boolean,
)
