/*
 * Drives a multi-step first-run setup wizard in which every page is drawn from the view model's
 * uiState. The current step id picks the page body, stepStatuses decides which buttons are
 * enabled, and currentStepIndex feeds the counter and the back button. User actions only call view
 * model methods and never change the step locally, so the page moves only when the view model
 * publishes a new state. Permission and role requests go through activity-result launchers whose
 * callbacks ignore the returned value and call refreshAutomaticChecks, leaving the view model to
 * re-read the real system state. Leaving the wizard goes through the isComplete flag, and the
 * private step helpers keep their own field state and report back only through callbacks.
 */
package fr.dorvoza.app.feature.onboarding

import android.Manifest
import android.os.Build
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Titre court affiché pour chaque [OnboardingStepId].
 */
private val STEP_TITLES: Map<OnboardingStepId, String> = mapOf(
    OnboardingStepId.WELCOME to "Bienvenue",
    OnboardingStepId.LANGUAGE to "Langue",
    OnboardingStepId.MIC_PERMISSION to "Autorisation microphone",
    OnboardingStepId.CONTACTS_PERMISSION to "Autorisation contacts",
    OnboardingStepId.PHONE_PERMISSION to "Autorisation téléphone",
    OnboardingStepId.NOTIFICATIONS_PERMISSION to "Autorisation notifications",
    OnboardingStepId.DIALER_ROLE to "Application Téléphone par défaut",
    OnboardingStepId.HOME_ROLE to "Écran d'accueil par défaut",
    OnboardingStepId.USER_NAME to "Prénom de l'utilisateur",
    OnboardingStepId.PRIMARY_CONTACT to "Contact principal",
    OnboardingStepId.HELP_CONTACT to "Contact d'aide",
    OnboardingStepId.WHATSAPP_CHOICE to "WhatsApp",
    OnboardingStepId.VOICE_TEST to "Test de la voix",
    OnboardingStepId.MIC_TEST to "Test du microphone",
    OnboardingStepId.GESTURE_VOLUME_INTRO to "Gestes et bouton Volume+",
    OnboardingStepId.OUTGOING_CALL_TEST to "Test d'un appel sortant",
    OnboardingStepId.INCOMING_CALL_EXPLANATION to "Appels entrants",
    OnboardingStepId.FINAL_VALIDATION to "Validation finale",
)

/**
 * Écran principal de l'assistant de première installation.
 *
 * Page unique qui affiche le contenu de l'étape courante, avec un bouton
 * de retour vers l'étape précédente.
 */
