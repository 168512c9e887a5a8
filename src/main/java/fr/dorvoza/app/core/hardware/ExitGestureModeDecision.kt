/*
 * The chosen mode paired with a readable French reason string.
 */
package fr.dorvoza.app.core.hardware

data class ExitGestureModeDecision(
    val mode: ExitGestureMode,
    val reason: String,
)
