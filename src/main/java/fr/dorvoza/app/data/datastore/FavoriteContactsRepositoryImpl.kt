/*
 * Keeps the user's favorite contacts as one JSON array string under a single preferences DataStore
 * key, and exposes them as a flow or a one-shot list. Every mutation runs inside DataStore edit,
 * which decodes the current string, changes the list in memory and writes the whole array back, so
 * edits are applied one after another. decode and encode are the only bridge between the stored
 * text and FavoriteContact objects. Reads always come back sorted by priority, and a string that
 * cannot be parsed reads as an empty list.
 */
package fr.dorvoza.app.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import fr.dorvoza.app.domain.model.CallChannel
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stockage en JSON dans une seule clé preferences DataStore.
 */
class FavoriteContactsRepositoryImpl(
    private val appContext: Context
) : FavoriteContactsRepository {

    /**
     * The only storage slot; renaming it makes previously saved favorites unreachable.
     */
    private val key = stringPreferencesKey("favorite_contacts_json")

    override fun observeFavorites(): Flow<List<FavoriteContact>> {
        // Emits a freshly decoded list on every DataStore change, including changes to unrelated
        // keys in the same store.
        return appContext.appDataStore.data.map { prefs ->
            decode(prefs[key])
        }
    }

    override suspend fun getFavorites(): List<FavoriteContact> {
        return decode(appContext.appDataStore.data.first()[key])
    }

    override suspend fun addOrUpdate(contact: FavoriteContact) {
        appContext.appDataStore.edit { prefs ->
            val current = decode(prefs[key]).toMutableList()
            val index = current.indexOfFirst { it.id == contact.id }
            // A matching id keeps the contact's position; a new id is appended, so its order comes
            // from the priority it already carries.
            if (index >= 0) current[index] = contact else current.add(contact)
            // Si on marque ce contact comme principal, on retire le drapeau aux autres.
            val normalized = if (contact.isPrimaryContact) {
                // Makes the saved contact the only primary one. Saving a non-primary contact
                // leaves the other flags alone, so it can also leave no primary at all.
                current.map { other ->
                    if (other.id == contact.id) other else other.copy(isPrimaryContact = false)
                }
            } else {
                current
            }
            prefs[key] = encode(normalized)
        }
    }

    override suspend fun remove(contactId: String) {
        appContext.appDataStore.edit { prefs ->
            val current = decode(prefs[key]).filterNot { it.id == contactId }
            prefs[key] = encode(current)
        }
    }

    override suspend fun reorder(orderedIds: List<String>) {
        appContext.appDataStore.edit { prefs ->
            val current = decode(prefs[key])
            val byId = current.associateBy { it.id }
            // Priority is the position in orderedIds, and ids with no stored contact are skipped
            // without closing the gap. For example, ["x","a"] gives a priority 1.
            val reordered = orderedIds.mapIndexedNotNull { index, id ->
                byId[id]?.copy(priority = index)
            }
            // Ajoute les contacts oubliés en queue plutôt que de les perdre.
            val leftovers = byId.values.filterNot { it.id in orderedIds }
                .mapIndexed { index, contact -> contact.copy(priority = orderedIds.size + index) }
            // With stored a, b, c and orderedIds ["b","a"], the result is b=0, a=1, c=2.
            prefs[key] = encode(reordered + leftovers)
        }
    }

    override suspend fun setPrimary(contactId: String) {
        appContext.appDataStore.edit { prefs ->
            val current = decode(prefs[key]).map {
                // Exactly one contact ends up flagged, or none if contactId matches nothing.
                it.copy(isPrimaryContact = it.id == contactId)
            }
            prefs[key] = encode(current)
        }
    }

    private fun encode(contacts: List<FavoriteContact>): String {
        val array = JSONArray()
        contacts.forEach { contact ->
            val item = JSONObject()
            item.put("id", contact.id)
            item.put("displayName", contact.displayName)
            item.put("relationLabel", contact.relationLabel)
            item.put("phoneNumber", contact.phoneNumber)
            // JSONObject.put with a null value removes the key, so null optional fields are simply
            // absent and decode as null.
            item.put("voiceAliases", JSONArray(contact.voiceAliases))
            item.put("priority", contact.priority)
            item.put("isEmergencyContact", contact.isEmergencyContact)
            item.put("isPrimaryContact", contact.isPrimaryContact)
            item.put("skipConfirmation", contact.skipConfirmation)
            item.put("systemContactId", contact.systemContactId)
            item.put("photoUri", contact.photoUri)
            item.put("whatsappNumber", contact.whatsappNumber)
            // Stored by enum constant name, so renaming a CallChannel constant turns existing
            // values into null on read.
            item.put("preferredChannel", contact.preferredChannel?.name)
            array.put(item)
        }
        return array.toString()
    }

    private fun decode(json: String?): List<FavoriteContact> {
        // Covers both a missing key and a key cleared to an empty string.
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val item = array.getJSONObject(i)
                val aliasesJson = item.optJSONArray("voiceAliases")
                val aliases = if (aliasesJson != null) {
                    (0 until aliasesJson.length()).map { aliasesJson.getString(it) }
                } else {
                    emptyList()
                }
                // A missing id, displayName or phoneNumber makes getString throw. The catch below
                // then discards the whole list, not just that entry.
                FavoriteContact(
                    id = item.getString("id"),
                    displayName = item.getString("displayName"),
                    relationLabel = item.optStringOrNull("relationLabel"),
                    phoneNumber = item.getString("phoneNumber"),
                    voiceAliases = aliases,
                    priority = item.optInt("priority", 0),
                    isEmergencyContact = item.optBoolean("isEmergencyContact", false),
                    isPrimaryContact = item.optBoolean("isPrimaryContact", false),
                    skipConfirmation = item.optBoolean("skipConfirmation", false),
                    systemContactId = item.optStringOrNull("systemContactId"),
                    photoUri = item.optStringOrNull("photoUri"),
                    whatsappNumber = item.optStringOrNull("whatsappNumber"),
                    preferredChannel = item.optStringOrNull("preferredChannel")
                        ?.let { runCatching { CallChannel.valueOf(it) }.getOrNull() }
                )
            }.sortedBy { it.priority }
        } catch (t: Throwable) {
            // JSON illisible → on renvoie une liste vide plutôt que de crasher l'app.
            emptyList()
        }
    }

    /**
     * Plain optString would turn JSON null into text, so this checks isNull first.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (has(name) && !isNull(name)) getString(name) else null
}
