/*
 * Decides from a spoken answer whether the user wants a regular phone call or a WhatsApp call, and
 * holds the French prompts for that choice. Transcripts go through
 * CallRequestIntentRouter.normalize and are then searched for marker substrings. WhatsApp markers
 * are checked by a separate helper, so mentionsWhatsApp can answer without the phone markers.
 */
package fr.dorvoza.app.feature.reboot

/** Routeur de phrases pour le choix du canal d'appel. */
object ChannelIntentRouter {

    // Phrases dites par Allo Papa.
    const val ASK_PHRASE: String =
        "Souhaitez-vous appeler :\npar téléphone\nou\npar WhatsApp ?"

    /**
     * Same question as ASK_PHRASE, prefixed with the contact that was found.
     */
    fun askPhrase(displayName: String): String =
        "J'ai trouvé $displayName.\nSouhaitez-vous appeler :\npar téléphone\nou\npar WhatsApp ?"

    const val RETRY_PHRASE: String =
        "Je n'ai pas compris.\nTéléphone ou WhatsApp ?"

    // Message quand WhatsApp n'est pas disponible.
    const val WHATSAPP_UNAVAILABLE: String =
        "WhatsApp n'est pas disponible sur ce téléphone."

    // Message distinct de WHATSAPP_UNAVAILABLE, pour une indisponibilité passagère.
    const val WHATSAPP_TEMPORARILY_UNAVAILABLE: String =
        "La fonction WhatsApp est momentanément indisponible."

    /**
     * Matched as substrings, so "telephone" alone already covers "par telephone" and "au
     * telephone".
     */
    private val phoneMarkers = listOf(
        "telephone",
        "appel normal",
        "reseau",
        "classique",
        "appel telephonique",
        "par telephone",
        "au telephone",
    )

    private val whatsappMarkers = listOf(
        "whatsapp",
        "whats app",
        "ouatsap",
        "watsap",
        "whatsapp appel",
        "whatsapp audio",
        "appel whatsapp",
        "par whatsapp",
        "via whatsapp",
        "sur whatsapp",
    )

    fun detect(rawTranscript: String): ChannelIntent {
        val normalized = CallRequestIntentRouter.normalize(rawTranscript)
        if (normalized.isBlank()) return ChannelIntent.UNKNOWN
        // WhatsApp reconnu en priorité si les deux sont présents.
        val hasWhatsApp = mentionsWhatsAppNormalized(normalized)
        val hasPhone = phoneMarkers.any { normalized == it || normalized.contains(it) }
        return when {
            // Branch order sets the priority: "appel whatsapp par telephone" sets both flags and
            // yields CHANNEL_WHATSAPP.
            hasWhatsApp -> ChannelIntent.CHANNEL_WHATSAPP
            hasPhone -> ChannelIntent.CHANNEL_PHONE
            else -> ChannelIntent.UNKNOWN
        }
    }

    fun mentionsWhatsApp(rawTranscript: String): Boolean {
        val normalized = CallRequestIntentRouter.normalize(rawTranscript)
        if (normalized.isBlank()) return false
        return mentionsWhatsAppNormalized(normalized)
    }

    /**
     * Expects text that is already normalized; both public entry points normalize and reject blank
     * input first.
     */
    private fun mentionsWhatsAppNormalized(normalized: String): Boolean =
        whatsappMarkers.any { normalized == it || normalized.contains(it) }
}
