/*
 * Declares access to one UserCompanionProfile, which can be read once, observed as a Flow, or
 * replaced by a transform applied to its current value.
 */
package fr.dorvoza.app.core.profile

import kotlinx.coroutines.flow.Flow

// ─── Repository interface ─────────────────────────────────────────────────────

interface CompanionProfileRepository {
    suspend fun getProfile(): UserCompanionProfile
    fun observeProfile(): Flow<UserCompanionProfile>
    suspend fun updateProfile(transform: (UserCompanionProfile) -> UserCompanionProfile)
}
