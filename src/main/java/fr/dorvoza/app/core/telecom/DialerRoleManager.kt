package fr.dorvoza.app.core.telecom

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/**
 * Wrapper autour de [RoleManager] pour `RoleManager.ROLE_DIALER`.
 */
class DialerRoleManager(private val appContext: Context) {

    /**
     * Null when the platform exposes no RoleManager; every method below then reports false or null
     * instead of throwing.
     */
    private val roleManager: RoleManager? = ContextCompat.getSystemService(appContext, RoleManager::class.java)

    /** Vrai si l'OS supporte ce rôle sur cet appareil. */
    fun isRoleAvailable(): Boolean =
        roleManager?.isRoleAvailable(RoleManager.ROLE_DIALER) == true

    /** Vrai si DorvoZa tient déjà le rôle Téléphone. */
    fun isDefaultDialer(): Boolean =
        roleManager?.isRoleHeld(RoleManager.ROLE_DIALER) == true

    /**
     * Construit l'Intent système demandant le rôle Téléphone.
     * `null` si le rôle n'est pas disponible.
     */
    fun createRequestRoleIntent(): Intent? {
        val manager = roleManager ?: return null
        // Checked here too so callers can launch the returned Intent without first calling
        // isRoleAvailable.
        if (!manager.isRoleAvailable(RoleManager.ROLE_DIALER)) return null
        return manager.createRequestRoleIntent(RoleManager.ROLE_DIALER)
    }
}
