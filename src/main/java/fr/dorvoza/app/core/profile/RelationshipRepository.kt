/*
 * Declares storage for ContactRelationship entries, which can be read all at once or per contact,
 * observed as a Flow, and added, updated or removed.
 */
package fr.dorvoza.app.core.profile

import kotlinx.coroutines.flow.Flow

interface RelationshipRepository {
    suspend fun getRelationships(): List<ContactRelationship>
    suspend fun getRelationshipsFor(contactId: String): List<ContactRelationship>
    fun observeRelationships(): Flow<List<ContactRelationship>>
    suspend fun addOrUpdate(relationship: ContactRelationship)
    suspend fun remove(relationshipId: String)
    /**
     * This takes a contact id, while remove takes a relationship id.
     */
    suspend fun removeAllFor(contactId: String)
}
