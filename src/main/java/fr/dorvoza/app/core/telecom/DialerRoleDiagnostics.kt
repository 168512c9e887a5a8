package fr.dorvoza.app.core.telecom

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Rassemble les indices utiles au débogage du rôle Téléphone (éligibilité du manifeste, disponibilité
 * et détention du rôle, permissions, installateur, AppOps restricted-settings) dans un [Report] et les
 * trace dans le logcat sous le tag [TAG].
 */
class DialerRoleDiagnostics(private val appContext: Context) {

    private val dialerRoleManager = DialerRoleManager(appContext)

    /**
     * Instantané de l'état du rôle Téléphone. [restrictedSettingsBlocked] vaut `null` quand le mode
     * AppOps n'a pas pu être lu.
     */
    data class Report(
        val isRoleAvailable: Boolean,
        val isRoleHeld: Boolean,
        val eligibility: DialerEligibilityResult,
        val currentDefaultDialerPackage: String?,
        val ownPackageName: String,
        val installerPackageName: String?,
        val callPhonePermissionGranted: Boolean,
        val phoneStatePermissionGranted: Boolean,
        val restrictedSettingsBlocked: Boolean?,
    )

    /** Construit le rapport sans déclencher de demande de rôle, puis le trace. */
    fun buildReport(): Report {
        // Each probe swallows PackageManager errors and reports false, so a failed query shows up
        // as a missing manifest entry in the eligibility reason.
        val hasDial = hasOwnActivityFor(Intent(Intent.ACTION_DIAL))
        val hasInCall = hasOwnServiceFor(Intent(ACTION_IN_CALL_SERVICE))
        val requiresBind = inCallServiceDeclaresBindPermission()
        val roleAvailable = dialerRoleManager.isRoleAvailable()

        // Eligibility is computed before the rest of the report. The role-held status and
        // permissions are read separately and do not affect it.
        val eligibility = DialerRoleEligibility.evaluate(
            DialerRoleEligibilitySignals(
                hasDialActivity = hasDial,
                hasInCallService = hasInCall,
                inCallServiceRequiresBindPermission = requiresBind,
                roleAvailableOnDevice = roleAvailable,
            ),
        )

        val report = Report(
            isRoleAvailable = roleAvailable,
            isRoleHeld = dialerRoleManager.isDefaultDialer(),
            eligibility = eligibility,
            currentDefaultDialerPackage = currentDefaultDialerPackage(),
            ownPackageName = appContext.packageName,
            installerPackageName = installerPackageName(),
            callPhonePermissionGranted = isGranted(Manifest.permission.CALL_PHONE),
            phoneStatePermissionGranted = isGranted(Manifest.permission.READ_PHONE_STATE),
            restrictedSettingsBlocked = restrictedSettingsBlocked(),
        )
        // The report is logged on every call, so each buildReport adds one ROLE_DIAGNOSTIC line.
        logReport(report)
        return report
    }

    /** À appeler juste avant de lancer la demande de rôle : trace l'état courant du rôle. */
    fun logBeforeRequest() {
        val roleAvailable = dialerRoleManager.isRoleAvailable()
        val heldBefore = dialerRoleManager.isDefaultDialer()
        // This is read before the request so it can be compared with the value logged in
        // ROLE_REQUEST_RESULT.
        val restricted = restrictedSettingsBlocked()
        Log.i(
            TAG,
            "ROLE_REQUEST_LAUNCH role=DIALER isRoleAvailable=$roleAvailable " +
                "isRoleHeld=$heldBefore restrictedSettings=$restricted",
        )
    }

    /**
     * À appeler avec le [resultCode] de la demande de rôle et sa durée [elapsedMs] : trace l'état du rôle
     * après la demande et signale un retour anormalement rapide (au plus [RESTRICTED_SETTINGS_SUSPICIOUS_MS]).
     */
    fun logAfterRequest(resultCode: Int, elapsedMs: Long) {
        // This is read again after the request, since resultCode alone does not show whether the
        // role was actually granted.
        val heldAfter = dialerRoleManager.isDefaultDialer()
        // The range starts at 0, so a negative elapsedMs (a clock going backwards or a missing
        // start time) is never flagged. The upper bound is inclusive, so exactly 1500 ms counts as
        // suspicious.
        val tooFast = elapsedMs in 0..RESTRICTED_SETTINGS_SUSPICIOUS_MS
        Log.i(
            TAG,
            "ROLE_REQUEST_RESULT resultCode=$resultCode elapsedMs=$elapsedMs " +
                "isRoleHeldAfter=$heldAfter suspiciouslyFast=$tooFast " +
                "defaultDialerPackage=${currentDefaultDialerPackage()} " +
                "restrictedSettings=${restrictedSettingsBlocked()}",
        )
    }

