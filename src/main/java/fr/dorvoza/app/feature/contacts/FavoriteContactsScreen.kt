/*
 * Shows the favorite contacts held in the view model's `favorites` flow and lets the user add,
 * edit, reorder, delete, mark as primary or test-announce each one. New favorites come from an
 * inline form or from a phone-directory search. Two screen-level states drive the form. `showForm`
 * decides whether it is visible, and `editingContact` decides whether a save targets an existing
 * id or creates a new entry. Rows are stateless and only forward their button taps. The form keeps
 * its own field state and hands the values back through `onSave`, which the screen turns into a
 * `saveContact` call.
 */
package fr.dorvoza.app.feature.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorvoza.app.domain.model.FavoriteContact

@Composable
fun FavoriteContactsScreen(
    viewModel: FavoriteContactsViewModel,
    onBack: () -> Unit
) {
    // `collectAsState` recomposes the screen on every emission of the flow, so the count, rows and
    // empty message all follow the view model's current list.
    val favorites by viewModel.favorites.collectAsState()
    var showForm by remember { mutableStateOf(false) }
    // A null `editingContact` means "new contact": the form opens blank and `saveContact` receives
    // a null id and a null system contact id.
    var editingContact by remember { mutableStateOf<FavoriteContact?>(null) }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The count shows favorites.size against MAX_FAVORITE_CONTACTS, which is also the
            // wording of the disabled button below.
            Text(
                text = "Contacts favoris (${favorites.size}/$MAX_FAVORITE_CONTACTS)",
                style = MaterialTheme.typography.headlineLarge
            )
            // Rows appear in the list's own order, so "Monter"/"Descendre" only show an effect
            // once the view model emits the reordered list.
            favorites.forEach { contact ->
                FavoriteContactRow(
                    contact = contact,
                    onTest = { viewModel.testAnnouncement(contact) },
                    onEdit = {
                        editingContact = contact
                        showForm = true
                    },
                    onDelete = { viewModel.remove(contact.id) },
                    onSetPrimary = { viewModel.setPrimary(contact.id) },
                    onMoveUp = { viewModel.moveUp(contact.id) },
                    onMoveDown = { viewModel.moveDown(contact.id) }
                )
            }
            if (favorites.isEmpty()) {
                Text(text = "Aucun contact favori pour l'instant.", style = MaterialTheme.typography.bodyLarge)
            }
            // `editingContact` is cleared before the form is shown, so the form opens empty even
            // if a previous edit left a contact selected.
            Button(
                onClick = {
                    editingContact = null
                    showForm = true
                },
                enabled = viewModel.canAddMore()
            ) {
                // The label uses the same `canAddMore()` check as `enabled`, so a disabled button
                // always reads as the limit message.
                Text(
                    if (viewModel.canAddMore()) {
                        "AJOUTER UN FAVORI"
                    } else {
                        "LIMITE DE $MAX_FAVORITE_CONTACTS ATTEINTE"
                    }
                )
            }
            // Import depuis le répertoire du téléphone : un toucher sur un résultat l'ajoute aux
            // favoris avec son identifiant système.
            var phonebookQuery by remember { mutableStateOf("") }
            OutlinedTextField(
                value = phonebookQuery,
                onValueChange = { phonebookQuery = it },
                label = { Text("Importer depuis le répertoire") },
                modifier = Modifier.fillMaxWidth()
            )
            // Keyed on `phonebookQuery`, the system search runs only when the query text changes,
            // not on every recomposition. A blank query such as "   " gives an empty list without
            // calling the search.
            val phonebookResults = remember(phonebookQuery) {
                if (phonebookQuery.isBlank()) emptyList() else viewModel.searchSystemContacts(phonebookQuery)
            }
            // A tap creates a new favorite with a null id, null relation, empty alias string and
            // all three flags false, carrying the system contact id. The query is then reset to
            // "", which turns the result list empty on the next composition.
            phonebookResults.forEach { summary ->
                TextButton(
                    onClick = {
                        viewModel.saveContact(
                            null,
                            summary.displayName,
                            null,
                            summary.phoneNumber,
                            "",
                            false,
                            false,
                            false,
                            summary.contactId
                        )
                        phonebookQuery = ""
                    },
                    enabled = viewModel.canAddMore()
                ) { Text("${summary.displayName} — ${summary.phoneNumber}") }
            }
            if (showForm) {
                Divider()
                // `editingContact?.systemContactId` is passed back, so editing an imported contact
                // keeps its link to the phone directory. Save hides the form. Cancel only hides it
                // and leaves `editingContact` as it was; the add button and the edit callback both
                // overwrite it before the form is shown again.
                FavoriteContactForm(
                    initial = editingContact,
                    onSave = { name, relation, phone, aliases, emergency, primary, skip ->
                        viewModel.saveContact(
                            editingContact?.id,
                            name,
                            relation,
                            phone,
                            aliases,
                            emergency,
                            primary,
                            skip,
                            editingContact?.systemContactId
                        )
                        showForm = false
                    },
                    onCancel = { showForm = false }
                )
            }
            // `onBack` is handed over unchanged; this screen does not save or discard anything
            // when leaving.
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Retour") }
        }
    }
}

