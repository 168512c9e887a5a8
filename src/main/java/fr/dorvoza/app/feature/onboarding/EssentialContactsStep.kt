/*
 * Draws the onboarding step where the user picks a primary contact and sets up a caregiver (help)
 * contact, built entirely from the given ExpressOnboardingUiState. No local state is kept: every
 * edit goes out through a callback, so the screen only changes once the caller passes a new state
 * back in. The caregiver section switches on CaregiverSetupMode between a system contact list with
 * per-row radio buttons, manual name and phone fields, or putting it off. canFinishContacts reads
 * the same state to enable the finish button, and the two private composables are stateless pieces
 * driven by their arguments.
 */
package fr.dorvoza.app.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import fr.dorvoza.app.core.contacts.SystemContactSummary

/**
 * Top-level screen for the step; the search field, list, mode buttons and manual fields all read
 * from state and report changes through the matching callback.
 */
@Composable
fun EssentialContactsStep(
    state: ExpressOnboardingUiState,
    onSearchChanged: (String) -> Unit,
    onPrimarySelected: (SystemContactSummary) -> Unit,
    onHelpSelected: (SystemContactSummary) -> Unit,
    onCaregiverModeChanged: (CaregiverSetupMode) -> Unit,
    onManualNameChanged: (String) -> Unit,
    onManualPhoneChanged: (String) -> Unit,
    onManualWhatsAppChanged: (String) -> Unit,
    onManualUsePhoneForWhatsAppChanged: (Boolean) -> Unit,
    onConfigureLater: () -> Unit,
    onFinish: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Contacts essentiels", style = MaterialTheme.typography.headlineLarge)
        Text("Contact principal", style = MaterialTheme.typography.titleLarge)
        Text(
            "Choisissez un contact existant ou configurez plus tard.",
            style = MaterialTheme.typography.bodyLarge
        )
        OutlinedTextField(
            value = state.contactsSearchQuery,
            onValueChange = onSearchChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Rechercher un contact") }
        )
        // The primary selection is held apart from systemContacts, so its name stays visible even
        // when the search no longer lists that contact.
        state.primaryContactSelection?.let { selected ->
            Text("Contact principal : ${selected.displayName}", style = MaterialTheme.typography.bodyLarge)
        }

        if (state.systemContacts.isEmpty()) {
            Text(
                "Aucun contact trouvé dans le répertoire du téléphone. Vous pouvez saisir un aidant manuellement ou configurer plus tard.",
                style = MaterialTheme.typography.bodyLarge
            )
        } else {
            // Caps the list at 220dp and lets it scroll inside, so the caregiver section below
            // stays reachable with a long address book.
            LazyColumn(
                modifier = Modifier.heightIn(max = 220.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Rows are keyed by contactId, so selection highlighting follows the contact as
                // the search reorders the list; Compose's lazy lists reject duplicate keys.
                items(
                    state.systemContacts,
                    key = { it.contactId }
                ) { item ->
                    SystemContactRow(
                        contact = item,
                        isPrimary = item.contactId == state.primaryContactSelection?.contactId,
                        isHelp = item.contactId == state.helpContactSelection?.contactId,
                        showHelpChoice = state.caregiverSetupMode == CaregiverSetupMode.SYSTEM_CONTACT && !state.helpContactSameAsPrimary,
                        onSelectPrimary = { onPrimarySelected(item) },
                        onSelectHelp = { onHelpSelected(item) }
                    )
                }
            }
        }

        Text("Contact aidant", style = MaterialTheme.typography.titleLarge)
        Text(
            "Choisissez un contact existant ou saisissez directement un numéro.",
            style = MaterialTheme.typography.bodyLarge
        )

        val caregiverMode = state.caregiverSetupMode
        // Highlighted for both SYSTEM_CONTACT and SAME_AS_PRIMARY, since reusing the primary is a
        // sub-choice of picking from contacts; a click sends SYSTEM_CONTACT in either case.
        CaregiverModeButton(
            selected = caregiverMode == CaregiverSetupMode.SYSTEM_CONTACT || caregiverMode == CaregiverSetupMode.SAME_AS_PRIMARY,
            label = "CHOISIR DANS MES CONTACTS",
            onClick = { onCaregiverModeChanged(CaregiverSetupMode.SYSTEM_CONTACT) }
        )
        CaregiverModeButton(
            selected = caregiverMode == CaregiverSetupMode.MANUAL_NUMBER,
            label = "SAISIR UN NUMÉRO",
            onClick = { onCaregiverModeChanged(CaregiverSetupMode.MANUAL_NUMBER) }
        )
        CaregiverModeButton(
            selected = caregiverMode == CaregiverSetupMode.CONFIGURE_LATER,
            label = "CONFIGURER PLUS TARD",
            onClick = { onCaregiverModeChanged(CaregiverSetupMode.CONFIGURE_LATER) }
        )

        // The checkbox sends SAME_AS_PRIMARY when checked; once the state takes that mode, this
        // whole block stops being drawn, and the first mode button is the way back.
        if (caregiverMode == CaregiverSetupMode.SYSTEM_CONTACT) {
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(
                    checked = state.helpContactSameAsPrimary,
                    onCheckedChange = { checked ->
                        onCaregiverModeChanged(
                            if (checked) CaregiverSetupMode.SAME_AS_PRIMARY else CaregiverSetupMode.SYSTEM_CONTACT
                        )
                    }
                )
                Text(
                    "Utiliser le même contact pour l'aide",
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            if (!state.helpContactSameAsPrimary) {
                state.helpContactSelection?.let { selected ->
                    Text("Contact d'aide : ${selected.displayName}", style = MaterialTheme.typography.bodyLarge)
                }
            }
        }

        if (caregiverMode == CaregiverSetupMode.MANUAL_NUMBER) {
            OutlinedTextField(
                value = state.manualCaregiverName,
                onValueChange = onManualNameChanged,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nom") },
                placeholder = { Text("Papa, ma fille, mon aidant…") }
            )
            // The error text comes from state and is not computed here; when
            // manualCaregiverPhoneError is null the field is not marked and the supporting slot
            // shows nothing.
            OutlinedTextField(
                value = state.manualCaregiverPhone,
                onValueChange = onManualPhoneChanged,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Numéro du principal") },
                isError = state.manualCaregiverPhoneError != null,
                supportingText = { state.manualCaregiverPhoneError?.let { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )

            Row(verticalAlignment = Alignment.Top) {
                Checkbox(
                    checked = state.manualCaregiverUsePhoneForWhatsApp,
                    onCheckedChange = onManualUsePhoneForWhatsAppChanged
                )
                Text(
                    "Utiliser aussi ce numéro pour WhatsApp",
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // Hiding the WhatsApp field leaves manualCaregiverWhatsApp untouched in state; nothing
            // here clears it.
            if (!state.manualCaregiverUsePhoneForWhatsApp) {
                OutlinedTextField(
                    value = state.manualCaregiverWhatsApp,
                    onValueChange = onManualWhatsAppChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("WhatsApp (optionnel)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            // TERMINER is enabled only when canFinishContacts passes; onFinish receives no
            // arguments and must read everything from the caller's own state.
            Button(
                onClick = onFinish,
                modifier = Modifier.fillMaxWidth(),
                enabled = canFinishContacts(state)
            ) { Text("TERMINER") }
            // Always enabled, unlike TERMINER, so the user can leave the step with nothing
            // selected.
            TextButton(onClick = onConfigureLater, modifier = Modifier.fillMaxWidth()) {
                Text("Configurer plus tard")
            }
        }
    }
}

/**
 * Decides whether the current selections are complete enough to finish, judged per caregiver mode.
 */
private fun canFinishContacts(state: ExpressOnboardingUiState): Boolean {
    // Required in every mode except MANUAL_NUMBER, which can finish without a primary contact.
    val hasPrimary = state.primaryContactSelection != null
    return when (state.caregiverSetupMode) {
        // A phone of "  " is blank and fails; a non-blank number passes only once the caller has
        // cleared manualCaregiverPhoneError.
        CaregiverSetupMode.MANUAL_NUMBER -> state.manualCaregiverPhone.isNotBlank() && state.manualCaregiverPhoneError == null
        // Example: with a primary chosen, help not chosen and the checkbox off, this gives false;
        // picking an Aidant radio, or checking the box, makes it true.
        CaregiverSetupMode.SYSTEM_CONTACT -> hasPrimary && (state.helpContactSameAsPrimary || state.helpContactSelection != null)
        // The when is used as a value, so it must cover every CaregiverSetupMode; adding a mode
        // will not compile until it is handled here.
        CaregiverSetupMode.CONFIGURE_LATER, CaregiverSetupMode.SAME_AS_PRIMARY -> hasPrimary
    }
}

/**
 * One mode choice drawn as a full-width button; filled when selected, outlined otherwise.
 */
@Composable
private fun CaregiverModeButton(
    selected: Boolean,
    label: String,
    onClick: () -> Unit
) {
    // Both variants call onClick, so tapping the mode that is already selected sends it again.
    if (selected) {
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(label)
        }
    } else {
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(label)
        }
    }
}

/**
 * One contact card showing name and number, with a Principal radio and, when showHelpChoice is
 * set, an Aidant radio.
 */
@Composable
private fun SystemContactRow(
    contact: SystemContactSummary,
    isPrimary: Boolean,
    isHelp: Boolean,
    showHelpChoice: Boolean,
    onSelectPrimary: () -> Unit,
    onSelectHelp: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(12.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(modifier = Modifier.padding(end = 8.dp)) {
                Text(contact.displayName, style = MaterialTheme.typography.titleMedium)
                Text(contact.phoneNumber, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // isPrimary and isHelp are worked out separately by the caller, so the same contact can
        // show both radios selected.
        Row(
            modifier = Modifier.padding(start = 12.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            RadioButton(selected = isPrimary, onClick = onSelectPrimary)
            Text(
                "Principal",
                modifier = Modifier.padding(end = 12.dp, top = 12.dp)
            )
            // Hidden outside SYSTEM_CONTACT or when the help contact is tied to the primary, so a
            // help selection can then only be changed from the list while picking separately.
            if (showHelpChoice) {
                RadioButton(selected = isHelp, onClick = onSelectHelp)
                Text("Aidant", modifier = Modifier.padding(top = 12.dp))
            }
        }
    }
}
