/*
 * Opens system screens from a stored Context: the home-app settings, the default-apps settings,
 * this app's details page and a one-time home chooser. Each public method builds an Intent and
 * hands it to startActivitySafely, which returns false instead of throwing when no activity can
 * handle it. Every intent sets FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
 * activity from a Context that is not an Activity.
 */
package fr.dorvoza.app.core.launcher

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class ClassicAndroidNavigator(
    private val appContext: Context,
) {

    fun openHomeAppSelector(): Boolean {
        return startActivitySafely(
            Intent(Settings.ACTION_HOME_SETTINGS).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            },
        )
    }

    fun openManageDefaultAppsSettings(): Boolean {
        return startActivitySafely(
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            },
        )
    }

    fun openApplicationDetailsSettings(): Boolean {
        return startActivitySafely(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", appContext.packageName, null),
            ).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            },
        )
    }

    fun openHomeChooserOnce(): Boolean {
        val homeIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)

        return startActivitySafely(
            Intent.createChooser(homeIntent, "Choisir l'écran d'accueil").apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            },
        )
    }

    fun openDefaultDialerAppSelector(): Boolean {
        // There is no separate dialer intent here, so this opens the same default-apps screen as
        // openManageDefaultAppsSettings.
        return openManageDefaultAppsSettings()
    }

    private fun startActivitySafely(intent: Intent): Boolean {
        return try {
            appContext.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
