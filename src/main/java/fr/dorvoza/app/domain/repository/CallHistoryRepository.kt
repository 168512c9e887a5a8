/*
 * Contract for call log entries: record a call, read the latest once, or observe it as a flow.
 */
package fr.dorvoza.app.domain.repository

import fr.dorvoza.app.domain.model.CallLogEntry
import kotlinx.coroutines.flow.Flow

/** Historique d'appels. */
interface CallHistoryRepository {
    suspend fun recordCall(entry: CallLogEntry)
    suspend fun getLastCall(): CallLogEntry?
    fun observeLastCall(): Flow<CallLogEntry?>
}
