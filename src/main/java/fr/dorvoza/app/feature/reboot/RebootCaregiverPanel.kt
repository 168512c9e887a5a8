/*
 * Builds a scrollable diagnostic screen from a dialer-role report and an exit-gesture decision
 * that the caller supplies, and passes three button presses back through callbacks. Apart from the
 * remembered scroll position, the composable keeps no state of its own. Every text is recomputed
 * from the arguments on each recomposition, so the screen changes after a retry only if the caller
 * passes in a new report. Dividers split the content into four parts: role status with its
 * actions, permission grants, the exit shortcut, and package identity.
 */
package fr.dorvoza.app.feature.reboot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorvoza.app.core.hardware.ExitGestureMode
import fr.dorvoza.app.core.hardware.ExitGestureModeDecision
import fr.dorvoza.app.core.telecom.DialerRoleDiagnostics

/**
 * Caregiver-only diagnostic and fallback panel.
 *
 * Shows the Dialer role diagnostic, the permission state and the active exit
 * shortcut, and offers a retry of the Dialer role request and a restore of
 * the Samsung default Dialer.
 */
@Composable
fun RebootCaregiverPanel(
    report: DialerRoleDiagnostics.Report,
    exitModeDecision: ExitGestureModeDecision,
    onRetryDialerRole: () -> Unit,
    onRestoreSamsungDialer: () -> Unit,
    onBack: () -> Unit,
) {
    // The Scaffold insets and then the fixed 20.dp margin are applied before verticalScroll, so
    // the margins stay in place while the content scrolls inside them.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(text = "Espace Aidant — Allô Papa reboot-010e",
                style = MaterialTheme.typography.headlineSmall)
            Text(
                text = "Ce panneau ne sert jamais au père : il est réservé à une personne voyante.",
                style = MaterialTheme.typography.bodySmall,
            )

            HorizontalDivider()

            Text(text = "Rôle Téléphone (Dialer)", style = MaterialTheme.typography.titleMedium)
            // The yes/no answer comes only from isRoleHeld and not from the package name shown
            // below.
            Text(
                text = if (report.isRoleHeld) "Détenu par Allô Papa : oui." else "Détenu par Allô Papa : non.",
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = "Disponible sur cet appareil (isRoleAvailable) : ${if (report.isRoleAvailable) "oui" else "non"}",
                style = MaterialTheme.typography.bodyLarge,
            )
            // A null default-dialer package is shown as "inconnue" instead of an empty string.
            Text(
                text = "Application Téléphone actuelle (TelecomManager) : " +
                    (report.currentDefaultDialerPackage ?: "inconnue"),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The eligible flag is printed as its raw value, for example "DIALER_ELIGIBLE =
            // false", so it can be compared literally with other diagnostics.
            Text(
                text = "DIALER_ELIGIBLE = ${report.eligibility.eligible}",
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = "Raison : ${report.eligibility.reason}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // restrictedSettingsBlocked is a nullable Boolean. The when covers true, false and
            // null, which makes it exhaustive with no else branch. Only true shows the steps to
            // allow restricted settings and then press the retry button.
            Text(
                text = when (report.restrictedSettingsBlocked) {
                    true ->
                        "Cause probable : Android bloque cette application pour « Paramètres " +
                            "restreints » (installation hors magasin de confiance). Ouvrez " +
                            "Réglages > Applications > Allô Papa > menu (⋮, en haut à droite) > " +
                            "« Autoriser les paramètres restreints », confirmez avec le code de " +
                            "l'appareil, puis revenez ici et appuyez sur Réessayer."
                    false -> "Aucun blocage « Paramètres restreints » détecté pour cette application."
                    null -> "Blocage « Paramètres restreints » non déterminable sur cette version d'Android."
                },
                style = MaterialTheme.typography.bodyMedium,
            )

            // Pressing this only invokes the callback. The texts above stay as they are until the
            // caller recomposes with a fresh report.
            Button(onClick = onRetryDialerRole, modifier = Modifier.fillMaxWidth()) {
                Text("Réessayer")
            }
            // Like retry, this only forwards the press. Any change of default dialer is up to the
            // callback.
            Button(onClick = onRestoreSamsungDialer, modifier = Modifier.fillMaxWidth()) {
                Text("Restaurer le Téléphone Samsung")
            }

            HorizontalDivider()

            Text(text = "Permissions", style = MaterialTheme.typography.titleMedium)
            // Each permission line maps its boolean to "accordée" or "refusée"; there is no third
            // state for permissions not yet requested.
            Text(
                text = "Téléphone (CALL_PHONE) : " + if (report.callPhonePermissionGranted) "accordée" else "refusée",
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = "État téléphonique (READ_PHONE_STATE) : " +
                    if (report.phoneStatePermissionGranted) "accordée" else "refusée",
                style = MaterialTheme.typography.bodyLarge,
            )

            HorizontalDivider()

            Text(text = "Sortie rapide (section 6/7)", style = MaterialTheme.typography.titleMedium)
            // The mode is turned into a label by exitModeLabel, while the decision's reason string
            // is shown unchanged on the next line.
            Text(
                text = "Raccourci de sortie actif : ${exitModeLabel(exitModeDecision.mode)}",
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = exitModeDecision.reason,
                style = MaterialTheme.typography.bodyMedium,
            )

            HorizontalDivider()

            // A null installer package is shown as "inconnu", so the line always renders.
            Text(
                text = "Package : ${report.ownPackageName} · Installateur : ${report.installerPackageName ?: "inconnu"}",
                style = MaterialTheme.typography.bodySmall,
            )

            // A text button is used here so that going back looks less prominent than the two role
            // actions.
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("Retour")
            }
        }
    }
}

/**
 * The when is an expression with no else branch, so it compiles only while these two cases cover
 * every ExitGestureMode value. Adding a mode therefore needs a label here.
 */
private fun exitModeLabel(mode: ExitGestureMode): String = when (mode) {
    ExitGestureMode.DUAL_VOLUME_KEYS -> "Deux touches de volume"
    ExitGestureMode.SINGLE_VOLUME_KEY_FALLBACK -> "Volume + seul"
}
