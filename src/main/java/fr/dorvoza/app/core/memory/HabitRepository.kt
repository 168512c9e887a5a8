/*
 * Declares storage of habit observations, read back per contact, and of channel proposals through
 * suspend calls; only proposals can also be observed as a Flow.
 */
package fr.dorvoza.app.core.memory

import kotlinx.coroutines.flow.Flow

interface HabitRepository {
    suspend fun recordObservation(observation: HabitLearningEngine.Observation)
    suspend fun getRecentObservations(contactId: String, limit: Int): List<HabitLearningEngine.Observation>

    suspend fun saveProposal(proposal: HabitProposal)
    suspend fun getProposals(): List<HabitProposal>
    fun observeProposals(): Flow<List<HabitProposal>>

    suspend fun clearAll()
}
