/*
 * Reports which WhatsApp variants are installed by asking PackageManager about their package
 * names. preferredPackage picks the standard app over Business when both are present and returns
 * null when neither is, which the launcher reports as NotInstalled.
 */
package fr.dorvoza.app.core.whatsapp

import android.content.Context
import android.content.pm.PackageManager

class WhatsAppAvailabilityChecker(
    private val appContext: Context,
) {
    fun isMessengerInstalled(): Boolean = isPackageInstalled(WhatsAppPackageResolver.PACKAGE_MESSENGER)

    fun isBusinessInstalled(): Boolean = isPackageInstalled(WhatsAppPackageResolver.PACKAGE_BUSINESS)

    fun isAnyWhatsAppInstalled(): Boolean = isMessengerInstalled() || isBusinessInstalled()

    fun preferredPackage(): String? = when {
        isMessengerInstalled() -> WhatsAppPackageResolver.PACKAGE_MESSENGER
        isBusinessInstalled() -> WhatsAppPackageResolver.PACKAGE_BUSINESS
        else -> null
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for an absent package; that becomes
            // false.
            appContext.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }
}
