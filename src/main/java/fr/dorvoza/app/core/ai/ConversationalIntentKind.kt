/*
 * Kinds of request an interpreted utterance can carry; UNKNOWN marks text that was not understood.
 */
package fr.dorvoza.app.core.ai

enum class ConversationalIntentKind {
    NONE,
    CALL_CONTACT,
    CHOOSE_CHANNEL_PHONE,
    CHOOSE_CHANNEL_WHATSAPP,
    CONFIRM,
    CANCEL,
    REDIAL,
    HELP,
    STATUS,
    CLARIFY,
    UNKNOWN,
}
