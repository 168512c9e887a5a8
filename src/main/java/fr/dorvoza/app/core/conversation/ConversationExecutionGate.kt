/*
 * Guards a pending sensitive action so that it runs only after it has been armed and the finger
 * has been lifted. Each function takes a session and returns a modified copy. The intended order
 * is arm, then allowOnRelease, then canExecute, then markExecuted, and cancel can cut in at any
 * point.
 */
package fr.dorvoza.app.core.conversation

object ConversationExecutionGate {

    fun arm(session: HoldToTalkConversationSession): HoldToTalkConversationSession {
        // A cancelled or already executed session is final, so arming returns it unchanged.
        if (session.executionArmed == ExecutionArmed.Cancelled) return session
        if (session.executionArmed == ExecutionArmed.AlreadyExecuted) return session
        if (session.pendingAction == null) return session
        // Arming clears executionAllowed, so allowOnRelease must run again before canExecute can
        // return true.
        return session.copy(
            phase = ConversationSessionPhase.ReadyToExecute,
            executionArmed = ExecutionArmed.True,
            executionAllowed = false,
        )
    }

    fun cancel(session: HoldToTalkConversationSession): HoldToTalkConversationSession = session.copy(
        pendingAction = null,
        executionArmed = ExecutionArmed.Cancelled,
        cancelled = true,
        executionAllowed = false,
        phase = ConversationSessionPhase.Cancelled,
    )

    // Execution is only allowed once the finger is lifted on an armed, non-cancelled action.
    fun allowOnRelease(session: HoldToTalkConversationSession): HoldToTalkConversationSession {
        if (session.fingerStillDown) return session.copy(executionAllowed = false)
        if (session.executionArmed != ExecutionArmed.True) return session.copy(executionAllowed = false)
        if (session.pendingAction == null) return session.copy(executionAllowed = false)
        if (session.cancelled) return session.copy(executionAllowed = false)
        return session.copy(
            executionAllowed = true,
            phase = ConversationSessionPhase.Executing,
        )
    }

    /**
     * Drops the action and records AlreadyExecuted, so any later arm leaves the session untouched.
     */
    fun markExecuted(session: HoldToTalkConversationSession): HoldToTalkConversationSession = session.copy(
        pendingAction = null,
        executionArmed = ExecutionArmed.AlreadyExecuted,
        executionAllowed = false,
        phase = ConversationSessionPhase.Completed,
    )

    /**
     * Repeats the allowOnRelease checks and also requires executionAllowed, so a session that was
     * never released returns false.
     */
    fun canExecute(session: HoldToTalkConversationSession): Boolean =
        !session.fingerStillDown &&
            session.executionAllowed &&
            session.executionArmed == ExecutionArmed.True &&
            session.pendingAction != null &&
            !session.cancelled
}
