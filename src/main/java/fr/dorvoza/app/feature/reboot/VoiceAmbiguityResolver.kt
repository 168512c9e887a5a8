/*
 * Turns a contact lookup result into the first voice step of an outgoing call, then turns each
 * spoken reply into the next step. startFromLookup or startFromUnique returns one of four
 * outcomes: call now, ask which contact, ask which number, or NoPhone. When it asks, it returns a
 * Session holding the exact list it offered, and the caller passes that Session back to
 * handleReply with each transcript. Replies are matched by SpokenChoiceRouter against the
 * session's list size. A chosen contact comes back as ResolveSelectedContact, without a number
 * yet. The object keeps no state of its own, and a timeout simply maps to Cancelled.
 */
package fr.dorvoza.app.feature.reboot

/**
 * Résout les cas ambigus avant un lancement d’appel vocal.
 *
 * États de désambiguïsation :
 * - AWAITING_CONTACT_CHOICE : plusieurs contacts Android
 * - AWAITING_NUMBER_CHOICE : plusieurs téléphones pour un contact
 * - CANCELLED : conversation abandonnée
 */
object VoiceAmbiguityResolver {

    /**
     * Caps both the contact list and the phone list read aloud, and later entries are dropped.
     * With five matching contacts, only the first three can be chosen.
     */
    const val MAX_CHOICES = 3

    const val CHOICE_REMINDER_DELAY_MS = 8_000L
    const val CHOICE_TIMEOUT_MS = 15_000L

    /**
     * Sessions report AWAITING_CONTACT_CHOICE or AWAITING_NUMBER_CHOICE through machineState.
     */
    enum class DisambiguationState {
        IDLE,
        AWAITING_CONTACT_CHOICE,
        AWAITING_NUMBER_CHOICE,
        READY_TO_CALL,
        CANCELLED,
    }

    sealed class StartAction {
        data class CallNow(
            val contact: AndroidContactLookup.MatchedContact,
            val phone: AndroidContactLookup.PhoneEntry,
            val spoken: String,
        ) : StartAction()

        data class AskContacts(
            val session: Session.ContactChoice,
            val spoken: String,
        ) : StartAction()

        data class AskNumbers(
            val session: Session.NumberChoice,
            val spoken: String,
        ) : StartAction()

        /**
         * Returned when the contact has no phone entries and its primary number is blank.
         */
        data object NoPhone : StartAction()
    }

    /**
     * Each selectedIndex is one-based, matching the position the user spoke.
     */
    sealed class ReplyAction {
        data class CallNow(
            val contact: AndroidContactLookup.MatchedContact,
            val phone: AndroidContactLookup.PhoneEntry,
            val spoken: String,
            val selectedIndex: Int,
        ) : ReplyAction()

        /**
         * A contact has been picked but no number yet, so the caller still has to resolve its
         * phones.
         */
        data class ResolveSelectedContact(
            val contact: AndroidContactLookup.MatchedContact,
            val selectedIndex: Int,
        ) : ReplyAction()

        /**
         * Repeat replays the full list, while Retry only asks again using the number of options.
         */
        data class RepeatPrompt(val spoken: String) : ReplyAction()

        data class Retry(val spoken: String) : ReplyAction()

        data object Cancelled : ReplyAction()

        data object Restarted : ReplyAction()
    }

    /**
     * Each session keeps the truncated list in the order it was spoken, so a spoken index maps
     * straight onto it.
     */
    sealed class Session {
        abstract val machineState: DisambiguationState

        data class ContactChoice(
            val contacts: List<AndroidContactLookup.MatchedContact>,
        ) : Session() {
            override val machineState: DisambiguationState
                get() = DisambiguationState.AWAITING_CONTACT_CHOICE
        }

        data class NumberChoice(
            val contact: AndroidContactLookup.MatchedContact,
            val phones: List<AndroidContactLookup.PhoneEntry>,
        ) : Session() {
            override val machineState: DisambiguationState
                get() = DisambiguationState.AWAITING_NUMBER_CHOICE
        }
    }

    /**
     * Multiple is cut to MAX_CHOICES and gives null if nothing remains. Unique goes through
     * startFromUnique, and any other result kind gives null.
     */
    fun startFromLookup(result: AndroidContactLookup.Result): StartAction? =
        when (result) {
            is AndroidContactLookup.Result.Multiple -> {
                val contacts = result.contacts.take(MAX_CHOICES)
                if (contacts.isEmpty()) null
                else StartAction.AskContacts(
                    session = Session.ContactChoice(contacts),
                    spoken = VoiceAmbiguityPhrases.multipleContacts(contacts.map { it.displayName }),
                )
            }

            is AndroidContactLookup.Result.Unique ->
                startFromUnique(result.contact)

            else -> null
        }

