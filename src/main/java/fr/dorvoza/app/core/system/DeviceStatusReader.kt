/*
 * Reads battery level, charging state, active network transport and airplane mode from Android
 * system services, and turns the first three into spoken French sentences. Each reader queries the
 * system afresh on every call with no caching, so an announcement reflects the moment it is built.
 * buildStatusAnnouncement chains the hour text, the battery sentence and the network sentence in
 * that order. Three of the readers catch exceptions and fall back to null or false, while
 * networkType relies on null checks instead.
 */
package fr.dorvoza.app.core.system

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.provider.Settings

import androidx.core.content.ContextCompat

/**
 * Lecture des informations système pour les annonces vocales.
 * Niveau batterie, charge, réseau, état.
 */
class DeviceStatusReader(private val appContext: Context) {

    /**
     * Returns the capacity property as a percentage, or null when the service is missing or the
     * call throws; any value outside 0..100 is also treated as unavailable rather than announced.
     */
    fun batteryLevelPercent(): Int? {
        return try {
            val bm = ContextCompat.getSystemService(appContext, BatteryManager::class.java)
            val level = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            if (level != null && level in 0..100) level else null
        } catch (e: Exception) {
            null
        }
    }

    fun isCharging(): Boolean {
        return try {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast only
            // returns the last broadcast intent, so nothing stays subscribed and nothing needs
            // unregistering.
            val intent = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            // FULL counts as charging, so a phone plugged in at 100 percent is still announced as
            // charging; a missing intent yields -1, which matches neither status.
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Only the active network is inspected, and transports are tested in order, so a network
     * reporting both Wi-Fi and cellular maps to WIFI; a missing service, active network or
     * capabilities gives NONE.
     */
    fun networkType(): NetworkType {
        val cm = ContextCompat.getSystemService(appContext, ConnectivityManager::class.java) ?: return NetworkType.NONE
        val network = cm.activeNetwork ?: return NetworkType.NONE
        val caps = cm.getNetworkCapabilities(network) ?: return NetworkType.NONE
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.OTHER
            else -> NetworkType.OTHER
        }
    }

    /**
     * Annonce complète : l'heure, puis la batterie, puis le réseau.
     */
    fun buildStatusAnnouncement(hourFormatted: String): String {
        // Example: with "14 h 05" at 80 percent, not charging, on Wi-Fi, the result is "Il est 14
        // h 05. La batterie est à 80 pour cent. Vous êtes connecté au wifi."
        val sb = StringBuilder("Il est $hourFormatted. ")
        sb.append(buildBatteryAnnouncement()).append(" ")
        sb.append(buildNetworkAnnouncement())
        return sb.toString()
    }

    fun buildBatteryAnnouncement(): String {
        // Charging is queried only when a level is known, so with no level the charging state is
        // never mentioned.
        val battery = batteryLevelPercent()
        return if (battery != null) {
            if (isCharging()) "La batterie est à $battery pour cent et en charge."
            else "La batterie est à $battery pour cent."
        } else {
            "Le niveau de batterie n'est pas disponible."
        }
    }

    fun buildNetworkAnnouncement(): String {
        return when (networkType()) {
            NetworkType.WIFI -> "Vous êtes connecté au wifi."
            NetworkType.CELLULAR -> "Vous avez du réseau mobile."
            NetworkType.OTHER -> "Vous avez une connexion réseau."
            NetworkType.NONE -> "Vous n'avez pas de réseau pour le moment."
        }
    }

    /**
     * Reads the global setting with 0 as the default when it is absent; any non-zero value means
     * on, and an exception gives false.
     */
    fun isAirplaneModeOn(): Boolean {
        return try {
            Settings.Global.getInt(appContext.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
        } catch (e: Exception) {
            false
        }
    }

    enum class NetworkType { WIFI, CELLULAR, OTHER, NONE }
}
