/*
 * Shows a read-only diagnostics page built entirely from the caller's arguments: role and WhatsApp
 * flags as sentences, one row per permission entry, and one block per volume-key context. The only
 * state the composable keeps is its scroll position. Refreshing and leaving go back to the caller
 * through the two callbacks, so the page changes only when the caller supplies new values. Two
 * private helpers turn enum values into French labels, and a permission with no label shows its
 * raw enum name.
 */
package fr.dorvoza.app.feature.diagnostics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorvoza.app.core.hardware.VolumeKeyContextSupport
import fr.dorvoza.app.core.hardware.VolumeKeySupportLevel
import fr.dorvoza.app.core.permissions.PermissionCoordinator

/**
 * Permission rows and volume-key blocks appear in the iteration order of the map and list passed
 * in. An empty map or list leaves only that section's heading on the page.
 */
@Composable
fun DiagnosticsScreen(
    permissions: Map<PermissionCoordinator.AppPermission, Boolean>,
    dialerRoleGranted: Boolean,
    homeRoleGranted: Boolean,
    volumeKeyContexts: List<VolumeKeyContextSupport>,
    whatsAppAvailable: Boolean,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {

    // In the modifier chain below, padding comes before verticalScroll, so the scaffold insets and
    // the 20dp margin stay fixed while the content scrolls inside them.
    Scaffold { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = "Permissions et état système",
                style = MaterialTheme.typography.headlineLarge
            )
            Text(
                text = if (dialerRoleGranted) "Rôle Téléphone par défaut : accordé." else "Rôle Téléphone par défaut : non accordé.",
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                text = if (homeRoleGranted) "Rôle Écran d'accueil par défaut : accordé." else "Rôle Écran d'accueil par défaut : non accordé.",
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                text = if (whatsAppAvailable) "WhatsApp détecté sur cet appareil." else "WhatsApp non détecté sur cet appareil.",
                style = MaterialTheme.typography.bodyLarge
            )
            HorizontalDivider()
            Text(text = "Permissions", style = MaterialTheme.typography.titleLarge)
            // Each entry becomes one label/status row, and the granted flag picks "Accordée" or
            // "Refusée".
            permissions.forEach { (permission, granted) ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // If a permission is missing from permissionLabels, its enum constant name is
                    // shown instead, so a newly added permission still shows up.
                    val label = permissionLabels[permission] ?: permission.name
                    // weight(1f) gives the label all the width left after the status text, so a
                    // long label wraps and the status stays at the right edge.
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        text = if (granted) "Accordée" else "Refusée",
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            HorizontalDivider()
            Text(text = "Compatibilité Volume+ (section 8)", style = MaterialTheme.typography.titleLarge)
            // Each context shows a label and level row, with the context's note in smaller text
            // underneath.
            volumeKeyContexts.forEach { context ->
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = context.contextLabel,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyLarge
                        )
                        Text(text = levelLabel(context.level), style = MaterialTheme.typography.bodyLarge)
                    }
                    Text(text = context.note, style = MaterialTheme.typography.bodySmall)
                }
            }
            // This only calls onRefresh, and the values shown update only once the caller
            // recomposes this screen with new arguments.
            Button(onClick = onRefresh) { Text("Actualiser le diagnostic") }
            TextButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Retour au menu") }
        }
    }
}

/**
 * This only covers the permissions listed here, and any other key falls back to its enum name.
 */
private val permissionLabels = mapOf(
    PermissionCoordinator.AppPermission.MICROPHONE to "Microphone (pour comprendre vos commandes vocales)",
    PermissionCoordinator.AppPermission.CONTACTS to "Contacts (pour importer un favori depuis votre répertoire)",
    PermissionCoordinator.AppPermission.CALL_PHONE to "Téléphone (pour lancer un appel)",
    PermissionCoordinator.AppPermission.PHONE_STATE to "État du téléphone (pour suivre les appels en cours)",
    PermissionCoordinator.AppPermission.NOTIFICATIONS to "Notifications (pour afficher l'appel entrant)"
)

/**
 * The when has no else branch, so adding a constant to VolumeKeySupportLevel stops this from
 * compiling until that constant gets a label.
 */
private fun levelLabel(level: VolumeKeySupportLevel): String = when (level) {
    VolumeKeySupportLevel.SUPPORTED -> "Supporté"
    VolumeKeySupportLevel.NOT_SUPPORTED -> "Non supporté"
    VolumeKeySupportLevel.UNTESTED -> "Non testé"
}
