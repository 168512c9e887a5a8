package fr.dorvoza.app.data.companion

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import fr.dorvoza.app.core.memory.CompanionPreferenceMemory
import fr.dorvoza.app.core.memory.MemoryRetentionPolicy
import fr.dorvoza.app.core.memory.PreferenceMemoryRepository
import fr.dorvoza.app.core.memory.PreferenceType
import fr.dorvoza.app.data.datastore.appDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * DataStore-backed implementation of [PreferenceMemoryRepository].
 *
 * - **Local only** — all data lives inside the app's private DataStore.
 * - **Simple persistence** — this store only persists entries passed to it.
 * - **Deletable and modifiable** — entries are addressed by ID so they can be
 *   overwritten or deleted individually.
 * - [clearAll] replaces the stored entries with an empty list.
 *
 * Storage format: a single JSON array string stored under [key].
 */
class CompanionMemoryDataStore(
    private val appContext: Context,
) : PreferenceMemoryRepository {

    // DataStore key — stores the serialised JSON array of preferences.
    private val key = stringPreferencesKey("companion_preferences_json")

    // -------------------------------------------------------------------------
    // PreferenceMemoryRepository implementation
    // -------------------------------------------------------------------------

    override fun observePreferences(): Flow<List<CompanionPreferenceMemory>> =
        appContext.appDataStore.data.map { prefs ->
            decode(prefs[key])
        }

    override suspend fun getPreferences(): List<CompanionPreferenceMemory> {
        val prefs = appContext.appDataStore.data.first()
        return decode(prefs[key])
    }

    override suspend fun addOrUpdate(preference: CompanionPreferenceMemory) {
        // The read, change and write happen inside one edit transaction, so concurrent calls are
        // applied one after another rather than overwriting each other.
        appContext.appDataStore.edit { prefs ->
            val current = decode(prefs[key]).toMutableList()
            // Matching by id makes this an upsert: an existing entry keeps its list position,
            // while a new one is appended before trimming.
            val idx = current.indexOfFirst { it.id == preference.id }
            if (idx >= 0) {
                current[idx] = preference
            } else {
                current.add(preference)
            }
            prefs[key] = encode(trimToRetentionLimit(current))
        }
    }

    override suspend fun remove(preferenceId: String) {
        appContext.appDataStore.edit { prefs ->
            val current = decode(prefs[key])
            // An unknown id leaves the list unchanged but still rewrites it.
            prefs[key] = encode(current.filter { it.id != preferenceId })
        }
    }

    override suspend fun clearAll() {
        appContext.appDataStore.edit { prefs ->
            prefs[key] = encode(emptyList())
        }
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    /**
     * Trims the list to 100 entries, removing the oldest unvalidated entries
     * first.  Validated entries are kept in preference to unvalidated ones.
     */
    private fun trimToRetentionLimit(
        preferences: List<CompanionPreferenceMemory>,
    ): List<CompanionPreferenceMemory> {
        // A list of 100 or fewer is returned unchanged and in its original order; only oversized
        // lists are re-sorted by creation time.
        if (preferences.size <= MemoryRetentionPolicy.MAX_STORED_PREFERENCES) return preferences
        // Sort oldest first, then split so only the oldest unvalidated entries are dropped.
        val (validated, unvalidated) = preferences
            .sortedBy { it.createdAtEpochMillis }
            .partition { it.validatedByCaregiver }
        val overflow = preferences.size - MemoryRetentionPolicy.MAX_STORED_PREFERENCES
        // At most all unvalidated entries are dropped; with 120 entries of which 110 are
        // validated, overflow is 20 but only 10 go, leaving 110 before the final cap.
        val trimmedUnvalidated = unvalidated.drop(overflow.coerceAtMost(unvalidated.size))
        // takeLast(100) then drops the oldest entries regardless of validation, so validated
        // entries can still be lost when more than 100 of them exist.
        return (validated + trimmedUnvalidated).sortedBy { it.createdAtEpochMillis }.takeLast(
            MemoryRetentionPolicy.MAX_STORED_PREFERENCES
        )
    }

    // -------------------------------------------------------------------------
    // JSON serialisation
    // -------------------------------------------------------------------------

    private fun encode(preferences: List<CompanionPreferenceMemory>): String {
        val array = JSONArray()
        for (p in preferences) {
            array.put(JSONObject().apply {
                put("id", p.id)
                put("type", p.type.name)
                // JSONObject.put drops the key when the value is null, so a null subjectContactId
                // is stored as an absent field and decoded back to null.
                put("subjectContactId", p.subjectContactId)
                put("value", p.value)
                put("source", p.source)
                put("createdAtEpochMillis", p.createdAtEpochMillis)
                put("observationCount", p.observationCount)
                put("confidence", p.confidence)
                put("validatedByCaregiver", p.validatedByCaregiver)
                put("modifiable", p.modifiable)
                put("deletable", p.deletable)
            })
        }
        return array.toString()
    }

    private fun decode(json: String?): List<CompanionPreferenceMemory> {
        // A missing or blank value is treated as an empty store, not as an error.
        if (json.isNullOrBlank()) return emptyList()
        // Any parse failure in the stored array, such as a non-object element or a missing "id",
        // yields an empty list for the whole store, so the next write replaces all stored entries.
        return runCatching {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                // Every field except id and type falls back to a default when absent;
                // observationCount defaults to 1 and both modifiable and deletable to true.
                CompanionPreferenceMemory(
                    id = obj.getString("id"),
                    // Use getOrDefault so that an unrecognised enum name still
                    // returns PreferenceType.OTHER instead of throwing
                    // IllegalArgumentException out of runCatching.
                    type = runCatching {
                        // An unknown or renamed type name is read back as OTHER, so the original
                        // name is lost on the next encode.
                        PreferenceType.valueOf(obj.getString("type"))
                    }.getOrDefault(PreferenceType.OTHER),
                    subjectContactId = if (obj.isNull("subjectContactId")) null
                                       else obj.optString("subjectContactId"),
                    value = obj.optString("value", ""),
                    source = obj.optString("source", ""),
                    createdAtEpochMillis = obj.optLong("createdAtEpochMillis", 0L),
                    // Use opt* with defaults so that missing fields do not throw
                    // JSONException.
                    observationCount = obj.optInt("observationCount", 1),
                    confidence = obj.optDouble("confidence", 0.0),
                    validatedByCaregiver = obj.optBoolean("validatedByCaregiver", false),
                    modifiable = obj.optBoolean("modifiable", true),
                    deletable = obj.optBoolean("deletable", true),
                )
            }
        }.getOrDefault(emptyList())
    }
}
