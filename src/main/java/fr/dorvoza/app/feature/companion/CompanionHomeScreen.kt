/*
 * Renders the companion's home screen and connects it to its view model. The screen collects the
 * view model's UI state. A compact top zone shows the name, an optional first name, the status or
 * listening text and an optional battery level, and a long press on it opens caregiver settings.
 * The remaining black area passes touches to the gesture engine. The context resolver turns each
 * resolved gesture into a command for the view model. A separate composable collects navigation
 * events, calls the matching callback and then asks the view model to consume the event.
 */
package fr.dorvoza.app.feature.companion

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import fr.dorvoza.app.core.companion.CompanionState
import fr.dorvoza.app.core.gestures.FullScreenGestureEngine
import fr.dorvoza.app.core.gestures.GestureContext
import fr.dorvoza.app.core.gestures.GestureContextResolver
import fr.dorvoza.app.ui.gestures.fullScreenGestureDetector

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CompanionHomeScreen(
    viewModel: CompanionHomeViewModel,
    gestureEngine: FullScreenGestureEngine,
    onOpenCaregiverSettings: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    // Any companion state other than Idle switches gestures to the confirmation context. The same
    // value is passed to the detector as its key and to the resolver, so one gesture can give
    // different commands. For example, a gesture made while the state is not Idle is resolved
    // under CONFIRMATION instead of HOME.
    val effectiveContext = when (uiState.companionState) {
        CompanionState.Idle -> GestureContext.HOME
        else -> GestureContext.CONFIRMATION
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Remembered so the same source survives recomposition. In the clickable below, indication
        // is null so no press feedback is drawn, and onClick is empty: a single tap on the top
        // zone does nothing, and only a long press acts.
        val longPressSource = remember { MutableInteractionSource() }

        // ── Zone supérieure compacte : statut + batterie + appui long aidant ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    interactionSource = longPressSource,
                    indication = null,
                    onClick = { },
                    onLongClick = onOpenCaregiverSettings
                )
                .semantics {
                    // The spoken description always uses statusMessage, even while the visible
                    // status line shows the listening text.
                    contentDescription =
                        "Statut : ${uiState.statusMessage}. Appui long réservé à l'aidant."
                }
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = uiState.companionName.uppercase(),
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            // The first-name line is left out when the name is empty or only whitespace.
            if (uiState.userFirstName.isNotBlank()) {
                Text(
                    text = uiState.userFirstName,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Listening takes priority: while isListening is true, the fixed listening text
            // replaces the status message.
            Text(
                text = if (uiState.isListening) "J'écoute…" else uiState.statusMessage,
                color = Color.Gray,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            // The battery line appears only when a level is known; a null level hides it.
            uiState.batteryLevelPercent?.let { batteryPercent ->
                Text(
                    text = "Batterie : $batteryPercent %",
                    color = Color.DarkGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // ── Zone écoute : plein écran noir + indice discret ──
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .fullScreenGestureDetector(
                    engine = gestureEngine,
                    contextKey = effectiveContext,
                    onGestureResolved = { resolvedGesture ->
                        val command = GestureContextResolver.resolve(
                            context = effectiveContext,
                            gesture = resolvedGesture
                        )
                        viewModel.onGestureResolved(command)
                    }
                )
                .semantics {
                    // This screen-reader text is fixed and does not change with effectiveContext.
                    contentDescription =
                        "Écran principal du compagnon. Touchez une fois pour parler, deux fois pour les commandes, trois fois pour les contacts."
                },
            contentAlignment = Alignment.Center
        ) {
            // The hint is drawn at 35 percent opacity so it stays faint on the black background.
            Text(
                text = "Touchez l'écran\net parlez",
                color = Color.White.copy(alpha = 0.35f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall
            )
        }
    }
}
@Composable
fun CompanionHomeNavigationEffects(
    viewModel: CompanionHomeViewModel,
    onOpenVoiceContacts: () -> Unit,
    onOpenGestureTraining: () -> Unit
) {
    val navigationEvent by viewModel.navigationEvent.collectAsState()

    // Keyed on the event, so the block restarts whenever the collected value changes. Each of the
    // two recognised events triggers its callback first and is consumed afterwards; any other
    // value does nothing.
    LaunchedEffect(navigationEvent) {
        if (navigationEvent == CompanionHomeNavigationEvent.OpenVoiceContacts) {
            onOpenVoiceContacts()
            viewModel.consumeNavigationEvent()
        } else if (navigationEvent == CompanionHomeNavigationEvent.OpenGestureTraining) {
            onOpenGestureTraining()
            viewModel.consumeNavigationEvent()
        }
    }
}
