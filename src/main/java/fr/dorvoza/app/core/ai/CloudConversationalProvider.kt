package fr.dorvoza.app.core.ai

/**
 * Fournisseur cloud. L'IA cloud reste désactivée tant qu'aucun proxy sécurisé n'est
 * configuré : aucun réglage ne porte de point d'accès, il se déclare donc non configuré
 * et la cascade répond avec les règles locales.
 */
class CloudConversationalProvider : ConversationalAiProvider {

    override val id = "cloud"
    override val isConfigured = false

    override suspend fun interpret(userText: String, context: ConversationalContext): ConversationalResult =
        ConversationalResult.unknown(userText)
}
