/*
 * Holds one hold-to-talk conversation as an immutable snapshot: touch and audio state, session
 * phase, transcripts, the resolved contact and channel, pending questions or sensitive actions,
 * execution gating and a dictated phone number. Being a data class, it is updated by copying, so
 * each change produces a new snapshot.
 */
package fr.dorvoza.app.core.conversation

import fr.dorvoza.app.core.touch.TouchSessionState
import fr.dorvoza.app.domain.model.CallChannel
import java.util.UUID

/**
 * The random sessionId is generated only when an instance is built without one; copy() carries the
 * existing id forward. The cancelled flag and the Cancelled phase are kept separately, and
 * isActiveHold reports false if either one marks the session as cancelled.
 */
data class HoldToTalkConversationSession(
    val sessionId: String = UUID.randomUUID().toString(),
    val startTimestampMs: Long = 0L,
    val touchState: TouchSessionState = TouchSessionState.Idle,
    val audioState: ConversationAudioState = ConversationAudioState.Idle,
    val phase: ConversationSessionPhase = ConversationSessionPhase.Idle,
    val partialTranscript: String = "",
    val finalTranscript: String = "",
    val accumulatedTranscript: String = "",
    val currentIntentLabel: String? = null,
    val currentContactName: String? = null,
    val currentContactNumber: String? = null,
    val currentChannel: CallChannel? = null,
    val pendingQuestion: String? = null,
    val pendingConfirmation: String? = null,
    val pendingAction: PendingSensitiveAction? = null,
    val lastCompanionResponse: String = "",
    val executionAllowed: Boolean = false,
    val executionArmed: ExecutionArmed = ExecutionArmed.False,
    val cancelled: Boolean = false,
    val errorState: String? = null,
    val fingerStillDown: Boolean = false,
    val microReady: Boolean = false,
    val dictatedPhoneNumber: String? = null,
    val dictatedLastFour: String? = null,
    val dictatedAwaitingConfirm: Boolean = false,
) {
    // True while the finger is held down and the session is in a live (non-terminal) phase.
    val isActiveHold: Boolean
        get() = fingerStillDown && !cancelled &&
            phase != ConversationSessionPhase.Idle &&
            phase != ConversationSessionPhase.Completed &&
            phase != ConversationSessionPhase.Cancelled &&
            phase != ConversationSessionPhase.Error
}
