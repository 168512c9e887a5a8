/*
 * A sealed set of side effects the conversation logic can request: speaking, listening control,
 * haptic cues and running a pending sensitive action.
 */
package fr.dorvoza.app.core.conversation

sealed class ConversationEffect {
    data class Speak(
        val text: String,
        val interrupt: Boolean,
    ) : ConversationEffect()

    /**
     * Speaks the text and then starts listening; unlike Speak, it carries no interrupt flag.
     */
    data class SpeakThenListen(val text: String) : ConversationEffect()

    data object StartListening : ConversationEffect()

    data object StopListening : ConversationEffect()

    data object ContinueListening : ConversationEffect()

    data object FinalizeAndInterpret : ConversationEffect()

    data class Haptic(val cue: ConversationHaptic) : ConversationEffect()

    data class ExecutePendingAction(val action: PendingSensitiveAction) : ConversationEffect()
}
