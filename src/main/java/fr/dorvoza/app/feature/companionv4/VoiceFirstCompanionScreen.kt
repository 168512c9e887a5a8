/*
 * Draws a black full-screen voice companion: a header with the companion name and state label, and
 * a large area below that turns holds, taps and swipes into view model calls. All visible text and
 * accessibility labels come from one collected uiState snapshot. Hold decisions go straight to the
 * view model, while taps and swipes are first mapped through GestureContextResolver for the HOME
 * context. A separate composable watches the navigation event flow, calls the matching navigation
 * callback and then consumes the event.
 */
package fr.dorvoza.app.feature.companionv4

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
import fr.dorvoza.app.core.touch.HoldGestureDetector
import fr.dorvoza.app.core.touch.TouchMovementTolerance
import fr.dorvoza.app.ui.gestures.holdToTalkGestureDetector
import java.util.Locale

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VoiceFirstCompanionScreen(
    viewModel: VoiceFirstCompanionViewModel,
    holdDetector: HoldGestureDetector,
    tapEngine: FullScreenGestureEngine,
    holdRecognitionDelayMs: Long,
    movementTolerancePx: Float,
    onOpenCaregiverSettings: () -> Unit
) {
    // Each new uiState emission recomposes the screen, so the header labels, the semantics
    // descriptions and the hint text always reflect the same snapshot.
    val state by viewModel.uiState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Header: a long press opens the caregiver settings, a simple tap does nothing
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onLongClick = onOpenCaregiverSettings,
                    onClick = remember { {} }
                )
                .semantics {
                    // Screen readers hear the current state label and that long press is for the
                    // caregiver, which the visible header does not show.
                    contentDescription =
                        "Statut : ${state.simpleStateLabel}. Appui long réservé à l'aidant."
                }
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = state.companionName.uppercase(Locale.ROOT),
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = state.simpleStateLabel.uppercase(Locale.ROOT),
                color = Color.Gray,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // This Box takes the height left under the header and receives every gesture on it. The
        // movement tolerance is clamped between MIN_MAX_DRIFT_PX and MAX_MAX_DRIFT_PX before it
        // reaches the detector, so a configured value above the maximum is replaced by the
        // maximum. GestureContext.HOME is passed both as the detector key and to the resolver, so
        // both must change together. A blank statusMessage falls back to the default hold-to-talk
        // instruction.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .holdToTalkGestureDetector(
                    holdDetector = holdDetector,
                    tapEngine = tapEngine,
                    holdRecognitionDelayMs = holdRecognitionDelayMs,
                    movementTolerancePx = movementTolerancePx.coerceIn(
                        TouchMovementTolerance.MIN_MAX_DRIFT_PX,
                        TouchMovementTolerance.MAX_MAX_DRIFT_PX,
                    ),
                    contextKey = GestureContext.HOME,
                    onHoldDecision = { viewModel.onHoldDecision(it) },
                    onTapOrSwipe = { gesture ->
                        viewModel.onGestureResolved(
                            GestureContextResolver.resolve(GestureContext.HOME, gesture)
                        )
                    }
                )
                .semantics { contentDescription = state.statusMessage.ifBlank {
                    "Maintenez pour parler. Relâchez lorsque vous avez terminé."
                } },
            contentAlignment = Alignment.Center
        ) {
            // The hint is drawn at 40% white, so it reads as guidance rather than status.
            Text(
                text = when {
                    // isListening is checked first, so when listening and holding are both true
                    // the prompt already invites speech.
                    state.isListening -> "Vous pouvez parler"
                    // Shown only while a hold is in progress and listening has not started yet.
                    state.isHolding -> "Attendez la vibration"
                    else -> "Maintenez pour parler"
                },
                color = Color.White.copy(alpha = 0.4f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall
            )
        }
    }
}

/**
 * Must be placed in composition alongside the screen; otherwise navigation events are collected by
 * nobody and never acted on.
 */
@Composable
fun VoiceFirstNavigationEffects(
    viewModel: VoiceFirstCompanionViewModel,
    onOpenVoiceContacts: () -> Unit,
    onOpenGestureTraining: () -> Unit
) {
    val navigationEvent by viewModel.navigationEvent.collectAsState()

    // The effect restarts only when the collected event value changes, which is why each branch
    // consumes the event right after calling its navigation callback.
    LaunchedEffect(navigationEvent) {
        when (navigationEvent) {
            VoiceFirstNavigationEvent.OpenVoiceContacts -> {
                onOpenVoiceContacts()
                viewModel.consumeNavigationEvent()
            }
            VoiceFirstNavigationEvent.OpenGestureTraining -> {
                onOpenGestureTraining()
                viewModel.consumeNavigationEvent()
            }
            // null is the idle value, so no navigation happens.
            null -> Unit
        }
    }
}
