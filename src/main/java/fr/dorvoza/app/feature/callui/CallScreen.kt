/*
 * Renders a black full-screen call display for the caregiver, with a label and gesture hint that
 * follow the call phase and screen state collected from the view model. Only in RINGING, DIALING
 * and ACTIVE is a whole-screen gesture detector attached. Each detected gesture is resolved
 * against that phase's context and handed back to the view model. After DISCONNECTED, a delayed
 * effect calls onCallEnded.
 */
package fr.dorvoza.app.feature.callui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.dorvoza.app.core.gestures.FullScreenGestureEngine
import fr.dorvoza.app.core.gestures.GestureContext
import fr.dorvoza.app.core.gestures.GestureContextResolver
import fr.dorvoza.app.domain.model.CallUiPhase
import fr.dorvoza.app.ui.components.AlwaysVisibleVersionLabel
import fr.dorvoza.app.ui.gestures.fullScreenGestureDetector
import kotlinx.coroutines.delay

/**
 * Écran d'appel entrant/sortant/actif, à destination de l'aidant.
 */
@Composable
fun CallScreen(
    viewModel: CallViewModel,
    gestureEngine: FullScreenGestureEngine,
    onCallEnded: () -> Unit = {}
) {
    // Each new value from either flow recomposes the screen, and every label, hint and gesture
    // context below is derived from these two snapshots.
    val callState by viewModel.callState.collectAsState()
    val screenState by viewModel.screenState.collectAsState()

    // Auto-dismiss après DISCONNECTED — rappelle onCallEnded après 3s
    LaunchedEffect(callState.phase) {
        // The effect is keyed on the phase, so leaving DISCONNECTED within the 3 s cancels the
        // delay and onCallEnded is not called.
        if (callState.phase == CallUiPhase.DISCONNECTED) {
            delay(3_000)
            onCallEnded()
        }
    }

    val phase = callState.phase
    // Blank names become null so the fallbacks apply; a name of "  " while ringing yields "Appel
    // entrant — numéro inconnu".
    val displayName = callState.displayName?.ifBlank { null }

    val callLabel = when (phase) {
        CallUiPhase.RINGING   -> if (displayName != null) "Appel entrant — $displayName" else "Appel entrant — numéro inconnu"
        CallUiPhase.DIALING   -> "Appel sortant — ${displayName ?: "numéro"}"
        CallUiPhase.ACTIVE    -> "En communication — ${displayName ?: "numéro inconnu"}"
        CallUiPhase.DISCONNECTED -> "Appel terminé"
        CallUiPhase.NONE      -> "Préparation…"
    }

    // While ringing, ringerSilenced is checked before listening, so a silenced ringer shows its
    // hint even during voice listening. DISCONNECTED and NONE fall to the generic caregiver-only
    // text.
    val hint = when (phase) {
        CallUiPhase.RINGING -> when {
            screenState.ringerSilenced -> "Sonnerie coupée · 1 tap décrocher · 2 taps refuser · appui long voix"
            !screenState.isListening -> "1 tap décrocher · 2 taps refuser · 3 taps silence · appui long voix"
            else -> "Écoute vocale…"
        }
        CallUiPhase.DIALING -> "2 taps pour annuler"
        CallUiPhase.ACTIVE -> if (screenState.isListening) {
            "Écoute vocale…"
        } else {
            // Status flags are appended in a fixed order: with the speaker on and the mic muted,
            // the hint ends in "· HP ON · MICRO OFF".
            buildString {
                append("1 tap haut-parleur · 2 taps raccrocher · 3 taps micro · appui long voix")
                if (callState.isSpeakerOn) append(" · HP ON")
                if (callState.isMuted) append(" · MICRO OFF")
            }
        }
        else -> "Informations aidant uniquement"
    }


    // Modifier de gestes : tout l'écran porte les contextes courants d'appel.
    val activeGestureContext = when (phase) {
        CallUiPhase.RINGING -> GestureContext.INCOMING_CALL
        CallUiPhase.DIALING, CallUiPhase.ACTIVE -> GestureContext.ACTIVE_CALL
        else -> null
    }
    // With no context (DISCONNECTED or NONE), the plain Modifier is used and no gesture reaches
    // the view model. Otherwise the same context is used both for detection and for resolving the
    // gesture.
    val gestureModifier = activeGestureContext?.let { context ->
        Modifier.fullScreenGestureDetector(
            engine = gestureEngine,
            contextKey = context,
        ) { resolved ->
            viewModel.onGestureResolved(
                GestureContextResolver.resolve(context, resolved)
            )
        }
    } ?: Modifier

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .then(gestureModifier)
            .semantics {
                // The label and hint are joined into one description, so screen readers announce
                // both together.
                contentDescription = "$callLabel. $hint"
            }
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 48.dp, start = 24.dp, end = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = callLabel,
                color = Color(0xFF9E9E9E),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = hint,
                color = Color(0xFF616161),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // The version label sits at the bottom centre, outside the column, so long hints never
        // push it off screen.
        AlwaysVisibleVersionLabel(Modifier.align(Alignment.BottomCenter))
    }
}
