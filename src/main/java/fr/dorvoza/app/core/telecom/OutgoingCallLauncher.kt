package fr.dorvoza.app.core.telecom

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * Wrapper autour de [TelecomManager.placeCall].
 *
 * Le `CALL_PHONE` est vérifié au lancement et la présence d'un compte
 * téléphonique est exigée avant de passer l'appel.
 */
class OutgoingCallLauncher(private val appContext: Context) {

    private val telecomManager: TelecomManager? =
        ContextCompat.getSystemService(appContext, TelecomManager::class.java)

    /**
     * Lance un appel sortant. Renvoie `true` si le `placeCall` a été
     * accepté — `false` si le TelecomManager est absent, la permission
     * manque, le compte est absent, ou une `SecurityException` est interceptée.
     *
     * @param startWithSpeakerphone hint passé à TelecomManager via
     *   `EXTRA_START_CALL_WITH_SPEAKERPHONE`.
     */
    fun placeCall(phoneNumber: String, startWithSpeakerphone: Boolean): Boolean {
        val manager = telecomManager ?: run {
            Log.e(TAG, "TelecomManager null — placeCall aborted")
            return false
        }
        // Checked before any Telecom call so a missing permission gives false with a log rather
        // than a SecurityException from placeCall.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.e(TAG, "CALL_PHONE missing — placeCall aborted")
            return false
        }
        // Resolved before building extras because placeCall receives the chosen handle explicitly
        // through EXTRA_PHONE_ACCOUNT_HANDLE.
        val account = resolveOutgoingPhoneAccount(manager)
        if (account == null) {
            Log.e(TAG, "PHONE_ACCOUNT_MISSING — placeCall aborted")
            return false
        }
        val extras = Bundle().apply {
            putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, startWithSpeakerphone)
            putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
        }
        val uri = Uri.fromParts("tel", phoneNumber, null)
        // Only the masked form is logged so full numbers stay out of logcat.
        val masked = mask(phoneNumber)
        // Only SecurityException is caught; any other exception from placeCall propagates to the
        // caller.
        return try {
            Log.i(TAG, "TelecomManager.placeCall INVOKED masked=$masked speaker=$startWithSpeakerphone account=${account.componentName.flattenToShortString()}")
            manager.placeCall(uri, extras)
            Log.i(TAG, "TelecomManager.placeCall RETURNED ok masked=$masked")
            // True means placeCall returned, not that the call connected.
            true
        } catch (error: SecurityException) {
            Log.e(TAG, "TelecomManager.placeCall SecurityException masked=$masked", error)
            false
        }
    }

    /**
     * Renvoie un compte téléphonique outgoing valide, ou null si
     * aucun n'est déclaré.
     *
     * Stratégie de sélection :
     *   1. compte par DÉFAUT des appels sortants (`getDefaultOutgoingPhoneAccount`) ;
     *   2. sinon, le premier compte capable d'appel (`callCapablePhoneAccounts`)
     *      qui supporte le schéma `tel`, est flaggé `SIM_SUBSCRIPTION` ou
     *      `CALL_PROVIDER` ;
     *   3. sinon, le premier compte capable d'appel tout court.
     */
    fun resolveOutgoingPhoneAccount(): PhoneAccountHandle? {
        val manager = telecomManager ?: return null
        return resolveOutgoingPhoneAccount(manager)
    }

    fun resolveOutgoingPhoneAccount(manager: TelecomManager): PhoneAccountHandle? {
        // 1) Compte par défaut des appels sortants.
        try {
            // A SecurityException here is logged and falls through to the capable-account scan
            // instead of failing the launch.
            val default = manager.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL)
            if (default != null) {
                Log.i(TAG, "PHONE_ACCOUNT_DEFAULT=${default.componentName.flattenToShortString()}")
                return default
            }
        } catch (denied: SecurityException) {
            Log.w(TAG, "getDefaultOutgoingPhoneAccount denied", denied)
        }
        // 2) Premier compte capable d'appel qui supporte `tel`, SIM ou fournisseur d'appel.
        val capable = try {
            manager.callCapablePhoneAccounts
        } catch (denied: SecurityException) {
            Log.w(TAG, "callCapablePhoneAccounts denied", denied)
            // A refused listing yields an empty list, so the method then returns null.
            emptyList()
        }
        Log.i(TAG, "PHONE_ACCOUNTS_CAPABLE count=${capable.size}")
        for (handle in capable) {
            // Any failure reading an account makes it null, so all three flags become false and
            // the handle can still be chosen by the final fallback.
            val account = try { manager.getPhoneAccount(handle) } catch (_: Exception) { null }
            val label = account?.label?.toString() ?: ""
            val isTel = account?.supportsUriScheme(PhoneAccount.SCHEME_TEL) == true
            val isSim = account?.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION) == true
            val isProvider = account?.hasCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER) == true
            Log.i(TAG, "PHONE_ACCOUNT candidate=${handle.componentName.flattenToShortString()} label='$label' tel=$isTel sim=$isSim provider=$isProvider")
            // The first handle matching any one flag wins; the list order decides between several
            // SIMs.
            if (isTel || isSim || isProvider) return handle
        }
        // 3) À défaut, le premier compte capable d'appel.
        return capable.firstOrNull()
    }

    private fun mask(phone: String): String {
        val digits = phone.filter { it.isDigit() }
        // Fewer than four digits shows no digits at all, e.g. "12" gives "***".
        if (digits.length < 4) return "***"
        // Non-digits are dropped first: "+33 6 12 34 56 78" gives "***5678".
        return "***" + digits.takeLast(4)
    }

    companion object {
        private const val TAG = "OutgoingCallLauncher"
    }
}
