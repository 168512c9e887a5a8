package fr.dorvoza.app.feature.onboarding

import kotlinx.coroutines.flow.Flow

/**
 * Repository de la progression d'installation.
 */
interface InstallationProgressRepository {

    /** Flux réactif de la progression d'installation. */
    fun observeProgress(): Flow<InstallationProgress>

    /** Lecture ponctuelle (one-shot). */
    suspend fun getProgress(): InstallationProgress

    /** Applique une transformation à la progression. */
    suspend fun updateProgress(transform: (InstallationProgress) -> InstallationProgress)

    /** Remet à zéro la progression. */
    suspend fun reset()
}
