/*
 * Stores habit proposals and call observations as two JSON array strings in the app's Preferences
 * DataStore, behind the HabitRepository interface. Each write runs inside edit: it decodes the
 * current string into a list, changes the list, re-encodes it and stores the whole array again.
 * Reads decode on demand, and observeProposals decodes again on every DataStore emission. A
 * missing, blank or unparseable value decodes to an empty list.
 */
package fr.dorvoza.app.data.companion

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import fr.dorvoza.app.core.memory.HabitLearningEngine.Observation
import fr.dorvoza.app.core.memory.HabitProposal
import fr.dorvoza.app.core.memory.HabitProposalStatus
import fr.dorvoza.app.core.memory.HabitRepository
import fr.dorvoza.app.core.memory.MemoryRetentionPolicy
import fr.dorvoza.app.data.datastore.appDataStore
import fr.dorvoza.app.domain.model.CallChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class HabitDataStore(
    private val appContext: Context,
) : HabitRepository {

    /**
     * Each key holds a whole JSON array as one string, in the format that the encode and decode
     * pairs below define.
     */
    private val proposalsKey = stringPreferencesKey("habit_proposals_json")
    private val observationsKey = stringPreferencesKey("habit_observations_json")

    override fun observeProposals(): Flow<List<HabitProposal>> {
        // DataStore emits the whole preferences snapshot, so writes to the observations key also
        // cause a fresh, equal proposal list to be emitted.
        return appContext.appDataStore.data.map { preferences ->
            decodeProposals(preferences[proposalsKey])
        }
    }

    override suspend fun getProposals(): List<HabitProposal> {
        // first() reads one snapshot instead of subscribing to changes.
        val preferences = appContext.appDataStore.data.first()
        return decodeProposals(preferences[proposalsKey])
    }

    override suspend fun saveProposal(proposal: HabitProposal) {
        // edit serialises this read-modify-write with other edits, so two saves running at once
        // cannot overwrite each other's entries.
        appContext.appDataStore.edit { preferences ->
            val current = decodeProposals(preferences[proposalsKey]).toMutableList()
            // This is an upsert by id. A matching proposal is replaced in its current position;
            // otherwise the new one is appended. If ids repeat, only the first match is replaced.
            val index = current.indexOfFirst { it.id == proposal.id }
            if (index >= 0) {
                current[index] = proposal
            } else {
                current.add(proposal)
            }
            preferences[proposalsKey] = encodeProposals(current)
        }
    }

    override suspend fun recordObservation(observation: Observation) {
        appContext.appDataStore.edit { preferences ->
            val current = decodeObservations(preferences[observationsKey]).toMutableList()
            current.add(observation)
            // Keep only the 20 most recent observations per contact.
            val trimmed = current
                .groupBy { it.contactId }
                .flatMap { entry -> entry.value.sortedByDescending { it.timestampEpochMillis }.take(MemoryRetentionPolicy.MAX_HABIT_OBSERVATIONS_PER_CONTACT) }
            // The trimmed output lists contacts in order of first appearance, each contact's
            // entries newest first. sortedByDescending is stable, so entries with equal timestamps
            // keep their stored order.
            preferences[observationsKey] = encodeObservations(trimmed)
        }
    }

    override suspend fun getRecentObservations(contactId: String, limit: Int): List<Observation> {
        val preferences = appContext.appDataStore.data.first()
        // Filtering, sorting and then taking means limit 0 returns an empty list, and take throws
        // IllegalArgumentException for a negative limit.
        return decodeObservations(preferences[observationsKey])
            .filter { it.contactId == contactId }
            .sortedByDescending { it.timestampEpochMillis }
            .take(limit)
    }

    override suspend fun clearAll() {
        appContext.appDataStore.edit { preferences ->
            preferences[proposalsKey] = encodeProposals(emptyList())
            preferences[observationsKey] = encodeObservations(emptyList())
        }
    }

    private fun encodeProposals(proposals: List<HabitProposal>): String {
        val array = JSONArray()
        proposals.forEach { proposal ->
            array.put(
                JSONObject().apply {
                    put("id", proposal.id)
                    put("contactId", proposal.contactId)
                    put("contactName", proposal.contactName)
                    // Enums are stored by constant name, so renaming a CallChannel or
                    // HabitProposalStatus constant changes how existing stored entries decode.
                    put("channel", proposal.channel.name)
                    put("observationCount", proposal.observationCount)
                    put("totalRecentCalls", proposal.totalRecentCalls)
                    put("status", proposal.status.name)
                    put("createdAtEpochMillis", proposal.createdAtEpochMillis)
                },
            )
        }
        return array.toString()
    }

    private fun decodeProposals(json: String?): List<HabitProposal> {
        // A null value means the key has never been written.
        if (json.isNullOrBlank()) return emptyList()
        // Any failure discards the whole list, not just the bad entry. This includes malformed
        // JSON, a missing required string field and an unknown channel name.
        return runCatching {
            val array = JSONArray(json)
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // The counts default to 0 and the timestamp to 0L when absent. An unknown
                    // status falls back to PENDING for that entry alone, unlike channel, where an
                    // unknown name fails the whole decode.
                    add(
                        HabitProposal(
                            id = item.getString("id"),
                            contactId = item.getString("contactId"),
                            contactName = item.getString("contactName"),
                            channel = CallChannel.valueOf(item.getString("channel")),
                            observationCount = item.optInt("observationCount", 0),
                            totalRecentCalls = item.optInt("totalRecentCalls", 0),
                            status = runCatching { HabitProposalStatus.valueOf(item.getString("status")) }.getOrDefault(HabitProposalStatus.PENDING),
                            createdAtEpochMillis = item.optLong("createdAtEpochMillis", 0L),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun encodeObservations(observations: List<Observation>): String {
        val array = JSONArray()
        observations.forEach { observation ->
            array.put(
                JSONObject().apply {
                    put("contactId", observation.contactId)
                    put("contactName", observation.contactName)
                    put("channel", observation.channel.name)
                    put("timestampEpochMillis", observation.timestampEpochMillis)
                },
            )
        }
        return array.toString()
    }

    private fun decodeObservations(json: String?): List<Observation> {
        if (json.isNullOrBlank()) return emptyList()
        // The same all-or-nothing rule as for proposals applies here. A missing timestamp becomes
        // 0L, so that observation sorts as the oldest and is trimmed first.
        return runCatching {
            val array = JSONArray(json)
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        Observation(
                            contactId = item.getString("contactId"),
                            contactName = item.getString("contactName"),
                            channel = CallChannel.valueOf(item.getString("channel")),
                            timestampEpochMillis = item.optLong("timestampEpochMillis", 0L),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }
}
