/*
 * Enumerates three listening modes; declaration order fixes each constant's ordinal.
 */
package fr.dorvoza.app.feature.contactsvoice

enum class ListeningMode {
    GENERAL,
    SEARCH,
    CHANNEL_SELECTION,
}
