/*
 * Lists the four audio states a conversation can be in.
 */
package fr.dorvoza.app.core.conversation

enum class ConversationAudioState {
    Idle,
    CompanionSpeaking,
    Listening,
    Processing,
}
