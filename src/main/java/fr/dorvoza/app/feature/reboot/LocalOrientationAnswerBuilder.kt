/*
 * Turns a LocalOrientationIntent into one short French sentence to be spoken. It reads the clock
 * through the injected now function, and battery, airplane mode and network state through
 * DeviceStatusReader and ConnectivityManager. answer dispatches to one build method per intent,
 * and the build methods hand time and calendar formatting to companion functions that take a
 * Calendar, so those can be given a fixed instant. No state is kept between calls.
 */
package fr.dorvoza.app.feature.reboot

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import fr.dorvoza.app.core.system.DeviceStatusReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Short spoken answers for local orientation questions. */
class LocalOrientationAnswerBuilder(
    private val appContext: Context,
    private val deviceStatusReader: DeviceStatusReader = DeviceStatusReader(appContext),
    private val now: () -> Calendar = { Calendar.getInstance() },
) {

    fun answer(intent: LocalOrientationIntent): String = when (intent) {
        LocalOrientationIntent.TIME -> buildTime()
        LocalOrientationIntent.DATE -> buildDate()
        LocalOrientationIntent.DAY -> buildDay()
        LocalOrientationIntent.BATTERY -> buildBattery()
        LocalOrientationIntent.NETWORK -> buildNetwork()
        // UNKNOWN yields an empty string, not a fallback sentence.
        LocalOrientationIntent.UNKNOWN -> ""
    }

    // Each build calls now() once, so the injected clock decides the instant that is formatted.
    fun buildTime(): String = formatTime(now())

    fun buildDate(): String = formatDate(now())

    fun buildDay(): String = formatDay(now())

    fun buildBattery(): String {
        // A null level returns the fixed unavailable sentence at once, and charging is then not
        // checked.
        val level = deviceStatusReader.batteryLevelPercent() ?: return BATTERY_UNAVAILABLE
        val text = "Il reste $level pour cent de batterie."
        // Charging only appends a second sentence: a level of 42 while charging gives "Il reste 42
        // pour cent de batterie. Le téléphone est en charge."
        return if (deviceStatusReader.isCharging()) {
            "$text Le téléphone est en charge."
        } else {
            text
        }
    }

    fun buildNetwork(): String {
        // Airplane mode is checked first, so it is reported even though no validated network
        // exists then.
        if (deviceStatusReader.isAirplaneModeOn()) {
            return "Le mode avion est activé."
        }
        // The network type is only named once the active network has internet and has been
        // validated, so a connected but unvalidated Wi-Fi is reported as unavailable.
        if (!hasValidatedInternet()) {
            return NETWORK_UNAVAILABLE
        }
        return when (deviceStatusReader.networkType()) {
            DeviceStatusReader.NetworkType.WIFI -> "Vous êtes connecté au Wi-Fi."
            DeviceStatusReader.NetworkType.CELLULAR -> "Vous utilisez le réseau mobile."
            DeviceStatusReader.NetworkType.OTHER -> "Vous êtes connecté au réseau."
            // NONE still gives the unavailable sentence even if the validated check passed.
            DeviceStatusReader.NetworkType.NONE -> NETWORK_UNAVAILABLE
        }
    }

    private fun hasValidatedInternet(): Boolean {
        return try {
            // A missing service, network or capabilities object, or any exception thrown here,
            // counts as no internet.
            val cm = ContextCompat.getSystemService(appContext, ConnectivityManager::class.java)
                ?: return false
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        /** Spoken when no battery level can be read. */
        private const val BATTERY_UNAVAILABLE = "Le niveau de batterie n'est pas disponible."
        private const val NETWORK_UNAVAILABLE = "Aucun accès Internet n'est disponible."

        /**
         * Hours run 0 to 23 and minutes are not padded: 9:05 gives "Il est 9 heures 5." and 14:30
         * gives "Il est 14 heures 30."
         */
        fun formatTime(cal: Calendar): String {
            val h = cal.get(Calendar.HOUR_OF_DAY)
            val m = cal.get(Calendar.MINUTE)
            return "Il est $h heures $m."
        }

        fun formatDay(cal: Calendar): String {
            // A new formatter is built on each call with the French locale, so the weekday name
            // comes out in French.
            val weekday = SimpleDateFormat("EEEE", Locale.FRANCE).format(cal.time)
            return "Nous sommes $weekday."
        }

        fun formatDate(cal: Calendar): String {
            // The pattern gives the French weekday, the day of month without a leading zero, the
            // full month name and a four-digit year.
            val full = SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRANCE).format(cal.time)
            return "Nous sommes $full."
        }
    }
}
