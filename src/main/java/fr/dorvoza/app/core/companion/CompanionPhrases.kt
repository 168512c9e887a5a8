/*
 * Builds the French sentences the voice assistant speaks, either as constants or as small
 * functions that splice caller-supplied names, channels and labels into fixed templates. Nothing
 * is stored between calls, and each function depends only on its arguments; elapsedLabel is the
 * exception, because it hands its minutes to TemporalContext.formatElapsed. The phrases that
 * depend on the channel branch on CallChannel. The greeting picks one of five templates by testing
 * its flags in a fixed order.
 */
package fr.dorvoza.app.core.companion

import fr.dorvoza.app.core.context.TemporalContext
import fr.dorvoza.app.core.profile.GreetingStyle
import fr.dorvoza.app.domain.model.CallChannel

/**
 * Phrases neutres, calmes et courtes prononcées par l'assistant vocal.
 *
 * Les phrases paramétrées reposent sur des données fournies par l'appelant
 * (prénom, nom du contact, nom du compagnon).
 */
object CompanionPhrases {

    // — Salutation initiale —

    /**
     * Salutation d'accueil. Avec [askMorningQuestion], demande comment la personne
     * va ce matin ; en style complet, invite à toucher une fois l'écran puis à parler.
     */
    fun greeting(
        firstName: String,
        companionName: String,
        style: GreetingStyle,
        greetingWord: String,
        askMorningQuestion: Boolean,
    ): String {
        // A leading space is added only for a non-blank first name, so a name made only of spaces
        // is dropped and the greeting word is never followed by a stray space.
        val name = if (firstName.isNotBlank()) " $firstName" else ""
        // This is non-empty only when askMorningQuestion is true, which is also the only case
        // where the first branch below uses it.
        val question = if (askMorningQuestion) " Comment allez-vous ce matin ?" else ""
        return when {
            // Branches are tested in order, so the morning question wins over the style. With
            // greetingWord "Bonjour", a blank name and askMorningQuestion true, the result is
            // "Bonjour. Comment allez-vous ce matin ?" whatever the style.
            askMorningQuestion ->
                "$greetingWord$name.$question"
            // The complete style adds companionName and the touch instruction; this branch and the
            // next differ only in whether the name follows the greeting word.
            style == GreetingStyle.COMPLETE && firstName.isNotBlank() ->
                "$greetingWord$name. $companionName est prêt. Touchez une fois l'écran et parlez."
            style == GreetingStyle.COMPLETE ->
                "$greetingWord. $companionName est prêt. Touchez une fois l'écran et parlez."
            // Outside the complete style, a name gives a short listening prompt, while the last
            // branch uses fixed text and ignores greetingWord and companionName.
            firstName.isNotBlank() ->
                "$greetingWord$name. Je vous écoute."
            else ->
                "Bonjour. Comment puis-je vous aider ?"
        }
    }

    // — Confirmation avant appel —

    fun calling(who: String, channel: CallChannel): String = when (channel) {
        // There is no else branch, so any new CallChannel value must get its own wording here and
        // in callingWithoutConfirmation before the code compiles.
        CallChannel.PHONE -> "J'appelle $who. Dites oui pour confirmer ou annuler."
        CallChannel.WHATSAPP -> "J'ouvre WhatsApp pour appeler $who. Dites oui pour confirmer ou annuler."
    }

    // — Exécution sans confirmation —

    fun callingWithoutConfirmation(who: String, channel: CallChannel): String = when (channel) {
        // This uses the same channel split as calling, without the request to confirm or cancel;
        // the WhatsApp wording here drops "appeler".
        CallChannel.PHONE -> "J'appelle $who."
        CallChannel.WHATSAPP -> "J'ouvre WhatsApp pour $who."
    }

    fun askChannel(who: String): String =
        "Très bien. J'appelle $who. Téléphone ou WhatsApp ?"

    /** Annonce du rappel de l'appelant le plus récent. */
    fun redialingRecentCaller(who: String): String = "Je rappelle $who."

    // — Désambiguïsation —

    fun clarifyUnknownAlias(alias: String, suggestion: String): String =
        "Je ne sais pas qui vous appelez « $alias ». Voulez-vous dire $suggestion ?"

    /**
     * Names are joined with " ou ", so ["A", "B", "C"] gives "Dites A ou B ou C." and an empty
     * list gives "Dites .".
     */
    fun clarifyAmbiguous(names: List<String>): String =
        "J'ai trouvé plusieurs personnes. Dites ${names.joinToString(" ou ")}."

    // — État —

    fun busyWithActiveCall(activeContactName: String, requestedContactName: String): String =
        "Vous êtes déjà en communication avec $activeContactName. Raccrochez avant d'appeler $requestedContactName."

    /**
     * elapsedLabel is inserted exactly as given, so it must carry its own wording, such as a
     * relative time from elapsedLabel.
     */
    fun lastCallerAnnouncement(name: String, elapsedLabel: String): String =
        "$name vous a appelé $elapsedLabel."