    fun startFromUnique(contact: AndroidContactLookup.MatchedContact): StartAction {
        // With no phone entries, a nonblank primary number becomes a single entry labelled
        // "Portable", so such contacts can still be called directly.
        val phones = contact.phones.ifEmpty {
            if (contact.primaryPhoneNumber.isNotBlank()) {
                listOf(
                    AndroidContactLookup.PhoneEntry(
                        number = contact.primaryPhoneNumber,
                        label = "Portable",
                    ),
                )
            } else {
                emptyList()
            }
        }
        if (phones.isEmpty()) return StartAction.NoPhone

        // One phone is called at once. With two or more, the first MAX_CHOICES labels are offered;
        // four phones means three labels are spoken and the fourth cannot be chosen.
        return when (phones.size) {
            1 -> {
                val only = phones.first()
                // The returned contact is a copy whose primary number is set to the phone about to
                // be dialled.
                StartAction.CallNow(
                    contact = contact.withSelectedPhone(only),
                    phone = only,
                    spoken = VoiceAmbiguityPhrases.calling(contact.displayName),
                )
            }

            else -> {
                val shown = phones.take(MAX_CHOICES)
                StartAction.AskNumbers(
                    session = Session.NumberChoice(
                        contact = contact,
                        phones = shown,
                    ),
                    spoken = VoiceAmbiguityPhrases.multipleNumbers(
                        contactDisplayName = contact.displayName,
                        labels = shown.map { it.label },
                    ),
                )
            }
        }
    }

    /**
     * The branch is chosen by session type alone, so the same transcript means different things in
     * each state.
     */
    fun handleReply(session: Session, rawTranscript: String): ReplyAction =
        when (session) {
            is Session.ContactChoice -> handleContactChoice(session, rawTranscript)
            is Session.NumberChoice -> handleNumberChoice(session, rawTranscript)
        }

    fun onChoiceTimeout(): ReplyAction = ReplyAction.Cancelled

    private fun handleContactChoice(
        session: Session.ContactChoice,
        raw: String,
    ): ReplyAction =
        when (val choice = SpokenChoiceRouter.detect(raw, session.contacts.size)) {
            is SpokenChoiceResult.Selected -> {
                // Converts the one-based spoken choice to a list index. This relies on
                // SpokenChoiceRouter returning a value within 1 to the size passed to it.
                val contact = session.contacts[choice.oneBasedIndex - 1]
                ReplyAction.ResolveSelectedContact(
                    contact = contact,
                    selectedIndex = choice.oneBasedIndex,
                )
            }
            SpokenChoiceResult.Cancel -> ReplyAction.Cancelled
            SpokenChoiceResult.Restart -> ReplyAction.Restarted
            SpokenChoiceResult.Repeat ->
                ReplyAction.RepeatPrompt(
                    VoiceAmbiguityPhrases.multipleContacts(session.contacts.map { it.displayName }),
                )
            SpokenChoiceResult.Unknown ->
                ReplyAction.Retry(VoiceAmbiguityPhrases.retryChoice(session.contacts.size))
        }

    private fun handleNumberChoice(
        session: Session.NumberChoice,
        raw: String,
    ): ReplyAction =
        when (val choice = SpokenChoiceRouter.detect(raw, session.phones.size)) {
            is SpokenChoiceResult.Selected -> {
                // Same one-based conversion, applied to the phone list shown for this contact.
                val phone = session.phones[choice.oneBasedIndex - 1]
                ReplyAction.CallNow(
                    contact = session.contact.withSelectedPhone(phone),
                    phone = phone,
                    spoken = VoiceAmbiguityPhrases.callingOnLabel(
                        displayName = session.contact.displayName,
                        label = phone.label,
                    ),
                    selectedIndex = choice.oneBasedIndex,
                )
            }
            SpokenChoiceResult.Cancel -> ReplyAction.Cancelled
            SpokenChoiceResult.Restart -> ReplyAction.Restarted
            SpokenChoiceResult.Repeat ->
                ReplyAction.RepeatPrompt(
                    VoiceAmbiguityPhrases.multipleNumbers(
                        contactDisplayName = session.contact.displayName,
                        labels = session.phones.map { it.label },
                    ),
                )
            SpokenChoiceResult.Unknown ->
                ReplyAction.Retry(VoiceAmbiguityPhrases.retryChoice(session.phones.size))
        }

    /**
     * Only primaryPhoneNumber changes in the copy, and the phones list keeps every entry.
     */
    private fun AndroidContactLookup.MatchedContact.withSelectedPhone(
        phone: AndroidContactLookup.PhoneEntry,
    ): AndroidContactLookup.MatchedContact =
        copy(primaryPhoneNumber = phone.number)
}
