/*
 * Shows a reactivation prompt when the default HOME and DIALER roles need to be reclaimed, and
 * chains the two system role requests. A launched effect makes the first decision. Two
 * activity-result launchers then run DIALER first and HOME second. They pass the HOME intent
 * through remembered state, and the HOME result recomputes whether the banner stays visible.
 */
package fr.dorvoza.app.feature.papa

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dorvoza.app.core.launcher.LauncherStateController
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.feature.onboarding.RoleSequenceController
import fr.dorvoza.app.ui.components.BigActionButton
import fr.dorvoza.app.ui.components.StatusBanner

/**
 * Role-reactivation banner.
 *
 * Reads the live HOME and DIALER role memberships (not a cached preference) and,
 * when reactivation is needed, shows the "RÉACTIVER" button. The button voices the
 * prompt, then requests the DIALER role followed by the HOME role.
 */
@Composable
fun RoleReactivationBanner(
    launcherStateController: LauncherStateController,
    caregiverSettingsRepository: CaregiverSettingsRepository,
    voiceFeedbackManager: VoiceFeedbackManager,
    modifier: Modifier = Modifier,
) {
    // Starts false, so nothing is drawn until the launched effect or the HOME result sets it.
    var needsReactivation by remember { mutableStateOf(false) }
    // Set by the button just before the DIALER request so the DIALER result callback can find it;
    // it is not cleared after use.
    var pendingHomeIntent by remember { mutableStateOf<Intent?>(null) }

    // Declared before the DIALER launcher because that launcher's callback launches this one.
    val homeRoleLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) {
        // The result code is ignored, so the live roles are re-read whether the user accepted or
        // declined.
        val state = launcherStateController.refresh()
        // Unlike the first check, this ignores the onboarding flag: the banner stays only while at
        // least one of the two roles is missing.
        needsReactivation = !(state.isDefaultDialer && state.isDefaultHome)
    }

    val dialerRoleLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) {
        // Runs whatever the DIALER outcome. If no HOME intent was stored, the chain stops and the
        // visibility is not re-checked.
        pendingHomeIntent?.let { homeIntent ->
            homeRoleLauncher.launch(homeIntent)
        }
    }

    // Checks the role state once when the banner enters the composition.
    LaunchedEffect(Unit) {
        // The onboarding flag feeds the reactivation decision together with the two live role
        // memberships.
        val settings = caregiverSettingsRepository.getSettings()
        val onboardingCompleted = settings.onboardingCompleted

        // Query the current role memberships from the device.
        val roleState = launcherStateController.refresh()

        // A new controller is made per check; the rule that combines the three inputs lives in its
        // isReactivationNeeded.
        val sequenceController = RoleSequenceController()
        needsReactivation = sequenceController.isReactivationNeeded(
            onboardingCompleted = onboardingCompleted,
            dialerRoleGranted = roleState.isDefaultDialer,
            homeRoleGranted = roleState.isDefaultHome
        )
    }

    // When false, the composable emits no UI at all.
    if (needsReactivation) {
        Column(
            modifier = modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            StatusBanner(
                text = "ALLO PAPA doit être réactivé comme écran d'accueil et application Téléphone.",
                backgroundColor = MaterialTheme.colorScheme.errorContainer,
            )
            BigActionButton(
                label = "RÉACTIVER",
                onClick = {
                    voiceFeedbackManager.speak(
                        text = "Android va vous demander de confirmer ALLO PAPA comme application Téléphone, puis comme écran d'accueil.",
                        interruptCurrent = true,
                    )
                    // The HOME request is kept aside and launched after the DIALER result.
                    pendingHomeIntent = launcherStateController.createHomeRoleRequestIntent()
                    // Without a DIALER request, go straight to the HOME request.
                    val dialerIntent = launcherStateController.createDialerRoleRequestIntent()
                    if (dialerIntent != null) {
                        // The HOME request follows from this launcher's callback, giving the
                        // voiced order of Téléphone then accueil.
                        dialerRoleLauncher.launch(dialerIntent)
                    } else if (pendingHomeIntent != null) {
                        // checkNotNull is needed because a delegated state property cannot be
                        // smart-cast after the null test.
                        homeRoleLauncher.launch(checkNotNull(pendingHomeIntent))
                    }
                },
                minHeight = 64.dp,
            )
        }
    }
}
