package fr.dorvoza.app.core.ai

/**
 * Essaie le cloud, puis le local si le cloud n'est pas configuré ou n'a rien compris.
 * Ne boucle jamais.
 */
class FallbackConversationalProvider(
    private val cloud: CloudConversationalProvider = CloudConversationalProvider(),
    private val local: LocalDeterministicProvider = LocalDeterministicProvider(),
) : ConversationalAiProvider {

    override val id = "fallback"
    override val isConfigured = true

    override suspend fun interpret(userText: String, context: ConversationalContext): ConversationalResult {
        // Cloud si configuré
        if (cloud.isConfigured) {
            val fromCloud = cloud.interpret(userText, context)
            // A cloud result is kept unless it is UNKNOWN with confidence below 0.5; an UNKNOWN at
            // 0.5 or above still wins over the local provider.
            if (fromCloud.intent != ConversationalIntentKind.UNKNOWN || fromCloud.confidence >= 0.5f) {
                return fromCloud
            }
        }
        // Reached when the cloud is not configured or gave a low-confidence UNKNOWN; the local
        // result is returned as is, so there is no further retry.
        return local.interpret(userText, context)
    }
}
