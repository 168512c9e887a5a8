/*
 * Shows a caregiver screen that reports whether the app holds the home-screen and phone-dialer
 * roles, and lets the user request each one. The status labels read the view model's screenState.
 * Each request button asks the view model for an intent and starts it through its own
 * activity-result launcher. When the system dialog returns, the launcher calls refreshDeviceState,
 * so the labels come from the device's actual state rather than from the dialog's outcome. Leaving
 * the app and going back are handed off to the view model and to the onBack callback.
 */
package fr.dorvoza.app.feature.caregiver

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LauncherSettingsScreen(
    viewModel: CaregiverSettingsViewModel,
    onBack: () -> Unit
) {
    // Collected as Compose state, so each new screenState value recomposes the role labels and the
    // availability notice below.
    val state by viewModel.screenState.collectAsState()
    // The result code is ignored: refreshing after any return, including a cancel, keeps the shown
    // role status in step with the device.
    val homeRoleLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { viewModel.refreshDeviceState() }
    )
    // A launcher separate from the home one, kept across recompositions by
    // rememberLauncherForActivityResult.
    val dialerRoleLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { viewModel.refreshDeviceState() }
    )

    // The Scaffold's inner padding is applied first, then a fixed 20 dp margin, and the column
    // scrolls so every section stays reachable on small screens.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Lanceur (launcher) Allô Papa OS",
                style = MaterialTheme.typography.headlineLarge
            )

            // Explication honnête du launcher
            Text(
                "Allô Papa ne désinstalle et ne désactive jamais le launcher habituel du téléphone " +
                "(One UI Home, Pixel Launcher, etc.). Android exige toujours une confirmation " +
                "visuelle pour changer d'écran d'accueil : ce choix reste entièrement entre vos mains.",
                style = MaterialTheme.typography.bodyLarge
            )

            HorizontalDivider()

            // Section écran d'accueil HOME
            Text(
                if (state.homeRoleGranted) "Écran d'accueil : Allô Papa (actif)"
                else "Écran d'accueil : autre application",
                style = MaterialTheme.typography.titleLarge
            )
            // This is only a notice: the request button below is still shown and clickable.
            if (!state.homeRoleAvailable) {
                Text(
                    "Le rôle HOME n'est pas disponible sur cet appareil (Android trop ancien).",
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // If the view model returns a null intent, nothing is launched, so no dialog opens and
            // no refresh follows.
            Button(
                onClick = {
                    viewModel.createHomeRoleRequestIntent()?.let { intent ->
                        homeRoleLauncher.launch(intent)
                    }
                }
            ) { Text("Définir Allô Papa comme écran d'accueil") }

            // The exit is left entirely to the view model; this screen itself neither finishes nor
            // navigates.
            Button(
                onClick = { viewModel.openClassicAndroidExit() }
            ) { Text("Quitter complètement Allô Papa OS") }

            HorizontalDivider()

            // Section application Téléphone (DIALER)
            Text(
                if (state.dialerRoleGranted) "Application Téléphone : Allô Papa (actif)"
                else "Application Téléphone : autre application",
                style = MaterialTheme.typography.titleLarge
            )
            // Same null handling as the home button, but this section has no availability notice.
            Button(
                onClick = {
                    viewModel.createDialerRoleRequestIntent()?.let { intent ->
                        dialerRoleLauncher.launch(intent)
                    }
                }
            ) { Text("Définir Allô Papa comme application Téléphone") }

            HorizontalDivider()

            Text(
                "Réactivation : une fois le rôle repris, relancez Allô Papa. " +
                    "Vous entendrez : « Allô Papa est activé. Bonjour, je vous écoute. »",
                style = MaterialTheme.typography.bodyLarge
            )

            // Unlike the buttons above, this one spans the full width.
            TextButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Retour") }
        }
    }
}
