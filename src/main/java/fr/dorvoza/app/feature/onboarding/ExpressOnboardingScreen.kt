/*
 * Shows the first-run setup flow by picking one of four content blocks from the ViewModel's
 * current phase, and connects that flow to Android's permission and role screens. The screen
 * collects three state flows: the UI state drives what is drawn, a pending Android action triggers
 * one of two activity launchers, and the finished flag hands control back through onFinished. Each
 * launcher returns its outcome to a matching ViewModel callback, so the ViewModel learns results
 * only through those callbacks. initialize is called when the screen first enters composition,
 * before any user input is handled.
 */
package fr.dorvoza.app.feature.onboarding

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorvoza.app.ui.components.BigActionButton
import fr.dorvoza.app.ui.components.StatusBanner

/**
 * First-run flow: welcome, essential contacts, permissions and roles,
 * then the ready screen.
 *
 * This composable only hosts the Android result-launchers and forwards
 * results to the ViewModel.
 */
@Composable
fun ExpressOnboardingScreen(
    viewModel: ExpressOnboardingViewModel,
    onFinished: () -> Unit,
) {
    // Each collectAsState recomposes the screen whenever its flow emits, so a phase change in the
    // ViewModel swaps the visible content with no further wiring.
    val uiState by viewModel.uiState.collectAsState()
    val androidAction by viewModel.androidAction.collectAsState()
    val finished by viewModel.finished.collectAsState()

    // Keyed on Unit, this runs only when the screen enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) { viewModel.initialize() }
    // Keyed on the flag, the effect restarts whenever finished changes, but onFinished is called
    // only on a change to true.
    LaunchedEffect(finished) {
        if (finished) onFinished()
    }

    // Single multiple-permission launcher reused for each batch.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        viewModel.onPermissionsActivityResult(results)
    }

    // The result is discarded, so this callback tells the ViewModel only that the started activity
    // has returned.
    val roleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { _: ActivityResult ->
        // The activity result itself is not used.
        viewModel.onRoleActivityFinished()
    }

    // Consume one-shot Android actions emitted by the ViewModel.
    LaunchedEffect(androidAction) {
        // Keyed on the pending action: a new non-null value starts one launch. The action is
        // consumed before launching, so a pending action is not launched again if this effect
        // restarts with the same value.
        when (val action = androidAction) {
            is ExpressOnboardingAndroidAction.RequestPermissions -> {
                viewModel.consumeAndroidAction()
                // The multiple-permission contract takes an Array<String>, so the collection is
                // converted before launch.
                permissionLauncher.launch(action.manifestPermissions.toTypedArray())
            }
            is ExpressOnboardingAndroidAction.RequestRole -> {
                viewModel.consumeAndroidAction()
                roleLauncher.launch(action.intent)
            }
            // Null means no action is pending, so nothing is launched.
            null -> Unit
        }
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The four requesting, limited and error phases share one progress layout. Welcome,
            // contact selection and completion each get their own block.
            when (val phase = uiState.phase) {
                is ExpressOnboardingPhase.Welcome -> WelcomeContent(
                    onContinue = viewModel::onContinueClicked,
                )
                is ExpressOnboardingPhase.SelectingEssentialContacts -> EssentialContactsStep(
                    state = uiState,
                    onSearchChanged = viewModel::onContactsSearchChanged,
                    onPrimarySelected = viewModel::onPrimaryContactSelected,
                    onHelpSelected = viewModel::onHelpContactSelected,
                    onCaregiverModeChanged = viewModel::onCaregiverModeChanged,
                    onManualNameChanged = viewModel::onManualCaregiverNameChanged,
                    onManualPhoneChanged = viewModel::onManualCaregiverPhoneChanged,
                    onManualWhatsAppChanged = viewModel::onManualCaregiverWhatsAppChanged,
                    onManualUsePhoneForWhatsAppChanged = viewModel::onManualUsePhoneForWhatsAppChanged,
                    onConfigureLater = viewModel::onConfigureContactsLater,
                    onFinish = viewModel::onContactsConfirmed,
                )
                is ExpressOnboardingPhase.RequestingPermissions,
                is ExpressOnboardingPhase.RequestingDialerRole,
                is ExpressOnboardingPhase.RequestingHomeRole,
                is ExpressOnboardingPhase.LimitedMode,
                is ExpressOnboardingPhase.Error -> ProgressContent(
                    state = uiState,
                    onRetryPermission = viewModel::onRetryPermissionClicked,
                    onContinueLimitedMode = viewModel::onContinueLimitedModeClicked,
                    onAcknowledgeIncompleteRoles = viewModel::onAcknowledgeIncompleteRolesClicked,
                    onRecoverFromError = viewModel::recoverFromError,
                )
                is ExpressOnboardingPhase.Completed -> ReadyContent(
                    onStart = viewModel::onReadyButtonClicked,
                )
            }
        }
    }
}

