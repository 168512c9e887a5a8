package fr.dorvoza.app.core.memory

import kotlinx.coroutines.flow.Flow

/**
 * Mémoire des préférences durables. Aucune méthode synchrone n'existe
 * dans cette interface.
 */
interface PreferenceMemoryRepository {
    /**
     * The Flow gives updates as they happen, while getPreferences returns a single read.
     */
    fun observePreferences(): Flow<List<CompanionPreferenceMemory>>
    suspend fun getPreferences(): List<CompanionPreferenceMemory>
    suspend fun addOrUpdate(preference: CompanionPreferenceMemory)
    suspend fun remove(preferenceId: String)
    suspend fun clearAll()
}
