package fr.dorvoza.app.core.diagnostics

import fr.dorvoza.app.core.permissions.PermissionCoordinator

/**
 * Light diagnostic report. It must never contain personal data (no contact
 * names, no phone numbers): only technical facts about the device and app
 * state.
 */
data class DiagnosticsReport(
    val appVersion: String,
    val androidVersion: String,
    val sdkInt: Int,
    val deviceManufacturer: String,
    val deviceModel: String,
    val isDefaultDialer: Boolean,
    val speechRecognitionAvailable: Boolean,
    val usingOnDeviceSpeechEngine: Boolean,
    val permissions: Map<PermissionCoordinator.AppPermission, Boolean>,
    val favoriteContactsCount: Int,
    val onboardingCompleted: Boolean
) {
    /**
     * Human readable text summary, suitable to copy/paste for support. No
     * personal data is included.
     */
    fun toShareableText(): String {
        // Every field is rendered, so a new field that could hold personal data breaks the promise
        // printed at the end.
        return buildString {
            appendLine("Rapport de diagnostic Allô Papa")
            appendLine("--------------------------------")
            appendLine("Version de l'application : $appVersion")
            appendLine("Version Android : $androidVersion (API $sdkInt)")
            appendLine("Appareil : $deviceManufacturer $deviceModel")
            appendLine("Application Téléphone par défaut : ${if (isDefaultDialer) "oui" else "non"}")
            appendLine("Reconnaissance vocale disponible : ${if (speechRecognitionAvailable) "oui" else "non"}")
            appendLine("Moteur de reconnaissance embarqué utilisé : ${if (usingOnDeviceSpeechEngine) "oui" else "non"}")
            appendLine("Installation initiale terminée : ${if (onboardingCompleted) "oui" else "non"}")
            appendLine("Nombre de contacts favoris configurés : $favoriteContactsCount")
            appendLine("Permissions :")
            // One line per entry in the snapshot map; the order follows that map's iteration
            // order, and an empty map leaves the heading with no lines under it.
            permissions.forEach { (perm, granted) ->
                appendLine("  - ${perm.name} : ${if (granted) "accordée" else "refusée"}")
            }
            // The blank line separates the facts from the closing privacy notice, so a pasted
            // report reads as two blocks.
            appendLine()
            appendLine("Ce rapport ne contient aucun nom, numéro ou contenu personnel.")
        }
    }
}