    /** `true` si une activité de ce package répond à [intent] ; une erreur de requête compte comme aucune. */
    private fun hasOwnActivityFor(intent: Intent): Boolean =
        runCatching { appContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY) }
            .getOrElse { emptyList() }
            .any { it.activityInfo?.packageName == appContext.packageName }

    /** `true` si un service de ce package répond à [intent] ; une erreur de requête compte comme aucun. */
    private fun hasOwnServiceFor(intent: Intent): Boolean =
        runCatching { appContext.packageManager.queryIntentServices(intent, 0) }
            .getOrElse { emptyList() }
            .any { it.serviceInfo?.packageName == appContext.packageName }

    /** `true` si l'InCallService de ce package exige `android.permission.BIND_INCALL_SERVICE`. */
    private fun inCallServiceDeclaresBindPermission(): Boolean {
        // This repeats the query made by hasOwnServiceFor and keeps only the first service of this
        // package. If several are declared, only that one's permission is checked.
        val ownInCallService = runCatching { appContext.packageManager.queryIntentServices(Intent(ACTION_IN_CALL_SERVICE), 0) }
            .getOrElse { emptyList() }
            .firstOrNull { it.serviceInfo?.packageName == appContext.packageName }
        // A null serviceInfo or an unset permission compares unequal and gives false, so "not
        // readable" and "not required" cannot be told apart.
        return ownInCallService?.serviceInfo?.permission == Manifest.permission.BIND_INCALL_SERVICE
    }

    /** Package de l'application Téléphone par défaut, ou `null` s'il est inconnu ou illisible. */
    private fun currentDefaultDialerPackage(): String? = ContextCompat.getSystemService(appContext, TelecomManager::class.java)
        .runCatching { this?.defaultDialerPackage }
        .getOrNull()

    /** Package de l'installateur de l'app, ou `null` s'il est inconnu ou illisible. */
    private fun installerPackageName(): String? = appContext.runCatching {
        // getInstallSourceInfo exists only from API 30 (R). Older devices fall back to the
        // deprecated call, and any exception, such as the package not being found, becomes null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstallerPackageName(packageName)
        }
    }.getOrNull()

    /**
     * This is only a runtime check for this package; it does not request the permission.
     */
    private fun isGranted(permission: String): Boolean = ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Lecture best-effort du mode AppOps `android:access_restricted_settings` de ce package.
     * `null` = le mode ne peut être lu ici ([AppOpsManager] indisponible ou erreur d'API).
     */
    private fun restrictedSettingsBlocked(): Boolean? = appContext.runCatching {
        // This return leaves the whole function, not just the runCatching lambda, so a missing
        // AppOpsManager yields null like an API error does rather than false.
        val appOps = ContextCompat.getSystemService(appContext, AppOpsManager::class.java) ?: return null
        val mode = appOps.checkOpNoThrow(RESTRICTED_SETTINGS_OP, Process.myUid(), packageName)
        // IGNORED (1) et ERRORED (2) sont tous deux comptés comme bloquants.
        (mode == AppOpsManager.MODE_ERRORED || mode == AppOpsManager.MODE_IGNORED)
    }.getOrNull()

    private fun logReport(report: Report) {
        val eligibility = report.eligibility
        Log.i(
            TAG,
            "ROLE_DIAGNOSTIC isRoleAvailable=${report.isRoleAvailable} " +
                "isRoleHeld=${report.isRoleHeld} " +
                "eligible=${eligibility.eligible} reason='${eligibility.reason}' " +
                "defaultDialerPackage=${report.currentDefaultDialerPackage} own=${report.ownPackageName} " +
                "installer=${report.installerPackageName} " +
                "callPhone=${report.callPhonePermissionGranted} " +
                "phoneState=${report.phoneStatePermissionGranted} " +
                "restrictedSettingsBlocked=${report.restrictedSettingsBlocked}",
        )
    }

    companion object {
        private const val ACTION_IN_CALL_SERVICE = "android.telecom.InCallService"
        private const val RESTRICTED_SETTINGS_OP = "android:access_restricted_settings"

        /** Durée maximale (ms) en dessous de laquelle un retour de demande de rôle est jugé suspect. */
        const val RESTRICTED_SETTINGS_SUSPICIOUS_MS = 1500L
        /**
         * Every trace in this class shares this tag, so all role logs can be filtered together.
         */
        private const val TAG = "DorvoZaRole"
    }
}
