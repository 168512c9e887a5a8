/*
 * Names what the app is listening for: a general voice command or a channel selection.
 */
package fr.dorvoza.app.feature.papa

enum class ListeningIntent {
    GENERAL_COMMAND,
    CHANNEL_SELECTION
}
