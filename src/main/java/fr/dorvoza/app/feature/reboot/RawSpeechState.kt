/*
 * Defines the closed set of states for a voice exchange: ready, listening, speaking, and waiting
 * for a channel, a confirmation or a numbered choice.
 */
package fr.dorvoza.app.feature.reboot

/**
 * Because the class is sealed, a `when` over these states can be exhaustive without an else
 * branch.
 */
sealed class RawSpeechState {
    /**
     * The empty-string defaults make Ready() valid before any transcript, spoken line or status
     * exists.
     */
    data class Ready(
        val lastTranscript: String = "",
        val lastSpokenLine: String = "",
        val statusMessage: String = "",
    ) : RawSpeechState()

    data class Listening(
        val partial: String = "",
        val prompt: String = "Je vous écoute.",
    ) : RawSpeechState()

    /**
     * Speaking has no defaults, so both strings must always be given.
     */
    data class Speaking(
        val transcript: String,
        val spokenLine: String,
    ) : RawSpeechState()

    /**
     * This state carries the contact name along with the same three display fields as Ready.
     */
    data class AwaitingChannelSelection(
        val contactName: String,
        val lastTranscript: String = "",
        val lastSpokenLine: String = "",
        val statusMessage: String = "",
    ) : RawSpeechState()

    data class AwaitingConfirmation(
        val contactName: String,
        val lastTranscript: String = "",
        val lastSpokenLine: String = "",
        val statusMessage: String = "",
    ) : RawSpeechState()

    // Désambiguïsation : on attend que l'utilisateur dise le numéro d'une option ou "annuler".
    data class AwaitingAmbiguityChoice(
        val prompt: String = "Dites 1, 2, 3… ou Annuler",
        val lastTranscript: String = "",
        val lastSpokenLine: String = "",
        val statusMessage: String = "",
    ) : RawSpeechState()
}
