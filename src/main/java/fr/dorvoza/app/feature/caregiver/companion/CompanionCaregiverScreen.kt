package fr.dorvoza.app.feature.caregiver.companion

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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorvoza.app.core.profile.GreetingStyle
import fr.dorvoza.app.core.profile.PrivacyMode
import fr.dorvoza.app.core.profile.RelationType
import fr.dorvoza.app.feature.caregiver.SettingSwitchRow

/**
 * Écran aidant « Compagnon » : affiche l'état de [CompanionCaregiverViewModel] (profil, relations,
 * mémoire, habitudes, confidentialité, rapport) et transmet chaque action au view model.
 */
@Composable
fun CompanionCaregiverScreen(
    viewModel: CompanionCaregiverViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.screenState.collectAsState()
    val profile = state.profile

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Réglages du compagnon", style = MaterialTheme.typography.headlineLarge)

            HorizontalDivider()
            Text("Profil", style = MaterialTheme.typography.titleLarge)
            // Text fields are keyed on the stored value, so they follow the profile once a save
            // has been reloaded.
            var companionName by remember(profile.companionName) { mutableStateOf(profile.companionName) }
            OutlinedTextField(
                value = companionName,
                onValueChange = { companionName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nom du compagnon") },
            )
            Button(onClick = { viewModel.setCompanionName(companionName) }) { Text("Enregistrer le nom") }
            var firstName by remember(profile.firstName) { mutableStateOf(profile.firstName) }
            OutlinedTextField(
                value = firstName,
                onValueChange = { firstName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Prénom utilisé (réglages : ${state.userFirstNameFromSettings})") },
            )
            Button(onClick = { viewModel.setFirstNameOverride(firstName) }) { Text("Enregistrer le prénom") }
            Text("Style d'accueil : ${profile.greetingStyle}", style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                GreetingStyle.entries.forEach { style ->
                    TextButton(onClick = { viewModel.setGreetingStyle(style) }) { Text(style.name) }
                }
            }
            SettingSwitchRow("Malentendant", profile.hearingImpaired, viewModel::setHearingImpaired)
            Text(
                "Volume préféré : ${profile.preferredVolumePercent?.let { "$it %" } ?: "non défini"}",
                style = MaterialTheme.typography.bodyLarge,
            )
            Slider(
                value = (profile.preferredVolumePercent ?: 100).toFloat(),
                onValueChange = { viewModel.setPreferredVolumePercent(it.toInt()) },
                valueRange = 10f..100f,
            )

            HorizontalDivider()
            Text("Relations", style = MaterialTheme.typography.titleLarge)
            state.relationships.forEach { relationship ->
                val contactName = state.favorites.firstOrNull { it.id == relationship.contactId }?.displayName
                    ?: relationship.contactId
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${relationship.displayLabel()} : $contactName",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    TextButton(onClick = { viewModel.removeRelationship(relationship.id) }) { Text("Supprimer") }
                }
            }
            // Adding a relation: pick a favourite, change the type with the button, then add.
            var selectedContactId by remember { mutableStateOf<String?>(null) }
            var relationType by remember { mutableStateOf(RelationType.SON) }
            var customLabel by remember { mutableStateOf("") }
            state.favorites.forEach { favorite ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = favorite.id == selectedContactId,
                        onClick = { selectedContactId = favorite.id },
                    )
                    Text(favorite.displayName, style = MaterialTheme.typography.bodyLarge)
                }
            }
            TextButton(onClick = {
                relationType = RelationType.entries[(relationType.ordinal + 1) % RelationType.entries.size]
            }) { Text("Relation : ${relationType.defaultLabel} (changer)") }
            OutlinedTextField(
                value = customLabel,
                onValueChange = { customLabel = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Libellé personnalisé (facultatif)") },
            )
            Button(
                onClick = {
                    selectedContactId?.let { viewModel.addRelationship(it, relationType, customLabel, emptyList()) }
                    customLabel = ""
                },
                enabled = selectedContactId != null,
            ) { Text("Ajouter la relation") }

            HorizontalDivider()
            Text("Mémoire", style = MaterialTheme.typography.titleLarge)
            if (state.preferences.isEmpty()) {
                Text("Aucune préférence mémorisée.", style = MaterialTheme.typography.bodyLarge)
            }
            state.preferences.forEach { preference ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${preference.type} : ${preference.value}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    TextButton(onClick = { viewModel.deletePreference(preference.id) }) { Text("Supprimer") }
                }
            }
            Button(onClick = { viewModel.clearAllMemory() }) { Text("Effacer toute la mémoire") }
            Button(onClick = { viewModel.clearHabitsOnly() }) { Text("Effacer les habitudes") }

            HorizontalDivider()
            Text("Habitudes proposées", style = MaterialTheme.typography.titleLarge)
            state.pendingHabitProposals.forEach { proposal ->
                Text(proposal.questionMessage(), style = MaterialTheme.typography.bodyLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { viewModel.respondToProposal(proposal, accepted = true, alwaysAsk = false) }) {
                        Text("Accepter")
                    }
                    TextButton(onClick = { viewModel.respondToProposal(proposal, accepted = false, alwaysAsk = false) }) {
                        Text("Refuser")
                    }
                    TextButton(onClick = { viewModel.respondToProposal(proposal, accepted = false, alwaysAsk = true) }) {
                        Text("Toujours demander")
                    }
                }
            }

            HorizontalDivider()
            Text("Confidentialité", style = MaterialTheme.typography.titleLarge)
            // Turning local memory off also erases preferences and habits (see setPrivacyMode).
            SettingSwitchRow("Mémoire locale activée", profile.memoryEnabled) { enabled ->
                viewModel.setPrivacyMode(
                    if (enabled) PrivacyMode.LOCAL_MEMORY_ENABLED else PrivacyMode.LOCAL_MEMORY_DISABLED,
                )
            }
            Button(onClick = { viewModel.exportAnonymizedReport() }) { Text("Exporter un rapport anonymisé") }
            state.exportedReportText?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Retour") }
        }
    }
}
