/*
 * An immutable voice-first screen state whose defaults show a ready companion that is neither
 * holding nor listening, with voice availability Unknown.
 */
package fr.dorvoza.app.feature.companionv4

import fr.dorvoza.app.core.speech.VoiceAvailabilityState

/**
 * Labels are plain display strings, so the phase starts as Idle while the status and simple state
 * read Prêt.
 */
data class VoiceFirstUiState(
    val userFirstName: String = "",
    val companionName: String = "Compagnon",
    val statusMessage: String = "Prêt",
    val lastAnnouncement: String = "",
    val isHolding: Boolean = false,
    val isListening: Boolean = false,
    val phaseLabel: String = "Idle",
    val simpleStateLabel: String = "Prêt",
    val batteryLevelPercent: Int? = null,
    val voiceAvailability: VoiceAvailabilityState = VoiceAvailabilityState.Unknown
)
