/*
 * Pairs the next CompanionState with the list of CompanionEffect values produced alongside it.
 */
package fr.dorvoza.app.core.companion

data class CompanionTransition(
    val newState: CompanionState,
    val effects: List<CompanionEffect>,
)
