package fr.dorvoza.app.core.companion

import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.voicecommands.VoiceCommand

/**
 * Intent conversationnel produit par le **Companion Core** à partir d'une
 * phrase courante de conversation. Notion *distincte* des [VoiceCommand]
 * existantes.
 *
 * [Legacy] transporte une [VoiceCommand] existante.
 */
sealed class CompanionIntentType {

    /** Réponse à une proposition d'habitude : toujours demander. */
    data object AlwaysAskHabitProposal : CompanionIntentType()

    /** Refus d'une proposition d'habitude. */
    data object DeclineHabitProposal : CompanionIntentType()

    /** Annonce le dernier appelant après un délai. */
    data object AnnounceLastCallerWithDelay : CompanionIntentType()

    /** « ralentis la parole ». */
    data object SlowerSpeech : CompanionIntentType()
    /** « accélère la parole ». */
    data object FasterSpeech : CompanionIntentType()
    /** « parle plus fort ». */
    data object LouderSpeech : CompanionIntentType()
    /** « parle moins fort ». */
    data object QuieterSpeech : CompanionIntentType()
    /** Demande d'annoncer l'état du mode avion. */
    data object AnnounceAirplaneMode : CompanionIntentType()
    /** Demande d'annoncer le canal d'appel actuel sans le modifier. */
    data object AnnounceCurrentChannel : CompanionIntentType()
    /** Demande d'annoncer le contact courant. */
    data object AnnounceCurrentContact : CompanionIntentType()
    /** Demande d'annoncer l'état du micro. */
    data object AnnounceMicrophoneState : CompanionIntentType()
    /** Demande d'annoncer l'état du haut-parleur. */
    data object AnnounceSpeakerState : CompanionIntentType()
    /** « arrête » / « stop » : coupe la synthèse vocale en cours. */
    data object StopSpeaking : CompanionIntentType()
    /**
     * Demande libre d'appel avec un canal explicite (WhatsApp, SMS...) ou implicite (simple « appelle »).
     * [channel] est null quand aucun canal n'est précisé.
     */
    data class CallByReference(val reference: String, val channel: CallChannel? = null) : CompanionIntentType()

    /** Demande d'appel via un pronom (ex: « appelle-le », « rappelle-la ») nécessitant le contexte conversationnel. */
    data class CallByPronoun(val reference: String, val channel: CallChannel? = null) : CompanionIntentType()

    /** Commande vocale historique ([VoiceCommand]). */
    data class Legacy(val command: VoiceCommand) : CompanionIntentType()

    /** Rien de reconnu ; [rawText] est la phrase brute. */
    data class Unrecognized(val rawText: String) : CompanionIntentType()

    /** Appeler par le canal habituel. */
    data object CallUsualWay : CompanionIntentType()
}
