/*
 * Renders the caregiver settings as one scrolling Compose column: it reads stored settings and
 * device-derived status from two view-model state flows and sends each edit back through a
 * view-model call. Moving to other screens is handed to the callback parameters. The dialer role
 * comes back by two routes. The role request returns through an activity-result launcher. The
 * system dialer selector is tracked with a remembered flag that a lifecycle observer checks on the
 * next resume, then refreshes device state and announces the result.
 */
package fr.dorvoza.app.feature.caregiver

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import fr.dorvoza.app.feature.caregiver.conversation.VoiceFirstCaregiverSettingsSection

/**
 * Every section reads either `settings` or `screenState`, so any emission on either flow
 * recomposes the column. `onOpenIsolatedSpeechTest` defaults to an empty lambda, so that entry
 * does nothing unless the caller wires it.
 */
@Composable
fun CaregiverSettingsScreen(
    viewModel: CaregiverSettingsViewModel,
    onOpenFavorites: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenIsolatedSpeechTest: () -> Unit = {},
    onOpenLauncherSettings: () -> Unit,
    onOpenCompanionSettings: () -> Unit,
    onOpenExpressOnboarding: () -> Unit,
    onOpenLegacyOnboarding: () -> Unit,
    onOpenGestureTraining: () -> Unit,
    onBackToHome: () -> Unit,
) {
    // Stored preferences: switches and sliders below display these values and only change once the
    // view model emits an updated copy.
    val settings by viewModel.settings.collectAsState()
    // Device-side facts such as roles, WhatsApp presence, version and report texts; they are only
    // as fresh as the view model's last refresh.
    val screenState by viewModel.screenState.collectAsState()

    // The result code is ignored: whether the user accepted or cancelled, returning triggers
    // `refreshDeviceState` so the role status text re-reads the real state.
    val dialerRoleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        viewModel.refreshDeviceState()
    }

    // On note quand l'utilisateur vient de quitter DorvoZa pour le sélecteur
    // d'application Téléphone par défaut, afin d'annoncer le réglage une
    // fois DorvoZa de nouveau au premier plan.
    var pendingSamsungRestoreCheck by remember { mutableStateOf(false) }
    // The reset button sets the flag just before announcing and opening the selector; the observer
    // below consumes it when the screen resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets the observer moved to it, and `onDispose`
    // removes it when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        // The flag is a state-backed delegated variable, so the lambda reads its current value on
        // each event, not the value at the moment the effect started.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && pendingSamsungRestoreCheck) {
                // Cleared first so that later resumes, for example returning from an unrelated
                // app, do not refresh and announce again; one press gives one announcement.
                pendingSamsungRestoreCheck = false
                viewModel.refreshDeviceState()
                viewModel.announceDialerRoleState()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The Scaffold inset and the 20 dp margin are applied before `verticalScroll`, so they frame
    // the scrolling viewport rather than scrolling with the content.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Réglages aidant", style = MaterialTheme.typography.headlineLarge)
            Text(
                "Cette application ne remplace pas les numéros d'urgence ni un dispositif médical d'alerte.",
                style = MaterialTheme.typography.bodyLarge,
            )

            HorizontalDivider()
            Text("Profil", style = MaterialTheme.typography.titleLarge)
            // Local edit buffer keyed on the stored name. If the stored value changes, for example
            // from "Jean" to "Marie", the buffer resets and any unsaved typing is discarded.
            var firstName by remember(settings.userFirstName) { mutableStateOf(settings.userFirstName) }
            OutlinedTextField(
                value = firstName,
                onValueChange = { firstName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Prénom de l'utilisateur") },
            )
            // Typing alone writes nothing; the name reaches the view model only through this
            // button, unlike the switches, which write immediately.
            Button(onClick = { viewModel.setUserFirstName(firstName) }) { Text("Enregistrer le prénom") }

            HorizontalDivider()
            Text("Téléphone et écran d'accueil par défaut", style = MaterialTheme.typography.titleLarge)
            // Reflects `dialerRoleGranted` as of the last refresh, which happens after the role
            // request returns or after the selector flow resumes.
            Text(
                if (screenState.dialerRoleGranted) {
                    "Allô Papa est actuellement l'application Téléphone par défaut."
                } else {
                    "Allô Papa n'est pas encore l'application Téléphone par défaut : certaines fonctions d'appel entrant sont limitées."
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            // `createDialerRoleRequestIntent` may return null, in which case the press launches
            // nothing and no message is shown.
            Button(onClick = {
                val intent = viewModel.createDialerRoleRequestIntent()
                if (intent != null) dialerRoleLauncher.launch(intent)
            }) { Text("Définir Allô Papa comme téléphone par défaut") }
            // Point d'entrée explicite vers le sélecteur d'application Téléphone
            // par défaut. Annonce préalablement le retour.
            Button(onClick = {
                viewModel.announceBeforeRestoringSamsungDialer()
                pendingSamsungRestoreCheck = true
                viewModel.openDefaultDialerAppSelector()
            }) { Text("Réinitialiser l'application Téléphone du système") }
            // Only the status is shown here. The button below just navigates, so this text changes
            // only when `screenState` is refreshed.
            Text(
                if (screenState.homeRoleGranted) {
                    "Allô Papa est actuellement l'écran d'accueil par défaut."
                } else {
                    "Allô Papa n'est pas l'écran d'accueil par défaut."
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            Button(onClick = onOpenLauncherSettings) { Text("Définir Allô Papa comme écran d'accueil") }

            HorizontalDivider()
            Text("Appels", style = MaterialTheme.typography.titleLarge)
            // Each switch passes a view-model method reference that is called on every toggle, so
            // the change is written at once.
            SettingSwitchRow(
                "Activer automatiquement le haut-parleur après avoir décroché",
                settings.autoSpeakerEnabled,
                viewModel::setAutoSpeaker,
            )
            SettingSwitchRow(
                "Demander une confirmation vocale avant chaque appel",
                settings.confirmBeforeCall,
                viewModel::setConfirmBeforeCall,
            )
            // This switch and the confirmation switch above are independent; the screen enforces
            // no relationship between them.
            SettingSwitchRow(
                "Appel d'aide immédiat sans confirmation",
                settings.immediateHelpCallWithoutConfirmation,
                viewModel::setImmediateHelp,
            )
            SettingSwitchRow(
                "Annoncer les chiffres du numéro inconnu",
                settings.announceUnknownNumberDigits,
                viewModel::setAnnounceUnknownDigits,
            )
            // Informational only; nothing on this screen depends on WhatsApp presence.
            Text(
                if (screenState.whatsAppAvailable) "WhatsApp est installé sur cet appareil." else "WhatsApp n'est pas installé sur cet appareil.",
                style = MaterialTheme.typography.bodyLarge,
            )

            HorizontalDivider()
            // Whatever transform the section produces is forwarded unchanged to `updateSettings`;
            // this screen adds no checks of its own.
            VoiceFirstCaregiverSettingsSection(
                settings = settings,
                onUpdate = { transform -> viewModel.updateSettings(transform) },
            )

            HorizontalDivider()
            Text("Gestes plein écran", style = MaterialTheme.typography.titleLarge)
            Text(
                "Fenêtre multi-toucher (double/triple toucher) : ${settings.gestureMultiTapWindowMs} ms",
                style = MaterialTheme.typography.bodyLarge,
            )
            // `onValueChange` fires on every drag step, and `toLong()` truncates, so 812.7f is
            // stored as 812 ms. The range spans 400 to 1500 ms.
            Slider(
                value = settings.gestureMultiTapWindowMs.toFloat(),
                onValueChange = { viewModel.setGestureMultiTapWindowMs(it.toLong()) },
                valueRange = 400f..1500f,
            )
            Text(
                "Seuil d'appui long sur l'écran : ${settings.gestureLongPressThresholdMs} ms",
                style = MaterialTheme.typography.bodyLarge,
            )
            // Same write-on-drag behaviour over 800 to 3000 ms; 2999.9f becomes 2999.
            Slider(
                value = settings.gestureLongPressThresholdMs.toFloat(),
                onValueChange = { viewModel.setGestureLongPressThresholdMs(it.toLong()) },
                valueRange = 800f..3000f,
            )
            Button(onClick = onOpenGestureTraining) { Text("Tester les gestes plein écran") }

            HorizontalDivider()
            Text("Sortie rapide (Volume) — LTS REBOOT 007D", style = MaterialTheme.typography.titleLarge)
            // The durations in these sentences are string literals and are not read from settings.
            Text(
                "Geste principal : maintenir Volume+ ET Volume- ensemble pendant " +
                    "1,5 seconde (vibration courte à 300 ms, vibration longue puis " +
                    "annonce à 1,5 s).",
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                "Si un raccourci d'accessibilité (ex. TalkBack) utilise déjà les " +
                    "deux touches Volume, Allô Papa bascule automatiquement sur un " +
                    "repli : Volume+ seul maintenu 1,5 seconde, sans jamais écraser " +
                    "le raccourci existant.",
                style = MaterialTheme.typography.bodyLarge,
            )
            // The only live value in this section; it comes from the view model, which reports
            // whichever shortcut is in effect.
            Text(
                "Raccourci actuellement actif : ${screenState.fastExitModeLabel}",
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                "Ces durées sont fixées par le cahier des charges et ne sont pas réglables.",
                style = MaterialTheme.typography.bodySmall,
            )

            HorizontalDivider()
            Text("Voix", style = MaterialTheme.typography.titleLarge)
            // `String.format` uses the default locale, so a rate of 0.95 shows as "0,95" on a
            // French device.
            Text(
                "Vitesse de la voix : ${"%.2f".format(settings.speechRate)}",
                style = MaterialTheme.typography.bodyLarge,
            )
            // Each drag step calls `setSpeechRate` with the raw float in the range 0.5 to 1.3;
            // there is no rounding to the two decimals shown above.
            Slider(
                value = settings.speechRate,
                onValueChange = { viewModel.setSpeechRate(it) },
                valueRange = 0.5f..1.3f,
            )
            Button(onClick = { viewModel.testTextToSpeech() }) { Text("Tester le texte à la parole (TTS)") }
            // The section only displays the diagnostic and export text carried by `screenState`.
            // Every action is forwarded to the view model.
            VoiceDiagnosticCaregiverSection(
                diagnostic = screenState.voiceDiagnostic,
                reportText = screenState.voiceDiagnosticExport,
                onTestMicrophone = { viewModel.testMicrophonePermission() },
                onTestRecognition = { viewModel.testSpeechRecognition() },
                onTestHoldToTalk = { viewModel.testHoldToTalkHint() },
                onOpenIsolatedSpeechTest = onOpenIsolatedSpeechTest,
                onRefreshDiagnostic = { viewModel.refreshVoiceDiagnostic() },
                onRestartVoiceService = { viewModel.restartVoiceService() },
                onExportReport = { viewModel.exportVoiceDiagnosticReport() },
            )
            // Shown only once a recognition test has put a non-null result in the state.
            screenState.speechRecognitionResult?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }

            HorizontalDivider()
            Text("Compagnon (V3)", style = MaterialTheme.typography.titleLarge)
            Text(
                "Nom du compagnon, relations familiales, mémoire et confidentialité.",
                style = MaterialTheme.typography.bodyLarge,
            )
            Button(onClick = onOpenCompanionSettings) { Text("Réglages du compagnon") }

            HorizontalDivider()
            Text("Contacts et parcours", style = MaterialTheme.typography.titleLarge)
            Button(onClick = onOpenFavorites) { Text("Gérer les contacts favoris") }
            Text(
                "Installation express (V2.1) : 4 écrans maximum, autorisations et rôles enchaînés automatiquement, contacts importés du répertoire.",
                style = MaterialTheme.typography.bodyLarge,
            )
            Button(onClick = onOpenExpressOnboarding) { Text("Revoir l'installation rapide") }
            // The navigation callback is handed to `resetExpressOnboarding` rather than called
            // here, so opening the flow is left to the view model. The button above opens it with
            // no reset.
            Button(onClick = { viewModel.resetExpressOnboarding(onOpenExpressOnboarding) }) {
                Text("Relancer l'installation rapide depuis le début")
            }
            TextButton(onClick = onOpenLegacyOnboarding) { Text("Voir le parcours d'installation standard") }

            HorizontalDivider()
            Text("Diagnostic", style = MaterialTheme.typography.titleLarge)
            Text("Version de l'application : ${screenState.versionName}", style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = onOpenDiagnostics) { Text("Voir le diagnostic") }
                // The exported text appears below only when `screenState.diagnosticsReportText`
                // becomes non-null.
                Button(onClick = { viewModel.exportDiagnosticsReport() }) { Text("Exporter le rapport") }
            }
            screenState.diagnosticsReportText?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }

            TextButton(onClick = onBackToHome, modifier = Modifier.fillMaxWidth()) { Text("Retour à l'accueil") }
        }
    }
}

/**
 * The label takes all the leftover width through `weight(1f)`, so long labels wrap instead of
 * pushing the switch off screen. Top alignment keeps the switch level with the label's first line.
 */
@Composable
internal fun SettingSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // Stateless: the switch shows the caller's `checked` value, so a toggle only sticks if
        // `onCheckedChange` leads to a new value being passed back.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
