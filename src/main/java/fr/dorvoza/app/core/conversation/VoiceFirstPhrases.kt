/*
 * Holds the fixed French sentences and the small templates that build the text read aloud for
 * voice and call feedback. Constants are compile-time strings, and each function only inserts its
 * arguments verbatim into a sentence, with no state shared between calls. Callers must supply
 * already-formatted values, such as a spoken form of a number's last four digits. The incomingCall
 * and incomingUnknown templates reuse the caller-announcement functions and then add the same
 * gesture instructions that INCOMING_GESTURE_INSTRUCTIONS holds.
 */
package fr.dorvoza.app.core.conversation

/**
 * Voice-first TTS copy for voice action feedback.
 * Short, calm, one action per message.
 */
object VoiceFirstPhrases {
    const val LISTENING = "Je vous écoute."
    const val HOLD_TO_TALK_HINT =
        "Maintenez votre doigt sur l'écran. Après la vibration, parlez. Relâchez lorsque vous avez terminé."
    /**
     * Alias of HOLD_TO_TALK_HINT, so editing that hint changes both constants.
     */
    const val HOLD_INSTRUCTION = HOLD_TO_TALK_HINT
    const val TAKE_YOUR_TIME =
        "Prenez votre temps. Relâchez votre doigt lorsque vous avez terminé."
    const val STILL_LISTENING = "Continuez, je vous écoute."
    const val STILL_LISTENING_GENTLE = "Je vous écoute toujours."
    const val PROMPT_SPEAK =
        "Vous pouvez parler. Je vous écoute toujours."
    const val SPEAKER_ON = "Haut-parleur activé."
    const val SPEAKER_OFF = "Haut-parleur désactivé."
    const val MIC_MUTED = "Micro coupé."
    const val MIC_UNMUTED = "Micro activé."
    const val RETURN_TO_HOME = "Retour à l'accueil."
    /**
     * Joining two literals with + is still a constant expression, which is why this can stay
     * const; the space before the closing quote of the first part keeps the two sentences apart.
     */
    const val ACTIVE_GESTURE_INSTRUCTIONS =
        "Un toucher active ou coupe le haut-parleur. Deux touchers raccrochent. " +
            "Trois touchers coupent ou réactivent le micro."
    const val CALL_ANSWERED = "Appel accepté."
    const val CALL_REJECTED = "Appel refusé."
    const val CALL_ENDED = "Appel terminé."
    const val CALL_IN_PROGRESS = "L'appel est en cours."
    /**
     * This and the next few short strings have no closing period, unlike the spoken sentences
     * around them.
     */
    const val MIC_READY_LABEL = "Vous pouvez parler"
    const val THINKING = "J'analyse."
    const val READY = "Prêt"
    const val WAITING_VIBRATION = "Attendez la vibration"
    const val ANALYZING_SHORT = "J'analyse"
    const val HEARD_REQUEST = "J'ai entendu votre demande."
    const val SEARCHING_CONTACT = "Je cherche le contact."
    const val CALLING_NOW = "J'appelle maintenant."
    const val ACTION_CANCELLED = "Action annulée."
    const val INCOMING_CALL_REMINDER_UNKNOWN = "Un appel entrant continue."
    const val RINGER_SILENCED = "Sonnerie coupée. L'appel continue."
    const val MIC_UNAVAILABLE = "Le microphone n'est pas disponible."
    const val NO_NETWORK = "Le téléphone n'a pas de réseau."
    const val NOT_UNDERSTOOD = "Je n'ai pas compris. Recommencez après la vibration."
    const val NOT_UNDERSTOOD_CALL_HINT =
        "Je n'ai pas compris. Vous pouvez dire : appelle suivi d'un nom ou d'un numéro."
    const val NOT_READY_YET =
        "Le service vocal n'était pas encore prêt. Recommencez et attendez la vibration."
    const val LISTENING_INTERRUPTED =
        "L'écoute a été interrompue. Reposez votre doigt pour recommencer."
    const val NOTHING_HEARD =
        "Je n'ai rien entendu. Recommencez après la vibration."
    const val INCOMPLETE_PHONE_NUMBER =
        "Je n'ai pas compris tout le numéro. Pouvez-vous le répéter ?"
    const val CALLING_CAREGIVER = "J'appelle votre aidant."
    const val RETRY = "À réessayer"
    const val WHATSAPP_OPENED_MANUAL =
        "WhatsApp est ouvert. Le bouton d'appel doit maintenant être activé."

