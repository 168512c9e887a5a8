package fr.dorvoza.app.domain.voicecommands

import fr.dorvoza.app.domain.model.CallChannel

/** Commande reconnue par [VoiceCommandParser]. */
sealed class VoiceCommand {
    /** [channel] est null quand aucun canal n'est prononcé. */
    data class CallContact(val spokenName: String, val channel: CallChannel? = null) : VoiceCommand()
    data class SearchContact(val query: String) : VoiceCommand()
    data object Redial : VoiceCommand()
    data object HelpMe : VoiceCommand()
    data object WhoCalled : VoiceCommand()
    data object WhatTime : VoiceCommand()
    data object WhatDay : VoiceCommand()
    data object Repeat : VoiceCommand()
    data object SpeakerOn : VoiceCommand()
    data object SpeakerOff : VoiceCommand()
    data object MuteMicrophone : VoiceCommand()
    data object Answer : VoiceCommand()
    data object Reject : VoiceCommand()
    data object HangUp : VoiceCommand()
    data object Cancel : VoiceCommand()
    data object Confirm : VoiceCommand()
    data object OpenContacts : VoiceCommand()
    data object MyFavorites : VoiceCommand()
    data object NextContact : VoiceCommand()
    data object PreviousContact : VoiceCommand()
    data object RepeatContact : VoiceCommand()
    data object QuitContacts : VoiceCommand()
    data object GoBack : VoiceCommand()
    data object GoHome : VoiceCommand()
    data object WhatCanISay : VoiceCommand()
    data object LearnToUse : VoiceCommand()
    data object BatteryLevel : VoiceCommand()
    data object NetworkStatus : VoiceCommand()
    data object ChannelPhone : VoiceCommand()
    data object ChannelWhatsApp : VoiceCommand()

    /** Rien de reconnu ; [rawText] est la phrase entendue, non normalisée. */
    data class Unknown(val rawText: String) : VoiceCommand()
}
