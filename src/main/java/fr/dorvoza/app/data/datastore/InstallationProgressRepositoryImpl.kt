/*
 * Persists onboarding installation progress as six boolean preferences in the app's DataStore and
 * converts them to and from InstallationProgress. Readers can either follow every change or take a
 * single snapshot. Writers pass a transform that runs inside one DataStore edit, so all six flags
 * are read and written together. A key that is not stored falls back to the default of a fresh
 * InstallationProgress, and reset returns to those defaults by removing every key.
 */
package fr.dorvoza.app.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import fr.dorvoza.app.feature.onboarding.InstallationProgress
import fr.dorvoza.app.feature.onboarding.InstallationProgressRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore-backed implementation of [InstallationProgressRepository].
 *
 * The progress is a flat set of booleans persisted under dedicated keys in
 * the app's preferences DataStore.
 */
class InstallationProgressRepositoryImpl(
    private val appContext: Context,
) : InstallationProgressRepository {

    /**
     * Emits a converted InstallationProgress each time the DataStore publishes new preferences.
     */
    override fun observeProgress(): Flow<InstallationProgress> =
        appContext.appDataStore.data.map { it.toProgress() }

    /**
     * Reads only the current preferences and returns; it does not wait for later changes.
     */
    override suspend fun getProgress(): InstallationProgress =
        appContext.appDataStore.data.first().toProgress()

    override suspend fun updateProgress(
        transform: (InstallationProgress) -> InstallationProgress,
    ) {
        appContext.appDataStore.edit { prefs ->
            val current = prefs.toProgress()
            // The transform receives the state read inside the same edit, and DataStore runs edits
            // one after another, so a concurrent update is not overwritten with stale values.
            val updated = transform(current)
            // All six flags are written back even when unchanged, so every key is stored after the
            // first update.
            prefs[Keys.WELCOME_ACCEPTED] = updated.welcomeAccepted
            prefs[Keys.PERMISSIONS_REQUESTED] = updated.permissionsRequested
            prefs[Keys.DIALER_ROLE_REQUESTED] = updated.dialerRoleRequested
            prefs[Keys.HOME_ROLE_REQUESTED] = updated.homeRoleRequested
            prefs[Keys.CONTACTS_STEP_DONE] = updated.contactsStepDone
            prefs[Keys.INSTALLATION_COMPLETED] = updated.installationCompleted
        }
    }

    override suspend fun reset() {
        // Removing the keys rather than writing false lets toProgress fall back to whatever
        // InstallationProgress declares as defaults.
        appContext.appDataStore.edit { prefs ->
            prefs.remove(Keys.WELCOME_ACCEPTED)
            prefs.remove(Keys.PERMISSIONS_REQUESTED)
            prefs.remove(Keys.DIALER_ROLE_REQUESTED)
            prefs.remove(Keys.HOME_ROLE_REQUESTED)
            prefs.remove(Keys.CONTACTS_STEP_DONE)
            prefs.remove(Keys.INSTALLATION_COMPLETED)
        }
    }

    private fun Preferences.toProgress(): InstallationProgress {
        // A fresh instance supplies the value for any key not yet stored, for example on first
        // launch or after reset.
        val defaults = InstallationProgress()
        return InstallationProgress(
            welcomeAccepted = this[Keys.WELCOME_ACCEPTED] ?: defaults.welcomeAccepted,
            permissionsRequested = this[Keys.PERMISSIONS_REQUESTED] ?: defaults.permissionsRequested,
            dialerRoleRequested = this[Keys.DIALER_ROLE_REQUESTED] ?: defaults.dialerRoleRequested,
            homeRoleRequested = this[Keys.HOME_ROLE_REQUESTED] ?: defaults.homeRoleRequested,
            contactsStepDone = this[Keys.CONTACTS_STEP_DONE] ?: defaults.contactsStepDone,
            installationCompleted = this[Keys.INSTALLATION_COMPLETED] ?: defaults.installationCompleted,
        )
    }

    private object Keys {
        /**
         * These strings name the stored entries, so renaming one leaves its earlier value unread.
         */
        val WELCOME_ACCEPTED = booleanPreferencesKey("install_welcome_accepted")
        val PERMISSIONS_REQUESTED = booleanPreferencesKey("install_permissions_requested")
        val DIALER_ROLE_REQUESTED = booleanPreferencesKey("install_dialer_role_requested")
        val HOME_ROLE_REQUESTED = booleanPreferencesKey("install_home_role_requested")
        val CONTACTS_STEP_DONE = booleanPreferencesKey("install_contacts_step_done")
        val INSTALLATION_COMPLETED = booleanPreferencesKey("install_completed")
    }
}
