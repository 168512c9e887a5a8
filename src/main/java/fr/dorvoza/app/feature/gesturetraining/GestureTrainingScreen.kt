/*
 * Shows a full-screen black training screen that walks the user through the steps of
 * GestureTrainingScript, driven by the step index and completion flag observed from the view
 * model. Gestures caught on the inner box go through the gesture engine and are resolved in the
 * TRAINING context. Only TrainingGestureDetected commands reach the view model. Steps with no
 * expected gesture are advanced by a button instead, and once training is completed a final button
 * hands control back through onFinished.
 */
package fr.dorvoza.app.feature.gesturetraining

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.dorvoza.app.core.gestures.FullScreenGestureEngine
import fr.dorvoza.app.core.gestures.GestureCommand
import fr.dorvoza.app.core.gestures.GestureContext
import fr.dorvoza.app.core.gestures.GestureContextResolver
import fr.dorvoza.app.core.gestures.GestureTrainingScript
import fr.dorvoza.app.ui.components.BigActionButton
import fr.dorvoza.app.ui.gestures.fullScreenGestureDetector

@Composable
fun GestureTrainingScreen(
    viewModel: GestureTrainingViewModel,
    gestureEngine: FullScreenGestureEngine,
    onFinished: () -> Unit
) {
    val stepIndex by viewModel.stepIndex.collectAsState()
    val completed by viewModel.completed.collectAsState()
    // Keyed on Unit, so start runs once when the screen enters composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.start() }

    // The result is nullable, as the safe calls below show. A null step makes the texts fall back
    // to the end-of-training message.
    val step = GestureTrainingScript.stepAt(stepIndex)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(24.dp)
    ) {
        // The counter is one-based: with index 0 and 5 steps it reads (1/5).
        Text(
            text = "APPRENTISSAGE (${stepIndex + 1}/${GestureTrainingScript.steps.size})",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .fullScreenGestureDetector(
                    engine = gestureEngine,
                    onGestureResolved = { resolved ->
                        val command = GestureContextResolver.resolve(
                            context = GestureContext.TRAINING,
                            gesture = resolved
                        )
                        if (command is GestureCommand.TrainingGestureDetected) {
                            // Any other command resolved in the TRAINING context is ignored here.
                            viewModel.onGestureDetected(command.gesture)
                        }
                    }
                )
                .semantics {
                    // Screen readers announce the current instruction, or a short finished message
                    // when there is no step.
                    contentDescription = step?.instruction
                        ?: "Entraînement terminé."
                },
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = step?.instruction
                        ?: "Entraînement terminé. Vous connaissez maintenant tous les gestes d'Allô Papa.",
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center
                )

                // Informational steps expect no gesture and need an explicit confirmation.
                if (step?.expectedGesture == null && !completed) {
                    // This button also shows when step is null but completed is still false.
                    BigActionButton(label = "CONTINUER", onClick = viewModel::acknowledgeInformationalStep)
                }

                // The finish button depends only on the completed flag, not on the step, and
                // simply invokes onFinished.
                if (completed) {
                    BigActionButton(label = "TERMINER L'ENTRAÎNEMENT", onClick = onFinished)
                }
            }
        }
    }
}
