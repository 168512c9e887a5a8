package fr.dorvoza.app.domain.usecase

import fr.dorvoza.app.domain.voicecommands.VoiceCommand

/** Interprete une commande vocale dans le contexte d'un appel entrant. */
object IncomingCallCommandInterpreter {
    /**
     * Any command other than Answer or Reject gives NONE, so other phrases never act on the
     * ringing call.
     */
    fun interpret(command: VoiceCommand): IncomingCallAction = when (command) {
        VoiceCommand.Answer -> IncomingCallAction.ANSWER
        VoiceCommand.Reject -> IncomingCallAction.REJECT
        else -> IncomingCallAction.NONE
    }
}
