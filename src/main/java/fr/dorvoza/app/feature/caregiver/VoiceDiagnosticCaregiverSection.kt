/*
 * Draws a caregiver-facing voice diagnostic panel as a stateless composable: every action is a
 * callback hoisted to the caller, and the panel only displays the data it is given. The seven
 * action buttons are always shown. The diagnostic details and the exported report each appear only
 * when their nullable argument is non-null, so the caller controls what shows by passing or
 * clearing these values.
 */
package fr.dorvoza.app.feature.caregiver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.dorvoza.app.core.speech.SpeechErrorCodes
import fr.dorvoza.app.core.speech.VoiceDiagnosticResult

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Caregiver-only voice diagnostic section: test actions, details of the
 * latest diagnostic and the exported report, when available.
 */
@Composable
fun VoiceDiagnosticCaregiverSection(
    diagnostic: VoiceDiagnosticResult?,
    reportText: String?,
    onTestMicrophone: () -> Unit,
    onTestRecognition: () -> Unit,
    onTestHoldToTalk: () -> Unit,
    onOpenIsolatedSpeechTest: () -> Unit = {},
    onRefreshDiagnostic: () -> Unit,
    onRestartVoiceService: () -> Unit,
    onExportReport: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The divider sits at the top of the column, marking this section off from whatever
        // content the caller places above it.
        HorizontalDivider()
        Text("Diagnostic vocal", style = MaterialTheme.typography.titleLarge)
        Text(
            "Réservé à l'aidant. Le père n'entend jamais ces détails techniques.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // onOpenIsolatedSpeechTest defaults to a no-op, so when a caller omits it this button
        // still renders and clicking it does nothing.
        Button(onClick = onOpenIsolatedSpeechTest, modifier = Modifier.fillMaxWidth()) {
            Text("Ouvrir le test vocal isolé")
        }
        Button(onClick = onTestMicrophone, modifier = Modifier.fillMaxWidth()) {
            Text("Tester le micro")
        }
        Button(onClick = onTestRecognition, modifier = Modifier.fillMaxWidth()) {
            Text("Tester la reconnaissance vocale")
        }
        Button(onClick = onTestHoldToTalk, modifier = Modifier.fillMaxWidth()) {
            Text("Tester hold-to-talk")
        }
        OutlinedButton(onClick = onRefreshDiagnostic, modifier = Modifier.fillMaxWidth()) {
            Text("Actualiser le diagnostic")
        }
        OutlinedButton(onClick = onRestartVoiceService, modifier = Modifier.fillMaxWidth()) {
            Text("Redémarrer le service vocal")
        }
        OutlinedButton(onClick = onExportReport, modifier = Modifier.fillMaxWidth()) {
            Text("Exporter le rapport")
        }

        // Everything below is skipped while no diagnostic exists yet, leaving only the title and
        // buttons.
        diagnostic?.let { result ->
            val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE)
            Text(
                "Date du dernier test : ${formatter.format(Date(result.checkedAtEpochMs))}",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text("Permission micro : ${result.permissionGranted.yn()}")
            Text("AppOps micro : ${result.appOpAllowed.yn()}")
            Text("Accès global micro : ${result.globalMicEnabled.yn()}")
            Text("Moteur standard : ${result.standardRecognizerAvailable.yn()}")
            Text("Moteur local : ${result.onDeviceRecognizerAvailable.yn()}")
            Text("Moteur choisi : ${result.selectedRecognizerType}")
            Text("Recognizer créé : ${result.recognizerCreated.yn()}")
            Text("onReadyForSpeech : ${result.readyForSpeechReceived.yn()}")
            Text("onBeginningOfSpeech : ${result.beginningOfSpeechReceived.yn()}")
            Text("Résultat partiel : ${result.partialResultReceived.yn()}")
            Text("Résultat final : ${result.finalResultReceived.yn()}")
            // A null lastErrorCode shows "aucune", and a null message shows "-". A present code is
            // passed through SpeechErrorCodes.format, so both the label and the message can appear
            // on the same line.
            val errorLabel = result.lastErrorCode?.let { SpeechErrorCodes.format(it) } ?: "aucune"
            Text("Dernière erreur : $errorLabel — ${result.lastErrorMessage ?: "-"}")
            // Null timings keep the unit, so a missing value reads "- ms", while startToReadyMs =
            // 420 reads "420 ms".
            Text("Temps démarrage → ready : ${result.startToReadyMs ?: "-"} ms")
            Text("Temps démarrage → résultat : ${result.startToResultMs ?: "-"} ms")
            Text("Tentatives : ${result.attemptCount}")
            Text(
                "Récupération : tentée=${result.recoveryAttempted.yn()} ok=${result.recoverySucceeded.yn()}",
            )
            // availability and selectedRecognizerType are interpolated through their toString
            // output.
            Text("État : ${result.availability}")
        }

        // The report text is shown as-is in small type, with no truncation.
        reportText?.let { report ->
            Text("Rapport exporté :", style = MaterialTheme.typography.titleMedium)
            Text(report, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Maps true to "oui" and false to "non" for the yes/no flags in the diagnostic list.
 */
private fun Boolean.yn() = if (this) "oui" else "non"
