/*
 * Stores contact relationships as one JSON array string under a single preferences key in the
 * shared app DataStore. Reads decode the whole list. Each mutation runs inside DataStore's edit
 * transaction: it decodes the current string, changes the list and re-encodes it, so writes are
 * applied one after another on the latest stored value. The observing flow decodes again on every
 * preferences emission, including changes to unrelated keys in the same store.
 */
package fr.dorvoza.app.data.companion

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import fr.dorvoza.app.core.profile.ContactRelationship
import fr.dorvoza.app.core.profile.RelationType
import fr.dorvoza.app.core.profile.RelationshipRepository
import fr.dorvoza.app.data.datastore.appDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class RelationshipDataStore(private val appContext: Context) : RelationshipRepository {

    private val key = stringPreferencesKey("contact_relationships_json")

    override fun observeRelationships(): Flow<List<ContactRelationship>> =
        appContext.appDataStore.data.map { prefs ->
            decode(prefs[key])
        }

    override suspend fun getRelationships(): List<ContactRelationship> {
        val prefs = appContext.appDataStore.data.first()
        return decode(prefs[key])
    }

    override suspend fun getRelationshipsFor(
        contactId: String,
    ): List<ContactRelationship> =
        getRelationships().filter { it.contactId == contactId }

    override suspend fun addOrUpdate(relationship: ContactRelationship) {
        appContext.appDataStore.edit { prefs ->
            val current = decode(prefs[key]).toMutableList()
            // Matching on id makes this an upsert: with [a, b] stored, updating b gives [a, b'] in
            // the same position, while a new id is appended at the end.
            val index = current.indexOfFirst { it.id == relationship.id }
            if (index >= 0) {
                current[index] = relationship
            } else {
                current.add(relationship)
            }
            prefs[key] = encode(current)
        }
    }

    override suspend fun remove(relationshipId: String) {
        appContext.appDataStore.edit { prefs ->
            val remaining = decode(prefs[key]).filter { it.id != relationshipId }
            // An id that is not present still rewrites the key, with the list unchanged.
            prefs[key] = encode(remaining)
        }
    }

    override suspend fun removeAllFor(contactId: String) {
        appContext.appDataStore.edit { prefs ->
            val remaining = decode(prefs[key]).filter { it.contactId != contactId }
            prefs[key] = encode(remaining)
        }
    }

    private fun encode(relationships: List<ContactRelationship>): String {
        val array = JSONArray()
        relationships.forEach { relationship: ContactRelationship ->
            val obj = JSONObject().apply {
                put("id", relationship.id)
                put("contactId", relationship.contactId)
                // The enum is stored by constant name, so renaming a constant makes older entries
                // decode as OTHER.
                put("relationType", relationship.relationType.name)
                // A null label makes JSONObject drop the key. isNull in decode is also true for a
                // missing key, so null survives the round trip.
                put("customLabel", relationship.customLabel)
                put("extraAliases", JSONArray(relationship.extraAliases))
                put("configuredByCaregiver", relationship.configuredByCaregiver)
                put("createdAtEpochMillis", relationship.createdAtEpochMillis)
            }
            array.put(obj)
        }
        return array.toString()
    }

    // Malformed stored JSON yields an empty list; unknown relation types fall back to OTHER.
    private fun decode(json: String?): List<ContactRelationship> {
        if (json == null || json.isBlank()) {
            return emptyList()
        }
        return runCatching {
            val array = JSONArray(json)
            (0 until array.length()).map { index: Int ->
                val obj = array.getJSONObject(index)
                val aliasesArray = obj.optJSONArray("extraAliases")
                val aliases = buildList<String> {
                    if (aliasesArray != null) {
                        for (i in 0 until aliasesArray.length()) {
                            add(aliasesArray.getString(i))
                        }
                    }
                }
                // A missing id or contactId throws inside the outer runCatching, which empties the
                // whole list rather than skipping this entry. Missing flags default to
                // configuredByCaregiver true and createdAtEpochMillis 0.
                ContactRelationship(
                    id = obj.getString("id"),
                    contactId = obj.getString("contactId"),
                    relationType = runCatching {
                        RelationType.valueOf(obj.getString("relationType"))
                    }.getOrDefault(RelationType.OTHER),
                    customLabel = if (obj.isNull("customLabel")) null else obj.optString("customLabel"),
                    extraAliases = aliases,
                    configuredByCaregiver = obj.optBoolean("configuredByCaregiver", true),
                    createdAtEpochMillis = obj.optLong("createdAtEpochMillis", 0L),
                )
            }
        }.getOrDefault(emptyList())
    }
}
