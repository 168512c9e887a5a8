/*
 * Lists the phases a phone call moves through.
 */
package fr.dorvoza.app.core.context

enum class CallState {
    NONE,
    INCOMING,
    OUTGOING,
    ACTIVE,
    ON_HOLD,
    ENDED,
}