@Composable
fun OnboardingScreen(
    viewModel: OnboardingViewModel,
    onFinished: () -> Unit,
) {
    // Collecting the state flow here makes every new uiState recompose the screen. This is how a
    // status changed after a permission dialog or a test shows up on the page.
    val uiState by viewModel.uiState.collectAsState()
    // Rafraîchit les vérifications automatiques à l'affichage, puis signale
    // la fin dès que l'assistant est terminé.
    LaunchedEffect(Unit) { viewModel.refreshAutomaticChecks() }
    // Keyed on isComplete, this effect restarts each time the flag changes, and the guard calls
    // onFinished only when the flag is true, so the initial false value triggers nothing. It is
    // the only call to onFinished, so finishing reaches the caller solely through this state
    // change.
    LaunchedEffect(uiState.isComplete) { if (uiState.isComplete) onFinished() }

    // Lanceurs des demandes d'autorisations et de rôles système ; chaque
    // résultat relance les vérifications automatiques.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { viewModel.refreshAutomaticChecks() }
    // Each launcher is created at the top level of the screen, outside the when block, so it stays
    // registered whichever step is currently displayed.
    val contactsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { viewModel.refreshAutomaticChecks() }
    // The phone step asks for two permissions in one request, so it uses the multiple-permissions
    // contract. The resulting map of grants is ignored, just like the single booleans of the other
    // launchers.
    val phonePermissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { viewModel.refreshAutomaticChecks() }
    // Role requests are plain activity results. The result code is ignored, and whether the role
    // was obtained is known only from the refresh that follows.
    val dialerRoleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { viewModel.refreshAutomaticChecks() }
    val homeRoleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { viewModel.refreshAutomaticChecks() }
    // This launcher is used only on Android 13 and later; see the notifications step below.
    val notificationsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { viewModel.refreshAutomaticChecks() }

    // Scaffold padding is applied first, then a fixed 24 dp margin. The column scrolls so that
    // long explanations and several buttons stay reachable on small screens.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Indicateur de progression.
            Text(
                text = "Étape ${uiState.currentStepIndex + 1} / ${OnboardingStepId.entries.size}",
                style = MaterialTheme.typography.bodyLarge,
            )
            // The title falls back to an empty string through orEmpty when a step has no entry in
            // STEP_TITLES. The counter above shows currentStepIndex plus one over the count of
            // OnboardingStepId entries, so index 0 reads "Étape 1 / N".
            Text(
                text = STEP_TITLES[uiState.currentStepId].orEmpty(),
                style = MaterialTheme.typography.headlineLarge,
            )

            // Corps de page selon l'étape courante.
            when (uiState.currentStepId) {
                // The welcome and language steps record their flag and advance in the same click,
                // so these pages have no separate continue button.
                OnboardingStepId.WELCOME -> {
                    Text(
                        text = "Allô Papa est une application de téléphone très simple. Cet assistant va vous guider pour la configurer, étape par étape, avec une vérification réelle à chaque fois.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Button(onClick = { viewModel.markWelcomeSeen(); viewModel.goToNextStep() }) {
                        Text("COMMENCER")
                    }
                }
                OnboardingStepId.LANGUAGE -> {
                    Text(
                        text = "Allô Papa fonctionne uniquement en français pour le moment.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Button(onClick = { viewModel.confirmLanguage(); viewModel.goToNextStep() }) {
                        Text("FRANÇAIS CONFIRMÉ")
                    }
                }
                // The microphone step is mandatory. It counts as granted only when the view model
                // has marked it SUCCESS, and until then PermissionStep keeps continue disabled.
                OnboardingStepId.MIC_PERMISSION -> PermissionStep(
                    explanation = "Allô Papa a besoin du microphone pour comprendre vos commandes vocales, comme « Appelle mon fils ».",
                    granted = uiState.stepStatuses[OnboardingStepId.MIC_PERMISSION] == StepStatus.SUCCESS,
                    onRequest = { micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                    onNext = { viewModel.goToNextStep() },
                )
                // optional = true lets the user continue without contacts access, since a number
                // can also be typed by hand in the contact steps.
                OnboardingStepId.CONTACTS_PERMISSION -> PermissionStep(
                    explanation = "L'accès aux contacts permet d'importer un proche depuis votre répertoire (facultatif : vous pouvez aussi saisir un numéro manuellement).",
                    granted = uiState.stepStatuses[OnboardingStepId.CONTACTS_PERMISSION] == StepStatus.SUCCESS,
                    onRequest = { contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS) },
                    onNext = { viewModel.goToNextStep() },
                    optional = true,
                )
                // CALL_PHONE and READ_PHONE_STATE are requested together. Whether the step counts
                // as granted is decided by the view model's status, not by the dialog result.
                OnboardingStepId.PHONE_PERMISSION -> PermissionStep(
                    explanation = "Ces autorisations sont indispensables pour que l'application puisse passer et gérer des appels.",
                    granted = uiState.stepStatuses[OnboardingStepId.PHONE_PERMISSION] == StepStatus.SUCCESS,
                    onRequest = {
                        phonePermissionsLauncher.launch(
                            arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
                        )
                    },
                    onNext = { viewModel.goToNextStep() },
                )
                // Continuing is blocked until this step reaches SUCCESS, because optional keeps
                // its default of false.
                OnboardingStepId.NOTIFICATIONS_PERMISSION -> PermissionStep(
                    explanation = "Les notifications permettent d'afficher l'appel entrant même si un autre écran est ouvert.",
                    granted = uiState.stepStatuses[OnboardingStepId.NOTIFICATIONS_PERMISSION] == StepStatus.SUCCESS,
                    onRequest = {
                        // Avant Android 13, aucune autorisation n'est à demander.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            // On older versions the button only re-runs the checks, so the status
                            // reflects whatever the refresh finds, with no dialog shown.
                            viewModel.refreshAutomaticChecks()
                        }
                    },
                    onNext = { viewModel.goToNextStep() },
                )
                // Unlike the permission steps, the role steps always allow continuing; only the
                // label changes. For example, "CONTINUER SANS CE RÔLE POUR L'INSTANT" is shown
                // while the role is missing.
                OnboardingStepId.DIALER_ROLE -> {
                    val granted = uiState.stepStatuses[OnboardingStepId.DIALER_ROLE] == StepStatus.SUCCESS
                    Text(
                        text = "Pour décrocher, refuser et voir qui appelle, Allô Papa doit devenir l'application Téléphone par défaut.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = if (granted) "Statut : accordé." else "Statut : non accordé.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // createDialerRoleIntent may return null, and then the click starts nothing.
                    Button(onClick = {
                        viewModel.createDialerRoleIntent()?.let { dialerRoleLauncher.launch(it) }
                    }) { Text("DEMANDER LE RÔLE") }
                    Button(onClick = { viewModel.goToNextStep() }) {
                        Text(if (granted) "CONTINUER" else "CONTINUER SANS CE RÔLE POUR L'INSTANT")
                    }
                }
                OnboardingStepId.HOME_ROLE -> {
                    val granted = uiState.stepStatuses[OnboardingStepId.HOME_ROLE] == StepStatus.SUCCESS
                    Text(
                        text = "Pour que Papa retrouve toujours le même écran en appuyant sur Accueil, Allô Papa doit devenir l'écran d'accueil par défaut. Le launcher habituel du téléphone reste installé et pourra toujours être choisi à nouveau plus tard.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = if (granted) "Statut : accordé." else "Statut : non accordé.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Same null handling as the dialer role: without an intent from
                    // createHomeRoleIntent, the launcher is not called.
                    Button(onClick = {
                        viewModel.createHomeRoleIntent()?.let { homeRoleLauncher.launch(it) }
                    }) { Text("DEMANDER LE RÔLE") }
                    Button(onClick = { viewModel.goToNextStep() }) {
                        Text(if (granted) "CONTINUER" else "CONTINUER SANS CE RÔLE POUR L'INSTANT")
                    }
                }
                OnboardingStepId.USER_NAME -> {
                    // The field is seeded from uiState.userFirstName only when this branch enters
                    // composition. It does not follow later changes to that value, and leaving the
                    // step discards the typed text.
                    var name by remember { mutableStateOf(uiState.userFirstName) }
                    Text(
                        text = "Quel prénom Allô Papa doit-il utiliser pour dire bonjour, par exemple à l'écran d'accueil ?",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Prénom") },
                    )
                    // Saving is enabled only for a non-blank name. It does not advance, so the
                    // user presses continue separately afterwards.
                    Button(
                        onClick = { viewModel.saveUserFirstName(name) },
                        enabled = name.isNotBlank(),
                    ) { Text("ENREGISTRER CE PRÉNOM") }
                    // Continue is unlocked only by a SUCCESS status for USER_NAME, which comes
                    // from the view model rather than from the text field.
                    Button(
                        onClick = { viewModel.goToNextStep() },
                        enabled = uiState.stepStatuses[OnboardingStepId.USER_NAME] == StepStatus.SUCCESS,
                    ) { Text("CONTINUER") }
                }
                // The contact steps receive their saved flags as plain booleans from uiState and
                // hand the typed values back through callbacks.
                OnboardingStepId.PRIMARY_CONTACT -> PrimaryContactStep(
                    saved = uiState.primaryContactSaved,
                    onSave = { name, phone -> viewModel.savePrimaryContact(name, phone) },
                    onNext = { viewModel.goToNextStep() },
                )
                OnboardingStepId.HELP_CONTACT -> HelpContactStep(
                    saved = uiState.helpContactSaved,
                    onSave = { name, phone, sameAsPrimary -> viewModel.saveHelpContact(name, phone, sameAsPrimary) },
                    onNext = { viewModel.goToNextStep() },
                )
                OnboardingStepId.WHATSAPP_CHOICE -> {
                    // Both values start empty each time this step is shown, so a previously saved
                    // choice is not loaded into the checkbox or the field.
                    var wantsWhatsApp by remember { mutableStateOf(false) }
                    var number by remember { mutableStateOf("") }
                    Text(
                        text = "Le contact principal est-il aussi joignable par WhatsApp ? Allô Papa proposera alors le choix du canal avant chaque appel.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(checked = wantsWhatsApp, onCheckedChange = { wantsWhatsApp = it })
                        Text("Ce contact a WhatsApp", modifier = Modifier.padding(top = 12.dp))
                    }
                    // The number field is shown only while the box is checked. Unchecking hides it
                    // but keeps the typed number in state.
                    if (wantsWhatsApp) {
                        OutlinedTextField(
                            value = number,
                            onValueChange = { number = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Numéro WhatsApp") },
                        )
                    }
                    // Save sends the checkbox and number as they stand, so unchecking and saving
                    // passes false along with the last typed number. The continue button below is
                    // unlocked only by the view model's SUCCESS status.
                    Button(onClick = { viewModel.setPrimaryContactWhatsApp(wantsWhatsApp, number) }) {
                        Text("ENREGISTRER")
                    }
                    Button(
                        onClick = { viewModel.goToNextStep() },
                        enabled = uiState.stepStatuses[OnboardingStepId.WHATSAPP_CHOICE] == StepStatus.SUCCESS,
                    ) { Text("CONTINUER") }
                }
                // status is null when the view model has no entry for this step, and the when then
                // falls into else, showing the prompt to press the button.
                OnboardingStepId.VOICE_TEST -> {
                    val status = uiState.stepStatuses[OnboardingStepId.VOICE_TEST]
                    Text(
                        text = "Nous allons vérifier que la voix française fonctionne sur cet appareil.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Button(onClick = { viewModel.testVoice() }) { Text("TESTER LES RÉPONSES") }
                    val message = when (status) {
                        StepStatus.SUCCESS -> "La voix fonctionne."
                        StepStatus.FAILED -> "La voix française n'est pas disponible sur cet appareil."
                        else -> "Appuyez sur le bouton pour tester."
                    }
                    Text(text = message, style = MaterialTheme.typography.bodyLarge)
                    // Continue is always enabled here, so a failed voice test does not block the
                    // wizard.
                    Button(onClick = { viewModel.goToNextStep() }) { Text("CONTINUER") }
                }
                OnboardingStepId.MIC_TEST -> {
                    Text(
                        text = "Dites un mot après avoir appuyé sur le bouton, pour vérifier le microphone.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Button(onClick = { viewModel.testMicrophone() }) { Text("TESTER LE MICROPHONE") }
                    // Nothing is shown until the view model sets micTestResult, and the text is
                    // displayed exactly as given.
                    uiState.micTestResult?.let {
                        Text(text = it, style = MaterialTheme.typography.bodyLarge)
                    }
                    Button(onClick = { viewModel.goToNextStep() }) { Text("CONTINUER") }
                }
                OnboardingStepId.GESTURE_VOLUME_INTRO -> {
                    Text(
                        text = "Sur l'écran principal : touchez une fois pour parler, deux fois pour entendre les commandes, trois fois pour ouvrir les contacts. Glissez le doigt pour changer de contact. Un appui long sur le bouton Volume plus, pendant environ huit secondes, propose de revenir à l'écran Android habituel — utile uniquement pour vous, l'aidant.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = "Le mode « Apprends-moi à utiliser le téléphone », accessible depuis l'écran principal, permet de s'entraîner sans risque à tous ces gestes.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Acknowledge and advance are called in that order in one click, as in the
                    // welcome step.
                    Button(onClick = {
                        viewModel.acknowledgeGestureVolumeIntro()
                        viewModel.goToNextStep()
                    }) { Text("COMPRIS") }
                }
                // The call test result is read only from the step status, so a null or pending
                // status shows "En attente.".
                OnboardingStepId.OUTGOING_CALL_TEST -> {
                    val status = uiState.stepStatuses[OnboardingStepId.OUTGOING_CALL_TEST]
                    Text(
                        text = "Nous pouvons maintenant tester un vrai appel vers le contact principal que vous venez de configurer. Assurez-vous que la personne peut répondre, ou passez cette étape.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Button(onClick = { viewModel.testOutgoingCall() }) {
                        Text("TESTER MAINTENANT")
                    }
                    val message = when (status) {
                        StepStatus.SUCCESS -> "Appel lancé avec succès via le service Telecom."
                        StepStatus.FAILED -> "Impossible de lancer l'appel (aucun contact principal configuré)."
                        else -> "En attente."
                    }
                    Text(text = message, style = MaterialTheme.typography.bodyLarge)
                    // As with the voice test, continuing does not depend on the call test outcome.
                    Button(onClick = { viewModel.goToNextStep() }) { Text("CONTINUER") }
                }
                OnboardingStepId.INCOMING_CALL_EXPLANATION -> {
                    Text(
                        text = "Quand quelqu'un appelle : le téléphone vibre, annonce le nom de l'appelant, et propose deux boutons géants : DÉCROCHER et REFUSER. Vous pouvez aussi dire « décroche » ou « refuse ».",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Button(onClick = {
                        viewModel.acknowledgeIncomingCallExplanation()
                        viewModel.goToNextStep()
                    }) { Text("COMPRIS") }
                }
                OnboardingStepId.FINAL_VALIDATION -> {
                    // canFinish is called on the view model during composition instead of being
                    // read from uiState, so it is re-evaluated each time this screen recomposes
                    // after a state update.
                    val canFinish = viewModel.canFinish()
                    Text(
                        text = if (canFinish)
                            "Tous les éléments indispensables sont opérationnels. Allô Papa est prêt à être utilisé."
                        else
                            "Certains éléments indispensables ne sont pas encore prêts (microphone, téléphone ou contact principal). Revenez en arrière pour les compléter.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // TERMINER only calls finishOnboarding; leaving the screen happens afterwards
                    // through the isComplete effect.
                    Button(
                        onClick = { viewModel.finishOnboarding() },
                        enabled = canFinish,
                    ) { Text("TERMINER") }
                }
            }

            // Navigation retour commune.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Back is disabled at index 0, so this button never asks for a step before the
                // first one.
                TextButton(
                    onClick = { viewModel.goToPreviousStep() },
                    enabled = uiState.currentStepIndex > 0,
                ) { Text("RETOUR") }
            }
        }
    }
}

/**
 * Shared layout for a permission step: explanation, status line, an always-enabled request button,
 * and a continue button gated on granted or optional.
 */
@Composable
private fun PermissionStep(
    explanation: String,
    granted: Boolean,
    onRequest: () -> Unit,
    onNext: () -> Unit,
    optional: Boolean = false,
) {
    Text(text = explanation, style = MaterialTheme.typography.bodyLarge)
    Text(
        text = if (granted) "Statut : accordée." else "Statut : non accordée.",
        style = MaterialTheme.typography.bodyLarge,
    )
    Button(onClick = onRequest) { Text("DEMANDER L'AUTORISATION") }
    // Example: contacts not granted with optional true gives canProceed true and the label
    // "CONTINUER". Microphone not granted with optional false disables the button and shows
    // "AUTORISATION REQUISE POUR CONTINUER".
    val canProceed = granted || optional
    Button(onClick = onNext, enabled = canProceed) {
        Text(
            when {
                // This uses the same condition as canProceed, so the label and the enabled state
                // always agree.
                granted || optional -> "CONTINUER"
                else -> "AUTORISATION REQUISE POUR CONTINUER"
            }
        )
    }
}

/**
 * Primary contact form whose name and phone live only in local state. They reach the caller only
 * through onSave, and the step can be left only once the caller reports saved.
 */
@Composable
private fun PrimaryContactStep(
    saved: Boolean,
    onSave: (String, String) -> Unit,
    onNext: () -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    Text(
        text = "Indiquez le proche que la personne pourra appeler le plus facilement (ex. « mon fils »).",
        style = MaterialTheme.typography.bodyLarge,
    )
    OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Nom du contact") })
    OutlinedTextField(value = phone, onValueChange = { phone = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Numéro de téléphone") })
    // Both fields must be non-blank to save, and the values are passed as typed. The saved message
    // and continue button depend on the saved flag coming back from the caller, not on the click
    // itself.
    Button(onClick = { onSave(name, phone) }, enabled = name.isNotBlank() && phone.isNotBlank()) {
        Text("ENREGISTRER CE CONTACT")
    }
    if (saved) Text("Contact principal enregistré.", style = MaterialTheme.typography.bodyLarge)
    Button(onClick = onNext, enabled = saved) { Text("CONTINUER") }
}

/**
 * Help contact form that defaults to reusing the primary contact instead of asking for a new one.
 */
@Composable
private fun HelpContactStep(
    saved: Boolean,
    onSave: (String, String, Boolean) -> Unit,
    onNext: () -> Unit,
) {
    // sameAsPrimary starts true, so by default a single save click is accepted with an empty name
    // and phone.
    var sameAsPrimary by remember { mutableStateOf(true) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    Text(
        text = "Qui doit être appelé quand la personne dit « Aide-moi » ? Cette fonction ne remplace pas les numéros d'urgence.",
        style = MaterialTheme.typography.bodyLarge,
    )
    Row(verticalAlignment = Alignment.Top) {
        Checkbox(checked = sameAsPrimary, onCheckedChange = { sameAsPrimary = it })
        Text("Utiliser le même contact que le contact principal", modifier = Modifier.padding(top = 12.dp))
    }
    // Unchecking reveals the fields; checking again hides them while keeping what was typed.
    if (!sameAsPrimary) {
        OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Nom du contact d'aide") })
        OutlinedTextField(value = phone, onValueChange = { phone = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Numéro de téléphone") })
    }
    // onSave always receives all three values, including name and phone when sameAsPrimary is
    // true. Example: unchecked with a name typed and an empty phone keeps the button disabled,
    // while checked enables it whatever the fields hold.
    Button(
        onClick = { onSave(name, phone, sameAsPrimary) },
        enabled = sameAsPrimary || (name.isNotBlank() && phone.isNotBlank()),
    ) { Text("ENREGISTRER LE CONTACT D'AIDE") }
    if (saved) Text("Contact d'aide enregistré.", style = MaterialTheme.typography.bodyLarge)
    // As in the primary contact step, continuing waits for the saved flag reported by the caller.
    Button(onClick = onNext, enabled = saved) { Text("CONTINUER") }
}
