package fr.dorvoza.app.core.memory

/**
 * Politique de rétention des données, matérialisée en constantes et en
 * deux comportements simples.
 */
object MemoryRetentionPolicy {
    /** Délai d'inactivité après lequel la mémoire conversationnelle s'efface. */
    const val CONVERSATION_MEMORY_VALIDITY_MS: Long = 5 * 60 * 1000L

    /** Nombre maximal d'observations d'habitude conservées par contact. */
    const val MAX_HABIT_OBSERVATIONS_PER_CONTACT: Int = 20

    /** Nombre maximal de préférences enregistrées au total. */
    const val MAX_STORED_PREFERENCES: Int = 100

    /**
     * Au redémarrage du processus, on repart sur une mémoire
     * conversationnelle vide.
     */
    fun onProcessRestart(): ConversationMemory {
        // Nothing is restored from storage on restart, so conversational memory never survives a
        // new process.
        return ConversationMemory.empty()
    }

    /**
     * Après une lecture de stockage corrompue, on repart sur une mémoire
     * conversationnelle vide.
     */
    fun onCorruptedStorageRecovery(): ConversationMemory {
        // Corrupted data is discarded rather than partly recovered, giving the same empty state as
        // a restart.
        return ConversationMemory.empty()
    }
}
