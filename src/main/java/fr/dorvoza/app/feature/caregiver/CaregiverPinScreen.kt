/*
 * Renders the caregiver PIN keypad as a pure view of CaregiverPinViewModel's state. Each key press
 * is passed to the view model, and each new uiState recomposes the title, the masked entry and the
 * error line. The entered digits are never shown, only one bullet per digit. Unlocking reaches the
 * caller through a LaunchedEffect, while cancelling calls onCancel directly without going through
 * the view model.
 */
package fr.dorvoza.app.feature.caregiver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Écran de saisie du PIN aidant. Consomme uniquement l'état exposé par [viewModel] et
 * notifie [onUnlocked] à l'ouverture, [onCancel] à l'annulation explicite.
 */
@Composable
fun CaregiverPinScreen(
    viewModel: CaregiverPinViewModel,
    onUnlocked: () -> Unit,
    onCancel: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on the unlocked flag, so onUnlocked fires once when the flag becomes true, and again
    // if the screen re-enters composition while it is still true, not on every recomposition.
    LaunchedEffect(uiState.unlocked) {
        if (uiState.unlocked) {
            onUnlocked()
        }
    }

    Scaffold { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In CREATE_NEW mode a null first entry means the first pass, so the length range is
            // shown; once a first entry is stored the same mode asks for confirmation, and any
            // other mode gets the plain title.
            val title = when {
                uiState.mode == PinMode.CREATE_NEW && uiState.firstEntryForCreation == null ->
                    "Créez un code aidant (${CaregiverPinViewModel.MIN_DIGITS} à ${CaregiverPinViewModel.MAX_DIGITS} chiffres)"
                uiState.mode == PinMode.CREATE_NEW ->
                    "Confirmez le code"
                else -> "Code aidant"
            }
            Text(
                text = title,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )

            // Three entered digits give "• • •"; with none, the fixed four-dash placeholder is
            // shown whatever the configured minimum.
            val masked = uiState.enteredDigits.map { '•' }.joinToString(" ")
            Text(
                text = masked.ifEmpty { "— — — —" },
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineLarge,
                modifier = Modifier.fillMaxWidth(),
            )

            uiState.errorMessage?.let { error ->
                Text(
                    text = error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // Digits 1 to 9 sit in three rows and 0 goes in the bottom row, between backspace and
            // validate.
            val rows = listOf(
                listOf('1', '2', '3'),
                listOf('4', '5', '6'),
                listOf('7', '8', '9'),
            )
            rows.forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { digit ->
                        Button(onClick = { viewModel.onDigitPressed(digit) }) {
                            Text(text = digit.toString(), style = MaterialTheme.typography.titleLarge)
                        }
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = { viewModel.onBackspacePressed() }) { Text("↤") }
                Button(onClick = { viewModel.onDigitPressed('0') }) { Text("0") }
                // The screen checks neither length nor correctness; the view model's validation
                // decides the mode transition, error message or unlock.
                Button(onClick = { viewModel.onValidatePressed() }) { Text("✓") }
            }

            TextButton(onClick = onCancel) { Text("Annuler") }
        }
    }
}
