/*
 * The detailed steps of a hold-to-talk session, from finger down through interpreting to
 * execution, cancellation or error.
 */
package fr.dorvoza.app.core.conversation

enum class ConversationSessionPhase {
    Idle,
    FingerDown,
    StartingListening,
    Listening,
    PartialUnderstanding,
    CompanionSpeaking,
    WaitingForUserContinuation,
    FingerReleased,
    FinalizingSpeech,
    Interpreting,
    AwaitingClarification,
    ReadyToExecute,
    Executing,
    Completed,
    Cancelled,
    Error,
}
