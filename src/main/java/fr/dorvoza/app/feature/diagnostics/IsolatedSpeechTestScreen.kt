/*
 * Renders a diagnostics screen that drives the view model's isolated speech test and shows its
 * live state. Button clicks go to startIsolatedTest and stop. The screen re-reads uiState on each
 * emission to show phase, transcript, last error and log, and leaving the screen calls stop.
 */
package fr.dorvoza.app.feature.diagnostics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun IsolatedSpeechTestScreen(
    viewModel: IsolatedSpeechTestViewModel,
    onBack: () -> Unit,
) {
    // Delegated state: each new uiState value triggers recomposition, so every field below
    // reflects the latest emission.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on Unit, the effect is set up once when the screen enters composition. Its onDispose
    // calls stop when the screen leaves, for example after Retour navigates away, even if the user
    // never pressed Stop.
    DisposableEffect(Unit) {
        onDispose { viewModel.stop() }
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Test vocal isolé",
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                text = "Aucun geste Hold-to-Talk. Stop TTS → micro → vibration = prêt → « Quelle heure est-il ? »",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Disabled while uiState.running is true, so a second start cannot be issued mid-test;
            // the Stop button below has no enabled condition.
            Button(
                onClick = { viewModel.startIsolatedTest() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.running,
            ) { Text("Démarrer test voix") }
            OutlinedButton(
                onClick = { viewModel.stop() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Stop") }
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Retour") }
            Text(
                text = "État : ${uiState.phase}",
                style = MaterialTheme.typography.titleMedium,
            )
            // ifBlank treats empty or whitespace-only text as absent, so an empty transcript shows
            // a dash instead of nothing; the error and log lines use the same pattern.
            Text(
                text = "Transcription : ${uiState.transcript.ifBlank { "—" }}",
            )
            Text(
                text = "Dernière erreur : ${uiState.lastError.ifBlank { "aucune" }}",
            )
            Text(
                text = "Journal :",
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = uiState.log.ifBlank { "—" },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
