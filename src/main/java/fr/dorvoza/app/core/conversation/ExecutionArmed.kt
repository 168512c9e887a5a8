/*
 * Arming state of a pending action; Cancelled and AlreadyExecuted both block re-arming.
 */
package fr.dorvoza.app.core.conversation

enum class ExecutionArmed {
    False,
    True,
    Cancelled,
    AlreadyExecuted,
}
