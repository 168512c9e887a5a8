/*
 * Haptic cues the conversation can request through ConversationEffect.Haptic.
 */
package fr.dorvoza.app.core.conversation

enum class ConversationHaptic {
    LISTEN_START,
    MIC_READY,
    RELEASE,
    UNDERSTOOD,
    CLARIFICATION,
    ERROR,
    ARMED,
    CALL_PLACED,
}
