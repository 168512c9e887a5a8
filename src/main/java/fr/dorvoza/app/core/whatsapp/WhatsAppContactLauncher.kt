/*
 * Opens a WhatsApp chat for a stored number. The number is normalised first, then an installed
 * WhatsApp variant is chosen, then a wa.me view intent bound to that package is started. Each
 * outcome comes back as a WhatsAppLaunchResult.
 */
package fr.dorvoza.app.core.whatsapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

class WhatsAppContactLauncher(
    private val appContext: Context,
    private val availabilityChecker: WhatsAppAvailabilityChecker,
) {
    fun openChat(rawPhoneNumber: String): WhatsAppLaunchResult {
        // The number is checked before the package, so a bad number yields InvalidNumber even
        // without WhatsApp.
        val normalizedNumber = WhatsAppNumberFormatter.toInternationalDigitsOnly(rawPhoneNumber)
            ?: return WhatsAppLaunchResult.InvalidNumber

        val targetPackage = availabilityChecker.preferredPackage()
            ?: return WhatsAppLaunchResult.NotInstalled

        val uri = Uri.parse("https://wa.me/$normalizedNumber")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Binding the package sends the link to WhatsApp instead of a browser or chooser.
            setPackage(targetPackage)
            // NEW_TASK is needed because the activity is started from a Context that is not an
            // Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        return try {
            appContext.startActivity(intent)
            WhatsAppLaunchResult.ChatOpened
        } catch (_: ActivityNotFoundException) {
            WhatsAppLaunchResult.Failed
        }
    }
}
