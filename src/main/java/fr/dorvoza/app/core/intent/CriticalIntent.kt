/*
 * Labels each outcome the router can give a spoken transcript.
 */
package fr.dorvoza.app.core.intent

enum class CriticalIntent {
    CANCEL,
    CONFIRM,
    CALL_PHONE_NUMBER,
    CALL_CONTACT,
    CALL_CHANNEL_PHONE,
    CALL_CHANNEL_WHATSAPP,
    TIME,
    UNKNOWN,
}
