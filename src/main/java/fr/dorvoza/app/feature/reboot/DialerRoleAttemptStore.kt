package fr.dorvoza.app.feature.reboot

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists whether the default Dialer role was already requested.
 */
class DialerRoleAttemptStore(
    private val read: () -> Boolean,
    private val write: (Boolean) -> Unit,
) {
    /**
     * Uses the application context so the store never holds on to an Activity passed in by the
     * caller.
     */
    constructor(context: Context) : this(
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
    )

    constructor(prefs: SharedPreferences) : this(
        read = { prefs.getBoolean(KEY_ATTEMPTED, false) },
        write = { prefs.edit().putBoolean(KEY_ATTEMPTED, it).apply() },
    )

    fun hasAttemptedBefore(): Boolean = read()

    fun markAttempted() {
        write(true)
    }

    /** Clears the stored attempt so the role may be requested again. */
    fun resetForManualRetry() {
        write(false)
    }

    companion object {
        const val PREFS_NAME = "allo_papa_dialer_role_attempt"
        const val KEY_ATTEMPTED = "attempted"

        /** Store kept in memory, without SharedPreferences. */
        fun inMemory(initiallyAttempted: Boolean = false): DialerRoleAttemptStore {
            // Captured by both lambdas, so reads see every earlier write; the state lives only as
            // long as this store.
            var attempted = initiallyAttempted
            return DialerRoleAttemptStore(
                read = { attempted },
                write = { attempted = it },
            )
        }
    }
}
