package fr.dorvoza.app.domain.companion

import fr.dorvoza.app.core.companion.CompanionIntent
import fr.dorvoza.app.core.companion.CompanionState
import fr.dorvoza.app.core.language.NaturalLanguageCommandInterpreter

/**
 * Use case "Interpréter une demande" : une réponse attendue (canal, précision d'un
 * prénom) est lue comme telle, toute autre phrase comme une demande nouvelle.
 */
class InterpretUserRequestUseCase(
    private val interpreter: NaturalLanguageCommandInterpreter,
) {
    fun interpret(rawText: String, pendingCompanionState: CompanionState): CompanionIntent =
        when (pendingCompanionState) {
            is CompanionState.AwaitingChannel -> interpreter.interpretChannelReply(rawText)
            is CompanionState.AwaitingClarification -> interpreter.interpretClarificationReply(rawText)
            else -> interpreter.interpret(rawText)
        }
}
