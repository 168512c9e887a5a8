/*
 * Immutable snapshot of one speech test run, replaced whole on every update.
 */
package fr.dorvoza.app.feature.diagnostics

data class IsolatedSpeechUiState(
    val running: Boolean = false,
    val phase: String = "Idle",
    val transcript: String = "",
    val lastError: String = "",
    val log: String = "",
)
