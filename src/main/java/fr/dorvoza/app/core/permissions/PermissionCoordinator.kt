/*
 * Reports which of five runtime permissions the app holds. AppPermission pairs each manifest
 * permission with an explanation key, and the request list, the critical check and the snapshot
 * are all built from it. isGranted, used by the latter two, counts notifications as granted below
 * Android 13.
 */
package fr.dorvoza.app.core.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Centralise les permissions de l'application.
 *
 * Cette classe ne demande rien elle-même : elle vérifie l'état courant
 * des permissions et associe à chacune une clé d'explication.
 */
class PermissionCoordinator(
    private val appContext: Context,
) {

    // Ordre et liste des runtime permissions demandées, selon l'API.
    fun runtimePermissionsToRequest(): List<AppPermission> {
        // Drops NOTIFICATIONS below API 33, where POST_NOTIFICATIONS is not a runtime permission;
        // the remaining entries keep their enum declaration order.
        return AppPermission.entries.filterNot {
            it == AppPermission.NOTIFICATIONS && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        }
    }

    fun isGranted(permission: AppPermission): Boolean {
        // This is the same API gate as the request list, so the snapshot reports true for a
        // permission that is never requested on older devices.
        if (permission == AppPermission.NOTIFICATIONS && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }
        // Denied and never-asked permissions both differ from PERMISSION_GRANTED, so both give
        // false.
        return ContextCompat.checkSelfPermission(appContext, permission.manifestPermission) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Contacts and notifications are left out, so this can be true while either of them is denied.
     */
    fun allCriticalPermissionsGranted(): Boolean {
        return isGranted(AppPermission.MICROPHONE) &&
            isGranted(AppPermission.CALL_PHONE) &&
            isGranted(AppPermission.PHONE_STATE)
    }

    fun snapshot(): Map<AppPermission, Boolean> {
        return AppPermission.entries.associateWith { isGranted(it) }
    }

    enum class AppPermission(
        val manifestPermission: String,
        /** Clé de l'explication de cette permission. */
        val explanationKey: String,
    ) {
        MICROPHONE(
            manifestPermission = Manifest.permission.RECORD_AUDIO,
            explanationKey = "permission_microphone",
        ),
        CONTACTS(
            manifestPermission = Manifest.permission.READ_CONTACTS,
            explanationKey = "permission_contacts",
        ),
        CALL_PHONE(
            manifestPermission = Manifest.permission.CALL_PHONE,
            explanationKey = "permission_call_phone",
        ),
        PHONE_STATE(
            manifestPermission = Manifest.permission.READ_PHONE_STATE,
            explanationKey = "permission_phone_state",
        ),
        NOTIFICATIONS(
            manifestPermission = Manifest.permission.POST_NOTIFICATIONS,
            explanationKey = "permission_notifications",
        ),
    }
}
