/*
 * Shows the current contact as large white text on a black full-screen surface, with a header
 * giving the position in the list and a status line. State and one-shot navigation come from the
 * view model as flows that are collected as Compose state. Touches go through
 * fullScreenGestureDetector, and GestureContextResolver turns each resolved gesture into a command
 * for the view model. The gesture context depends on whether a conversation is idle.
 */
package fr.dorvoza.app.feature.contactsvoice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import fr.dorvoza.app.core.gestures.FullScreenGestureEngine
import fr.dorvoza.app.core.gestures.GestureContext
import fr.dorvoza.app.core.gestures.GestureContextResolver
import fr.dorvoza.app.core.gestures.ResolvedGesture
import fr.dorvoza.app.domain.usecase.ConversationState
import fr.dorvoza.app.ui.gestures.fullScreenGestureDetector

/**
 * Écran Contacts-voix.
 *
 * Glissement horizontal pour changer de contact, deux touchers pour appeler,
 * glissement bas pour quitter.
 */
@Composable
fun VoiceContactsScreen(
    viewModel: VoiceContactsViewModel,
    gestureEngine: FullScreenGestureEngine,
    onExit: () -> Unit
) {
    // Each new value from the view model's flows triggers a recomposition, which also recomputes
    // effectiveContext.
    val uiState by viewModel.uiState.collectAsState()
    val navigationEvent by viewModel.navigationEvent.collectAsState()

    // The Unit key runs this once each time the screen enters composition, so leaving and
    // re-entering calls onEnter again.
    LaunchedEffect(Unit) {
        viewModel.onEnter()
    }

    // The effect restarts whenever the event value changes. Consuming the event after onExit
    // clears it, so the same Exit is not acted on again if the effect is relaunched.
    LaunchedEffect(navigationEvent) {
        if (navigationEvent is VoiceContactsNavigationEvent.Exit) {
            onExit()
            viewModel.consumeNavigationEvent()
        }
    }

    // Contexte gestuel : Contacts si aucune conversation en cours, sinon Confirmation.
    val effectiveContext = if (uiState.conversationState == ConversationState.Idle) {
        // This value keys the remembered callback below and is also passed to the detector, so a
        // change of conversation state switches both together.
        GestureContext.CONTACTS
    } else {
        GestureContext.CONFIRMATION
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ─── Header ────────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "CONTACTS",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            // currentIndex is zero-based. For index 0 with 3 contacts this reads "Contact 1 sur
            // 3". The line is hidden when the list is empty.
            if (uiState.totalContacts > 0) {
                Text(
                    "Contact ${uiState.currentIndex + 1} sur ${uiState.totalContacts}",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // While listening, the status message is replaced by the listening prompt.
            Text(
                if (uiState.isListening) "J'écoute…" else uiState.statusMessage,
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }

        // ─── Zone gestuelle : contact courant ──────────────────────────
        val onGestureResolved: (ResolvedGesture) -> Unit = remember(effectiveContext, viewModel) {
            {
                // Because the lambda is remembered with effectiveContext as a key, it is rebuilt
                // when the context changes. Without that key, it would keep resolving gestures
                // against the context it first captured.
                resolved ->
                val command = GestureContextResolver.resolve(
                    context = effectiveContext,
                    gesture = resolved
                )
                // Every resolved command is forwarded without filtering, so the view model decides
                // what each one does in the current state.
                viewModel.onGestureResolved(command)
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .fullScreenGestureDetector(gestureEngine, effectiveContext, onGestureResolved)
                .semantics(mergeDescendants = false) {
                    // The description is fixed and does not name the contact. Since descendants
                    // are not merged, the contact name Text keeps its own semantics node.
                    contentDescription = "Contacts. Glissez à droite ou à gauche pour changer de contact. Deux touchers pour appeler. Glissement bas pour quitter."
                },
            contentAlignment = Alignment.Center
        ) {
            // Nom du contact courant
            Text(
                uiState.currentContact?.displayName ?: "Aucun contact",
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center
            )
        }
    }
}
