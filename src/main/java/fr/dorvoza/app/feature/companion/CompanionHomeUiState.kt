/*
 * An immutable state snapshot whose defaults describe an idle companion with blank user and status
 * texts.
 */
package fr.dorvoza.app.feature.companion

import fr.dorvoza.app.core.companion.CompanionState

/**
 * As a data class, changes go through `copy` and equality compares every field; the battery level
 * stays null until one is set.
 */
data class CompanionHomeUiState(
    val userFirstName: String = "",
    val companionName: String = "Compagnon",
    val statusMessage: String = "",
    val lastAnnouncement: String = "",
    val isListening: Boolean = false,
    val companionState: CompanionState = CompanionState.Idle,
    val batteryLevelPercent: Int? = null
)
