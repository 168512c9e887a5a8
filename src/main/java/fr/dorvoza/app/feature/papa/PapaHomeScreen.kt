/*
 * Draws a black full-screen home view from the view model's state flow. The view has a status
 * column at the top and, below it, an area that captures gestures across the whole screen. Each
 * recognised gesture is turned into a command by GestureContextResolver, using a context derived
 * from the conversation state, and the command is passed back to the view model. A second
 * composable watches the view model's navigation event flow, calls the matching callback, then
 * asks the view model to consume the event.
 */
package fr.dorvoza.app.feature.papa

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

import fr.dorvoza.app.core.gestures.FullScreenGestureEngine
import fr.dorvoza.app.core.gestures.GestureContext
import fr.dorvoza.app.core.gestures.GestureContextResolver
import fr.dorvoza.app.core.gestures.ResolvedGesture
import fr.dorvoza.app.domain.usecase.ConversationState
import fr.dorvoza.app.ui.gestures.fullScreenGestureDetector

/**
 * Home Papa.
 *
 * Structure :
 * - une [Column] plein écran qui contient la zone d'information non interactive
 *   en haut et la zone interactive plein écran en bas (un
 *   [androidx.compose.foundation.layout.Box] dédié qui reçoit le modifier
 *   [fullScreenGestureDetector]),
 * - la zone d'information réserve un appui long (`combinedClickable`) pour
 *   ouvrir la vue aidant.
 *
 * Aucun bouton visible : le détecteur de gestes détecte les gestes à
 * l'échelle de l'écran, pas de l'élément.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PapaHomeScreen(
    viewModel: PapaHomeViewModel,
    gestureEngine: FullScreenGestureEngine,
    onOpenCaregiverSettings: () -> Unit
) {
    // collectAsState triggers recomposition on each new state, so every value derived below,
    // including the gesture context, is recomputed whenever the state changes.
    val uiState by viewModel.uiState.collectAsState()

    // Any conversation state other than Idle selects CONFIRMATION. The same value is passed both
    // as the detector's contextKey and to the resolver, so gesture detection and command mapping
    // always agree. For example, Idle gives HOME, and every other state gives CONFIRMATION.
    val effectiveContext = if (uiState.conversationState == ConversationState.Idle) {
        GestureContext.HOME
    } else {
        GestureContext.CONFIRMATION
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // remember keeps a single interaction source across recompositions. Combined with
        // indication = null below, pressing the info zone draws no visual feedback.
        val interactionSource = remember { MutableInteractionSource() }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        // Appui simple ignoré : seul l'appui long ouvre la vue aidant.
                    },
                    onLongClick = onOpenCaregiverSettings
                )
                .semantics {
                    // The description is rebuilt from statusMessage, so a screen reader announces
                    // the current status even while the visible line shows the listening label
                    // instead.
                    contentDescription = "Statut : ${uiState.statusMessage}. Appui long réservé à l'aidant."
                }
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = "ALLÔ PAPA PRÊT",
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )

            // A blank or whitespace-only first name removes the line entirely rather than leaving
            // an empty text slot.
            if (uiState.userFirstName.isNotBlank()) {
                Text(
                    text = uiState.userFirstName,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // When isListening is true, the listening label replaces statusMessage, so the status
            // is visible only while not listening.
            Text(
                text = if (uiState.isListening) "J'écoute…" else uiState.statusMessage,
                color = Color.Gray,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )

            // A null battery level omits the line. A value of 42 is rendered as "Batterie : 42 %".
            uiState.batteryLevelPercent?.let { percent ->
                Text(
                    text = "Batterie : $percent %",
                    color = Color.DarkGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Zone interactive : tout le reste de l'écran reçoit les gestes,
        // même si visuellement on n'affiche qu'un texte minimal au centre.
        val interactiveModifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .fullScreenGestureDetector(
                engine = gestureEngine,
                contextKey = effectiveContext,
                onGestureResolved = { resolvedGesture: ResolvedGesture ->
                    val command = GestureContextResolver.resolve(
                        context = effectiveContext,
                        gesture = resolvedGesture
                    )
                    viewModel.onGestureResolved(command)
                }
            )

        // Inside the Column, fillMaxSize gives this Box the height left below the info column, so
        // the whole lower part of the screen receives gestures.
        Box(
            modifier = interactiveModifier.semantics {
                // This description is fixed text. Unlike the status zone, it does not change with
                // the conversation state or the gesture context.
                contentDescription =
                    "Écran principal Allô Papa. Touchez une fois pour parler, deux fois pour les commandes, trois fois pour les contacts."
            },
            contentAlignment = Alignment.Center
        ) {
            // The hint is drawn at 35% white opacity so it stays faint on the black background.
            Text(
                text = "Touchez l'écran\net parlez",
                color = Color.White.copy(alpha = 0.35f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall
            )
        }
    }
}

/**
 * Handles one-shot navigation separately from the screen layout. A caller must place this
 * alongside PapaHomeScreen with the same view model for navigation events to be acted on.
 */
@Composable
fun PapaHomeNavigationEffects(
    viewModel: PapaHomeViewModel,
    onOpenVoiceContacts: () -> Unit,
    onOpenGestureTraining: () -> Unit
) {
    // Deux destinations : [OpenVoiceContacts] et [OpenGestureTraining].
    // L'événement est consommé après la navigation.
    val navigationEvent by viewModel.navigationEvent.collectAsState()

    // The effect restarts whenever the event value changes. Each non-null branch navigates first
    // and then calls consumeNavigationEvent, so a handled event is not acted on again when the
    // effect reruns.
    LaunchedEffect(key1 = navigationEvent) {
        when (navigationEvent) {
            PapaHomeNavigationEvent.OpenVoiceContacts -> {
                onOpenVoiceContacts()
                viewModel.consumeNavigationEvent()
            }
            PapaHomeNavigationEvent.OpenGestureTraining -> {
                onOpenGestureTraining()
                viewModel.consumeNavigationEvent()
            }
            // A null event means nothing is pending, so the effect does nothing.
            null -> Unit
        }
    }
}
