/*
 * Decides which choices recognized from partial speech may be locked, when a new candidate
 * replaces the current lock, and whether holding a lock overrides a terminal failure. It keeps no
 * state.
 */
package fr.dorvoza.app.feature.reboot

/**
 * Pure rules for locking choices recognized from partial speech.
 */
object PartialChoiceLock {

    /** Stability window for partial choices, in milliseconds. */
    const val STABILITY_WINDOW_MS: Long = 200L

    sealed class LockDecision {
        data object Ignore : LockDecision()
        data class Lock(val result: SpokenChoiceResult) : LockDecision()
    }

    /**
     * Only Selected and Cancel lock. Unknown, Repeat and Restart are ignored.
     */
    fun evaluate(partialChoice: SpokenChoiceResult): LockDecision {
        return when (partialChoice) {
            is SpokenChoiceResult.Selected,
            SpokenChoiceResult.Cancel,
            -> LockDecision.Lock(partialChoice)

            SpokenChoiceResult.Unknown,
            SpokenChoiceResult.Repeat,
            SpokenChoiceResult.Restart,
            -> LockDecision.Ignore
        }
    }

    /**
     * True when no lock exists yet, or when the candidate differs from the locked choice by
     * equality.
     */
    fun shouldReplaceLock(currentLocked: SpokenChoiceResult?, candidate: SpokenChoiceResult): Boolean =
        currentLocked != candidate

    fun shouldOverrideTerminalFailure(hasLockedChoice: Boolean): Boolean = hasLockedChoice
}
