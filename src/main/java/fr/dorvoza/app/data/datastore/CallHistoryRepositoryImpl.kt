/*
 * Persists only the most recent call as one JSON string under a single preferences key, and reads
 * it back as a CallLogEntry. recordCall serializes and overwrites that entry; observeLastCall and
 * getLastCall share decode, so corrupt data comes back as null rather than an error.
 */
package fr.dorvoza.app.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import fr.dorvoza.app.domain.model.CallDirection
import fr.dorvoza.app.domain.model.CallLogEntry
import fr.dorvoza.app.domain.repository.CallHistoryRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * Journal « dernier appel » : accès via coroutines / Flow uniquement.
 */
class CallHistoryRepositoryImpl(
    private val appContext: Context,
) : CallHistoryRepository {

    private val key = stringPreferencesKey("last_call_json")

    /**
     * Re-emits on every change to the preferences store, not only when this key changes.
     */
    override fun observeLastCall(): Flow<CallLogEntry?> =
        appContext.appDataStore.data.map { prefs -> decode(prefs[key]) }

    override suspend fun getLastCall(): CallLogEntry? {
        val prefs = appContext.appDataStore.data.first()
        return decode(prefs[key])
    }

    override suspend fun recordCall(entry: CallLogEntry) {
        appContext.appDataStore.edit { prefs ->
            prefs[key] = JSONObject().apply {
                put("phoneNumber", entry.phoneNumber)
                put("displayName", entry.displayName)
                // Stored by enum name; renaming a constant makes older entries decode to null.
                put("direction", entry.direction.name)
                put("timestampEpochMillis", entry.timestampEpochMillis)
            }.toString()
        }
    }

    /** Retourne null si le JSON est absent, vide ou illisible. */
    private fun decode(json: String?): CallLogEntry? {
        if (json.isNullOrBlank()) return null
        return runCatching {
            val lastCall = JSONObject(json)
            // isNull covers both an absent field and JSON null; optString alone would yield an
            // empty string.
            val phone = if (lastCall.isNull("phoneNumber")) null else lastCall.optString("phoneNumber")
            val name = if (lastCall.isNull("displayName")) null else lastCall.optString("displayName")
            CallLogEntry(
                phoneNumber = phone,
                displayName = name,
                direction = CallDirection.valueOf(lastCall.getString("direction")),
                timestampEpochMillis = lastCall.getLong("timestampEpochMillis"),
            )
        }.getOrNull()
    }
}
