/*
 * Caregiver settings, read once or observed as a flow.
 */
package fr.dorvoza.app.domain.repository

import fr.dorvoza.app.domain.model.CaregiverSettings
import kotlinx.coroutines.flow.Flow

/** Réglages de l'aidant. */
interface CaregiverSettingsRepository {
    suspend fun getSettings(): CaregiverSettings
    fun observeSettings(): Flow<CaregiverSettings>
    /**
     * The caller supplies a function from the current settings to the new ones.
     */
    suspend fun updateSettings(transform: (CaregiverSettings) -> CaregiverSettings)
}