/**
 * Intro step whose only action moves the flow forward through onContinue.
 */
@Composable
private fun WelcomeContent(onContinue: () -> Unit) {
    Text(
        "ALLÔ PAPA",
        style = MaterialTheme.typography.headlineLarge,
    )
    Text(
        "ALLO PAPA va configurer automatiquement le téléphone pour un " +
            "usage vocal et tactile. Android vous demandera quelques " +
            "autorisations obligatoires. Appuyez sur Continuer.",
        style = MaterialTheme.typography.bodyLarge,
    )
    BigActionButton(label = "CONTINUER", onClick = onContinue)
}

/**
 * Shared layout for the setup phases. A header, step label and status banner come first, then
 * controls that depend on the phase. The else branch covers RequestingPermissions,
 * RequestingDialerRole and RequestingHomeRole.
 */
@Composable
private fun ProgressContent(
    state: ExpressOnboardingUiState,
    onRetryPermission: () -> Unit,
    onContinueLimitedMode: () -> Unit,
    onAcknowledgeIncompleteRoles: () -> Unit,
    onRecoverFromError: () -> Unit,
) {
    // The step total is fixed at four. For example, progressStepIndex 2 shows "Configuration 2 sur
    // 4".
    Text(
        "Configuration ${state.progressStepIndex} sur 4",
        style = MaterialTheme.typography.headlineLarge,
    )
    Text(
        state.progressLabel,
        style = MaterialTheme.typography.titleLarge,
    )
    // An empty or whitespace-only announcement falls back to the waiting message, so the banner
    // never shows blank.
    StatusBanner(
        text = state.announcement.ifBlank { "Veuillez patienter…" },
    )

    // In the Error branch, the recovery effect is keyed on the phase value. It runs once per
    // distinct Error value while that phase is shown and is cancelled when the phase changes.
    when (val phase = state.phase) {
        is ExpressOnboardingPhase.LimitedMode -> {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The retry button appears only when the phase allows it. The limited-mode exit is
                // always offered, so the user is never left without a way forward.
                if (phase.canRetry) {
                    Button(onClick = onRetryPermission) {
                        Text("RÉESSAYER LES AUTORISATIONS")
                    }
                }
                Button(onClick = onContinueLimitedMode) {
                    Text("CONTINUER (MODE LIMITÉ)")
                }
            }
        }
        is ExpressOnboardingPhase.Error -> {
            // Recover automatically from the error.
            LaunchedEffect(phase) { onRecoverFromError() }
            // This text stays on screen until recoverFromError leads to a phase other than Error.
            Text(
                "Reprise automatique en cours…",
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        else -> {
            // Some roles are still missing: let the user finish anyway.
            if (state.awaitingRolesAcknowledgement) {
                Text(
                    "Certaines fonctions ne sont pas encore actives sur " +
                        "cet appareil. Vous pouvez terminer la " +
                        "configuration et les activer plus tard depuis " +
                        "les réglages Aidant.",
                    style = MaterialTheme.typography.bodyLarge,
                )
                // This button appears only while awaitingRolesAcknowledgement is set. It lets the
                // user leave the role steps with some roles still missing.
                Button(onClick = onAcknowledgeIncompleteRoles) {
                    Text("CONTINUER EN MODE LIMITÉ")
                }
            } else {
                // The launchers are fired by the screen's LaunchedEffect.
                // We just display a patient message.
                Text(
                    "Veuillez suivre les instructions à l'écran…",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/**
 * Final step; onStart is the only control, wired to onReadyButtonClicked.
 */
@Composable
private fun ReadyContent(onStart: () -> Unit) {
    Text(
        "ALLÔ PAPA EST PRÊT",
        style = MaterialTheme.typography.headlineLarge,
    )
    // Completion of the flow comes from the ViewModel's finished flag, which the screen observes,
    // not from this click directly.
    BigActionButton(label = "COMMENCER", onClick = onStart)
}