    /**
     * The name is inserted exactly as passed, and the sentence always ends with the feminine form
     * "aidante".
     */
    fun callingCaregiverNamed(name: String) = "J'appelle $name, votre aidante."

    fun foundContact(name: String) = "J'ai trouvé $name."

    /**
     * The relation follows "votre" verbatim: a relation of "fille" gives "J'ai trouvé <name>,
     * votre fille."
     */
    fun foundContactWithRelation(name: String, relation: String) =
        "J'ai trouvé $name, votre $relation."

    fun askChannel(name: String) =
        "Téléphone ou WhatsApp ?"

    fun askChannelNamed(name: String) =
        "J'ai trouvé $name. Téléphone ou WhatsApp ?"

    /**
     * The four-digit ending is not extracted here; the caller passes the text to be spoken, and it
     * is inserted unchanged.
     */
    fun askChannelForNumberEnding(lastFourSpoken: String) =
        "Voulez-vous appeler le numéro se terminant par $lastFourSpoken par téléphone ou par WhatsApp ?"

    fun confirmCallNumberEnding(lastFourSpoken: String, channelLabel: String) =
        "Confirmez pour appeler le numéro se terminant par $lastFourSpoken par $channelLabel."

    /**
     * Unlike confirmCallNumberEnding, the channel is fixed to téléphone here and there is no
     * channel label parameter.
     */
    fun confirmCallNumberEndingWords(lastFourWords: String) =
        "Vous souhaitez appeler le numéro se terminant par $lastFourWords par téléphone. " +
            "Maintenez votre doigt et dites oui pour confirmer, ou annulez."

    fun releaseToCallPhone(name: String) =
        "Relâchez votre doigt pour appeler $name par téléphone."

    fun releaseToOpenWhatsApp(name: String) =
        "Relâchez votre doigt pour ouvrir WhatsApp sur $name."

    /**
     * Takes no argument and returns the same sentence on every call.
     */
    fun releaseToConfirm() =
        "Relâchez votre doigt pour confirmer. Dites annulez avant de relâcher pour annuler."

    fun calling(name: String) = "J'appelle $name."

    fun openingWhatsApp(name: String) = "J'ouvre WhatsApp pour $name."

    fun callingNumberEnding(lastFourSpoken: String) =
        "J'appelle le numéro se terminant par $lastFourSpoken."

    fun contactNotFound(name: String) = "Je n'ai trouvé aucun contact appelé $name."

    /**
     * Every name is joined with " et ", so three names give "A et B et C"; an empty list leaves
     * nothing between "trouvé" and the period.
     */
    fun ambiguousContacts(names: List<String>) =
        "J'ai trouvé ${names.joinToString(" et ")}. Laquelle souhaitez-vous appeler ?"

    fun noRelationConfigured(relation: String) =
        "Aucun contact n'est configuré comme votre $relation. Un aidant peut l'ajouter."

    fun incomingCallerAnnouncement(name: String) = "Appel entrant de $name."

    fun incomingCallerUnknownAnnouncement() = "Appel entrant d'un numéro inconnu."

    fun incomingCallerUnregisteredAnnouncement() = "Appel entrant d'un numéro non enregistré."

    fun incomingCallerReminder(name: String) = "$name vous appelle."

    fun activeCallAnnouncement(name: String) = "Vous êtes en communication avec $name."

    fun activeCallUnknownAnnouncement() = "Vous êtes en communication avec un numéro inconnu."

    /**
     * The instruction suffix is a separate copy of the INCOMING_GESTURE_INSTRUCTIONS text, not a
     * reference to it, so a wording change must be made in all three places.
     */
    fun incomingCall(name: String) =
        "${incomingCallerAnnouncement(name)} Un toucher pour décrocher. Deux touchers pour refuser. Trois touchers pour couper la sonnerie."

    fun incomingUnknown() =
        "${incomingCallerUnknownAnnouncement()} Un toucher pour décrocher. Deux touchers pour refuser. Trois touchers pour couper la sonnerie."

    /**
     * Its text matches the suffix of incomingCall and incomingUnknown, so it lets the gestures be
     * spoken without the caller announcement.
     */
    const val INCOMING_GESTURE_INSTRUCTIONS =
        "Un toucher pour décrocher. Deux touchers pour refuser. Trois touchers pour couper la sonnerie."
}
