/*
 * Contract for the favorite contacts list: one-shot and flow reads, plus suspend edits addressed
 * by contact id.
 */
package fr.dorvoza.app.domain.repository

import fr.dorvoza.app.domain.model.FavoriteContact
import kotlinx.coroutines.flow.Flow

/** Contacts favoris (proches). */
interface FavoriteContactsRepository {
    suspend fun getFavorites(): List<FavoriteContact>
    fun observeFavorites(): Flow<List<FavoriteContact>>
    suspend fun addOrUpdate(contact: FavoriteContact)
    suspend fun remove(contactId: String)
    suspend fun setPrimary(contactId: String)
    /**
     * Takes the contact ids in their new order.
     */
    suspend fun reorder(orderedIds: List<String>)
}
