/*
 * Flags for listening, announcement mute and ringer silence; all start false.
 */
package fr.dorvoza.app.feature.callui

data class CallScreenUiState(
    val isListening: Boolean = false,
    val announcementMuted: Boolean = false,
    val ringerSilenced: Boolean = false,
)