/**
 * Renders one favorite as a card of text lines followed by six action buttons, each of which only
 * invokes its callback. The relation line and alias line appear only when present.
 */
@Composable
private fun FavoriteContactRow(
    contact: FavoriteContact,
    onTest: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSetPrimary: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(contact.displayName, style = MaterialTheme.typography.titleLarge)
            contact.relationLabel?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
            Text(contact.phoneNumber, style = MaterialTheme.typography.bodyLarge)
            if (contact.voiceAliases.isNotEmpty()) {
                Text(
                    "Alias vocaux : ${contact.voiceAliases.joinToString(", ")}",
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // Flags are collected in the fixed order primary, emergency, skip-confirmation. For
            // example, a primary contact with skipConfirmation yields "Contact principal • Sans
            // confirmation", and the line is omitted when no flag is set.
            val flags = buildList {
                if (contact.isPrimaryContact) add("Contact principal")
                if (contact.isEmergencyContact) add("Contact d'aide")
                if (contact.skipConfirmation) add("Sans confirmation")
            }
            if (flags.isNotEmpty()) {
                Text(flags.joinToString(" • "), style = MaterialTheme.typography.bodyLarge)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onTest) { Text("Tester") }
                TextButton(onClick = onEdit) { Text("Modifier") }
                TextButton(onClick = onSetPrimary) { Text("Principal") }
                TextButton(onClick = onMoveUp) { Text("Monter") }
                TextButton(onClick = onMoveDown) { Text("Descendre") }
                TextButton(onClick = onDelete) { Text("Supprimer") }
            }
        }
    }
}

/**
 * Editable fields for a new favorite (`initial` null) or an existing one. Everything stays local
 * until "Enregistrer" passes the values to `onSave`.
 */
@Composable
private fun FavoriteContactForm(
    initial: FavoriteContact?,
    onSave: (String, String?, String, String, Boolean, Boolean, Boolean) -> Unit,
    onCancel: () -> Unit
) {
    // Keying every field on `initial` resets the local state when a different contact, or null, is
    // passed in, so switching from editing to adding does not carry old text over.
    var name by remember(initial) { mutableStateOf(initial?.displayName ?: "") }
    var relation by remember(initial) { mutableStateOf(initial?.relationLabel ?: "") }
    var phone by remember(initial) { mutableStateOf(initial?.phoneNumber ?: "") }
    // Aliases are edited as one comma-separated string: ["Maman", "Mam"] becomes "Maman, Mam". The
    // raw string is what `onSave` receives, so splitting it back is left to `saveContact`.
    var aliases by remember(initial) { mutableStateOf(initial?.voiceAliases?.joinToString(", ") ?: "") }
    var emergency by remember(initial) { mutableStateOf(initial?.isEmergencyContact ?: false) }
    var primary by remember(initial) { mutableStateOf(initial?.isPrimaryContact ?: false) }
    var skipConfirmation by remember(initial) { mutableStateOf(initial?.skipConfirmation ?: false) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            if (initial == null) "Nouveau favori" else "Modifier le favori",
            style = MaterialTheme.typography.titleLarge
        )
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Nom") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = relation,
            onValueChange = { relation = it },
            label = { Text("Relation") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            label = { Text("Téléphone") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = aliases,
            onValueChange = { aliases = it },
            label = { Text("Alias vocaux") },
            modifier = Modifier.fillMaxWidth()
        )
        Row {
            // `primary` is only a request sent with the save; whatever uniqueness rule applies
            // among favorites is up to the view model.
            Checkbox(checked = primary, onCheckedChange = { primary = it })
            Text("Contact principal", modifier = Modifier.padding(top = 12.dp))
        }
        Row {
            Checkbox(checked = emergency, onCheckedChange = { emergency = it })
            Text("Contact d'aide", modifier = Modifier.padding(top = 12.dp))
        }
        Row {
            Checkbox(checked = skipConfirmation, onCheckedChange = { skipConfirmation = it })
            Text("Appeler sans confirmation vocale", modifier = Modifier.padding(top = 12.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Arguments follow the `onSave` order: name, relation, phone, aliases, emergency,
            // primary, skip. The screen's lambda relies on that position order when calling
            // `saveContact`. A blank relation becomes null, while name and phone are passed
            // untrimmed.
            Button(
                onClick = {
                    onSave(
                        name,
                        relation.takeIf { it.isNotBlank() },
                        phone,
                        aliases,
                        emergency,
                        primary,
                        skipConfirmation
                    )
                },
                enabled = name.isNotBlank() && phone.isNotBlank()
            ) { Text("Enregistrer") }
            TextButton(onClick = onCancel) { Text("Annuler") }
        }
    }
}
