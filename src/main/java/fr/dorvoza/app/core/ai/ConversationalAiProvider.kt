package fr.dorvoza.app.core.ai

/** Fournisseur qui interprète une phrase de l'usager dans son contexte de conversation. */
interface ConversationalAiProvider {
    val id: String
    val isConfigured: Boolean

    suspend fun interpret(userText: String, context: ConversationalContext): ConversationalResult
}
