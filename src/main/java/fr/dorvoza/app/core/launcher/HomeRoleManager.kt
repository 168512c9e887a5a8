/*
 * Tells whether this app is the device's home app and builds the system request intent for the
 * home role. isDefaultHome accepts either of two checks: the RoleManager reports the role as held,
 * or the default activity for a HOME intent belongs to this package.
 */
package fr.dorvoza.app.core.launcher

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class HomeRoleManager(
    private val appContext: Context,
) {

    /**
     * getSystemService can return null, and every use below treats that as false or as no intent.
     */
    private val roleManager = ContextCompat.getSystemService(appContext, RoleManager::class.java)

    fun isRoleAvailable(): Boolean {
        return roleManager?.isRoleAvailable(RoleManager.ROLE_HOME) == true
    }

    fun isDefaultHomeByRole(): Boolean {
        return roleManager?.isRoleHeld(RoleManager.ROLE_HOME) == true
    }

    fun isDefaultHomeByResolution(): Boolean {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)

        // Any exception during resolution becomes null, so this check answers false rather than
        // failing.
        val resolvedPackage = runCatching {
            appContext.packageManager.resolveActivity(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY,
            )
        }.getOrNull()?.activityInfo?.packageName

        // When no default home is set, resolution usually gives the system chooser, so the package
        // differs and this is false.
        return resolvedPackage == appContext.packageName
    }

    fun isDefaultHome(): Boolean {
        return isDefaultHomeByRole() || isDefaultHomeByResolution()
    }

    fun createRequestRoleIntent(): Intent? {
        val manager = roleManager ?: return null
        // A null return means the caller cannot request the role through RoleManager.
        if (!manager.isRoleAvailable(RoleManager.ROLE_HOME)) {
            return null
        }

        return manager.createRequestRoleIntent(RoleManager.ROLE_HOME)
    }
}
