package fr.dorvoza.app.domain.companion

import fr.dorvoza.app.core.companion.CompanionPhrases
import fr.dorvoza.app.core.context.CompanionContextManager
import fr.dorvoza.app.core.profile.UserCompanionProfile

/** Use case "Construire la réponse du compagnon" : salutation selon le profil et l'heure. */
class BuildCompanionResponseUseCase {

    private val contextManager = CompanionContextManager()

    fun buildGreeting(profile: UserCompanionProfile, hourOfDay: Int, isFirstOfSession: Boolean): String =
        CompanionPhrases.greeting(
            firstName = profile.firstName,
            companionName = profile.companionName,
            style = profile.greetingStyle,
            greetingWord = contextManager.greetingWord(hourOfDay),
            askMorningQuestion = contextManager.shouldAskMorningQuestion(hourOfDay, isFirstOfSession),
        )
}