    fun currentContactAnnouncement(name: String): String =
        "Vous parliez de $name."

    /**
     * Any channel other than WHATSAPP is read as the telephone, so, unlike calling, this needs no
     * change if a channel is added.
     */
    fun currentChannelAnnouncement(channel: CallChannel): String =
        "Le dernier canal utilisé est ${if (channel == CallChannel.WHATSAPP) "WhatsApp" else "le téléphone"}."

    // — État nommé des contrôles —

    fun speakerStateAnnouncement(isOn: Boolean): String =
        if (isOn) "Le haut-parleur est activé." else "Le haut-parleur est désactivé."

    fun microphoneStateAnnouncement(isMuted: Boolean): String =
        if (isMuted) "Le microphone est coupé." else "Le microphone est actif."

    fun airplaneModeAnnouncement(isOn: Boolean): String =
        if (isOn) "Le mode avion est activé." else "Le mode avion est désactivé."

    // — WhatsApp —

    fun whatsAppChatOpened(who: String): String =
        "J'ouvre WhatsApp pour $who. Vous pouvez appuyer sur le bouton d'appel affiché par WhatsApp."

    /**
     * This phrase takes no name and ends in a question offering a phone call instead.
     */
    fun whatsAppNotInstalled(): String =
        "WhatsApp n'est pas disponible sur ce téléphone. Voulez-vous appeler par téléphone à la place ?"

    fun whatsAppInvalidNumber(who: String): String =
        "Le numéro WhatsApp de $who n'est pas valide. Un aidant doit le corriger."

    // — Erreurs —

    const val NAME_NOT_FOUND = "Je n'ai pas trouvé ce contact."

    /**
     * This is the same text as the tail of the short greeting with a name.
     */
    const val SPEECH_STOPPED = "Je vous écoute."

    const val NOT_UNDERSTOOD = "Je n'ai pas compris. Pouvez-vous répéter ?"

    // — Confirmation / annulation —

    const val CONFIRM_OR_CANCEL = "Dites oui pour confirmer ou annuler."

    const val CALL_CANCELLED = "Appel annulé."

    const val CALL_ENDED = "L'appel est terminé."

    const val CALL_IN_PROGRESS = "L'appel est en cours."

    const val NO_ACTIVE_CALL = "Il n'y a pas d'appel en cours."

    // — Contrôles locaux de la voix —

    const val SPEECH_SLOWED = "D'accord, je vais parler plus lentement."

    const val SPEECH_SPED_UP = "D'accord, je vais parler plus vite."

    const val VOLUME_INCREASED = "D'accord, je parle plus fort."

    const val VOLUME_DECREASED = "D'accord, je parle moins fort."

    const val NO_RECENT_CALL = "Aucun appel récent n'est disponible."

    const val NO_CURRENT_CONTACT = "Aucun contact n'est en cours de conversation."

    const val NO_NETWORK_FOR_CALL = "Votre téléphone n'a plus de réseau."

    const val NO_SPEECH_ENGINE = "La voix n'est pas disponible. Vous pouvez utiliser les gestes sur l'écran."

    const val UNKNOWN_LAST_CALLER = "Le dernier appel venait d'un numéro inconnu."

    const val NO_HELP_CONTACT = "Aucun contact d'aide n'est configuré. Demandez à votre aidant d'en ajouter un."

    const val NO_REFERENCE_AVAILABLE = "Je ne sais pas de qui vous parlez. Pouvez-vous préciser un prénom ?"

    const val NOTHING_TO_REPEAT = "Il n'y a rien à répéter pour le moment."

    const val NOTHING_TO_CANCEL = "Il n'y a rien à annuler."

    const val WHATSAPP_FAILED = "L'ouverture de WhatsApp a échoué."

    // — Aide quand la phrase n'a pas été comprise —

    const val DEGRADED_FALLBACK_HINT =
        "Je n'ai pas compris cette phrase. Vous pouvez dire : appelle suivi du prénom."

    // — Apprentissage des habitudes —
    const val PROPOSE_PERMANENT_SLOWER_SPEECH =
        "Vous me demandez souvent de parler plus lentement. Voulez-vous que je parle toujours plus lentement ?"

    const val HABIT_ACCEPTED = "C'est noté."
    /**
     * HABIT_DECLINED and HABIT_ALWAYS_ASK differ only in "chaque fois" versus "toujours".
     */
    const val HABIT_DECLINED = "D'accord, je redemanderai chaque fois."
    const val HABIT_ALWAYS_ASK = "D'accord, je redemanderai toujours."

    // Appui long sur le bouton de volume
    const val VOLUME_LONG_PRESS_CONTINUE = "Continuez à maintenir le bouton pour revenir au téléphone classique."
    const val VOLUME_LONG_PRESS_CONFIRMED = "Android classique va s'ouvrir."

    // — Temps écoulé relatif (délégué à TemporalContext) —

    /** Temps écoulé relatif (ex. « il y a 23 minutes »). */
    fun elapsedLabel(minutes: Long): String = TemporalContext.formatElapsed(minutes)
}
