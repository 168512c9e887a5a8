/*
 * Shows a hold-to-talk voice screen and runs a check that Allô Papa holds the Android default
 * dialer role. The pipeline reports each new state through its callback into stateHolder, and
 * every screen label, colour and instruction is derived from that one value. Presses on the main
 * area go to awaitAmbiguityTapGesture, which reads stateHolder and the shared tap counters at each
 * press. The role check runs once when the screen first appears and again on a caregiver retry,
 * and the role request's result comes back through dialerRoleLauncher. A long press on the header
 * swaps the whole screen for the caregiver panel, while the effects set up above it stay active.
 */
package fr.dorvoza.app.feature.reboot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import fr.dorvoza.app.BuildConfig
import fr.dorvoza.app.core.hardware.ExitGestureConflictDetector
import fr.dorvoza.app.core.launcher.ClassicAndroidNavigator
import fr.dorvoza.app.core.telecom.DialerRoleDiagnostics
import fr.dorvoza.app.core.telecom.DialerRoleManager
import fr.dorvoza.app.core.telecom.DialerRoleOnboardingController
import fr.dorvoza.app.core.vibration.VibrationController
import fr.dorvoza.app.ui.components.AlwaysVisibleVersionLabel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry composable for the screen. onPipelineReady is a no-op by default, and it receives the
 * remembered pipeline so that callers can reach the same instance this screen drives.
 */
@Composable
fun RawSpeechRebootScreen(
    onPipelineReady: (RawSpeechPipeline) -> Unit = {},
) {
    val context = LocalContext.current
    // Starts as Ready(). The only writer is the pipeline callback below, and each write triggers a
    // recomposition that reads the new state further down.
    val stateHolder = remember { mutableStateOf<RawSpeechState>(RawSpeechState.Ready()) }
    // Remembered so one pipeline lives for the whole composition. The callback captures the holder
    // rather than its current value, so later states always land in the same place.
    val pipeline = remember {
        RawSpeechPipeline(context) { stateHolder.value = it }
    }
    // SideEffect runs after every committed composition, so onPipelineReady can be called many
    // times with the same instance and must tolerate repeats.
    SideEffect { onPipelineReady(pipeline) }

    // Each helper is built once from the application context and kept across recompositions.
    val dialerRoleManager = remember { DialerRoleManager(context.applicationContext) }
    val dialerDiagnostics = remember { DialerRoleDiagnostics(context.applicationContext) }
    val attemptStore = remember { DialerRoleAttemptStore(context.applicationContext) }
    val exitConflictDetector = remember { ExitGestureConflictDetector(context.applicationContext) }
    val classicAndroidNavigator = remember { ClassicAndroidNavigator(context.applicationContext) }
    val vibration = remember { VibrationController(context.applicationContext) }

    // These permission flags are seeded by a check at first composition and change only inside the
    // permission launcher's callback below.
    val hasMicPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val hasContactsPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val hasCallPhonePermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // Rewritten by the role result callback, by the resume observer and by runDialerRoleCheck.
    val isDefaultDialer = remember { mutableStateOf(dialerRoleManager.isDefaultDialer()) }
    val showCaregiverPanel = remember { mutableStateOf(false) }
    // Stamped just before the role request is launched. The result callback subtracts it to get
    // the dialog's duration, so a launch at 1_000_000 and a result at 1_004_500 give 4500 ms.
    val requestLaunchedAtMs = remember { mutableStateOf(0L) }
    // Set when the caregiver opens the system dialer selector and consumed on the next ON_RESUME,
    // so the role is checked again only after a return from that selector.
    val pendingSamsungRestoreCheck = remember { mutableStateOf(false) }
    // Scope tied to this composition, given to the gesture handler so that delayed tap commits are
    // cancelled when the screen leaves.
    val tapCoroutineScope = rememberCoroutineScope()
    // These three values are shared by the tap counting for ambiguity choices. awaitEachGesture
    // starts fresh for every gesture, so a count that spans several taps has to live outside it in
    // remembered state.
    val ambiguityTapCount = remember { mutableIntStateOf(0) }
    val ambiguityLastTapAtMs = remember { mutableLongStateOf(0L) }
    val ambiguityTapCommitJob = remember { mutableStateOf<Job?>(null) }

    // Each flag becomes true if the result map reports the permission granted or a fresh check
    // does. The fresh check covers an empty or partial map, where a missing key reads as null and
    // so not true.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        hasMicPermission.value = permissions[android.Manifest.permission.RECORD_AUDIO] == true ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // Same rule as the microphone flag, applied to contacts.
        hasContactsPermission.value = permissions[android.Manifest.permission.READ_CONTACTS] == true ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        // Same rule applied to placing calls.
        hasCallPhonePermission.value = permissions[android.Manifest.permission.CALL_PHONE] == true ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
    }

    // The result code and elapsed time are only logged. Whether the request worked is decided by
    // asking again who holds the role, so a cancelled result with the role actually held still
    // counts as granted.
    val dialerRoleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val elapsedMs = System.currentTimeMillis() - requestLaunchedAtMs.value
        dialerDiagnostics.logAfterRequest(result.resultCode, elapsedMs)
        val granted = dialerRoleManager.isDefaultDialer()
        isDefaultDialer.value = granted
        Log.i("DorvoZaReboot", "DIALER_ROLE_RESULT held=$granted")
        // The onboarding controller maps the fresh role status to an outcome, and each outcome
        // gets its own vibration pattern and spoken message.
        when (DialerRoleOnboardingController.onRequestResult(granted)) {
            DialerRoleOnboardingController.RequestOutcome.Granted -> {
                vibration.vibrate(VibrationController.Pattern.ACTION_SUCCESS)
                pipeline.speakStandalone(
                    "Allô Papa est maintenant votre application Téléphone. " +
                        "La configuration est terminée.",
                )
            }
            DialerRoleOnboardingController.RequestOutcome.Denied -> {
                vibration.vibrate(VibrationController.Pattern.ERROR_OR_UNKNOWN)
                pipeline.speakStandalone(
                    "La validation n'a pas été acceptée. Allô Papa ne peut pas encore " +
                        "gérer les appels. Demandez l'aide d'un proche.",
                )
            }
        }
    }

    // Keyed on Unit, so this runs once when the screen enters composition and not on
    // recompositions. manualRetry is false, so earlier attempts recorded in attemptStore are
    // respected.
    LaunchedEffect(Unit) {
        runDialerRoleCheck(
            attemptStore = attemptStore,
            dialerDiagnostics = dialerDiagnostics,
            pipeline = pipeline,
            dialerRoleManager = dialerRoleManager,
            dialerRoleLauncher = dialerRoleLauncher,
            vibration = vibration,
            isDefaultDialer = isDefaultDialer,
            requestLaunchedAtMs = requestLaunchedAtMs,
            manualRetry = false,
        )
    }

    // The observer is keyed on the lifecycle owner and is registered again if the owner changes.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Acts only on ON_RESUME while a restore check is pending. The flag is cleared first so
        // that later resumes stay silent.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                pendingSamsungRestoreCheck.value
            ) {
                pendingSamsungRestoreCheck.value = false
                val nowDefault = dialerRoleManager.isDefaultDialer()
                isDefaultDialer.value = nowDefault
                // If the app no longer holds the role, the Samsung dialer is announced as the
                // default. Otherwise the user hears that nothing changed.
                when {
                    !nowDefault -> pipeline.speakStandalone(
                        "Téléphone Samsung est maintenant l'application Téléphone par défaut.",
                    )
                    else -> pipeline.speakStandalone(
                        "Allô Papa est toujours l'application Téléphone par défaut. " +
                            "Aucun changement effectué.",
                    )
                }
            }
        }
        // The disposable returned here is what Compose runs when the owner changes or the screen
        // leaves composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Runs once when the screen enters composition, and its returned disposable runs once when it
    // leaves.
    DisposableEffect(Unit) {
        pipeline.initialize()
        // Debug builds accept injected transcripts via broadcast for testing without speech.
        val injectReceiver: BroadcastReceiver? = if (BuildConfig.DEBUG) {
            DebugInjectReceiver(pipeline).also { receiver ->
                val filter = IntentFilter("fr.dorvoza.app.reboot.INJECT_TRANSCRIPT")
                // From API 33 the flag form of registration is used. RECEIVER_EXPORTED lets
                // broadcasts sent from outside the app process reach the receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ContextCompat.registerReceiver(
                        context,
                        receiver,
                        filter,
                        ContextCompat.RECEIVER_EXPORTED,
                    )
                } else {
                    // Older versions use the overload without flags.
                    context.registerReceiver(receiver, filter)
                }
                Log.i("DorvoZaReboot", "DEBUG_INJECT_RECEIVER_READY")
            }
        } else {
            // Release builds register no receiver and pass null on.
            null
        }
        // Compose invokes this result on disposal. Its receiver parameter accepts the null that
        // release builds produce.
        ReceiverDisposable(injectReceiver, pipeline, context)
    }

    // The panel replaces the whole screen. Its report and exit decision are rebuilt on every
    // recomposition while it is shown, and the early return skips the main layout without undoing
    // the effects registered above.
    if (showCaregiverPanel.value) {
        val diagnosticReport = dialerDiagnostics.buildReport()
        val decision = exitConflictDetector.currentDecision()
        RebootCaregiverPanel(
            report = diagnosticReport,
            exitModeDecision = decision,
            onRetryDialerRole = {
                runDialerRoleCheck(
                    attemptStore = attemptStore,
                    dialerDiagnostics = dialerDiagnostics,
                    pipeline = pipeline,
                    dialerRoleManager = dialerRoleManager,
                    dialerRoleLauncher = dialerRoleLauncher,
                    vibration = vibration,
                    isDefaultDialer = isDefaultDialer,
                    requestLaunchedAtMs = requestLaunchedAtMs,
                    manualRetry = true,
                )
            },
            onRestoreSamsungDialer = {
                pipeline.speakStandalone(
                    "Le sélecteur d'application Téléphone va s'ouvrir. " +
                        "Choisissez Téléphone pour restaurer l'application Samsung.",
                )
                pendingSamsungRestoreCheck.value = true
                classicAndroidNavigator.openDefaultDialerAppSelector()
            },
            onBack = { showCaregiverPanel.value = false },
        )
        // Leaving the composable here means none of the main layout below is emitted while the
        // panel is open.
        return
    }

    // Reading the holder's value here subscribes this composition to pipeline state changes.
    val state = stateHolder.value
    // Each state gets its own accent colour, which is used both for the phase label and for the
    // instruction box.
    val accent = when (state) {
        is RawSpeechState.Ready -> Color(0xFF1B8A3B)
        is RawSpeechState.Listening -> Color(0xFFC62828)
        is RawSpeechState.Speaking -> Color(0xFF1565C0)
        is RawSpeechState.AwaitingConfirmation -> Color(0xFFE65100)
        is RawSpeechState.AwaitingChannelSelection -> Color(0xFF6A1B9A)
        is RawSpeechState.AwaitingAmbiguityChoice -> Color(0xFF00838F)
    }

    val phaseLabel = when (state) {
        is RawSpeechState.Ready -> "PRÊT"
        is RawSpeechState.Listening -> "ÉCOUTE"
        is RawSpeechState.Speaking -> "LECTURE"
        is RawSpeechState.AwaitingConfirmation -> "CONFIRMATION"
        is RawSpeechState.AwaitingChannelSelection -> "CANAL"
        is RawSpeechState.AwaitingAmbiguityChoice -> "CHOIX"
    }

    // Listening shows the partial transcript as it arrives, while the other states show the last
    // full transcript they carry.
    val transcript = when (state) {
        is RawSpeechState.Ready -> state.lastTranscript
        is RawSpeechState.Listening -> state.partial
        is RawSpeechState.Speaking -> state.transcript
        is RawSpeechState.AwaitingConfirmation -> state.lastTranscript
        is RawSpeechState.AwaitingChannelSelection -> state.lastTranscript
        is RawSpeechState.AwaitingAmbiguityChoice -> state.lastTranscript
    }
    // Listening shows its prompt in the spoken-line slot.
    val spokenLine = when (state) {
        is RawSpeechState.Ready -> state.lastSpokenLine
        is RawSpeechState.Speaking -> state.spokenLine
        is RawSpeechState.Listening -> state.prompt
        is RawSpeechState.AwaitingConfirmation -> state.lastSpokenLine
        is RawSpeechState.AwaitingChannelSelection -> state.lastSpokenLine
        is RawSpeechState.AwaitingAmbiguityChoice -> state.lastSpokenLine
    }
    // Listening and Speaking carry no status message, so they fall through to an empty string and
    // the status text is hidden.
    val statusMessage = when (state) {
        is RawSpeechState.Ready -> state.statusMessage
        is RawSpeechState.AwaitingConfirmation -> state.statusMessage
        is RawSpeechState.AwaitingChannelSelection -> state.statusMessage
        is RawSpeechState.AwaitingAmbiguityChoice -> state.statusMessage
        else -> ""
    }

    // True if any one of the three permissions is missing. The value is captured by the gesture
    // block, whose keys are these same flags, so the block restarts with a fresh value whenever
    // one of them changes.
    val needsRuntimePermissions = !hasMicPermission.value ||
        !hasContactsPermission.value ||
        !hasCallPhonePermission.value

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Fixed-height header. It is the only place that opens the caregiver panel.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
                .pointerInput(Unit) {
                    // Long press on the header opens the caregiver panel.
                    detectTapGestures(
                        onLongPress = { showCaregiverPanel.value = true },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "ALLO PAPA — reboot-010e",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                AlwaysVisibleVersionLabel(
                    color = Color(0xFFB0B0B0),
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Numéro ou contact · appel téléphone",
                    color = Color(0xFFB0B0B0),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The weighted main area takes all the height left over between the header and the bottom
        // of the screen, so a press anywhere in it counts.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .pointerInput(
                    hasMicPermission.value,
                    hasContactsPermission.value,
                    hasCallPhonePermission.value,
                ) {
                    // Each pointer sequence is handled once per down; the key set above restarts
                    // this block when permissions change. The pipeline state is read from the
                    // holder at each press: a restart on a state change would cancel a hold in
                    // progress before its release reaches the pipeline.
                    awaitEachGesture {
                        // Missing permissions are asked for, a hold talks, and while a choice is
                        // awaited taps pick an option and a long press cancels.
                        awaitAmbiguityTapGesture(
                            needsRuntimePermissions = needsRuntimePermissions,
                            permissionLauncher = permissionLauncher,
                            pipeline = pipeline,
                            tapCoroutineScope = tapCoroutineScope,
                            state = stateHolder,
                            ambiguityTapCommitJob = ambiguityTapCommitJob,
                            ambiguityTapCount = ambiguityTapCount,
                            ambiguityLastTapAtMs = ambiguityLastTapAtMs,
                        )
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = phaseLabel,
                        color = accent,
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Black,
                    )
                    // Confirmation and channel selection name the contact, while an ambiguity
                    // choice shows its prompt. For other states the label is blank and is not
                    // drawn.
                    val recipientLabel = when (state) {
                        is RawSpeechState.AwaitingConfirmation -> state.contactName
                        is RawSpeechState.AwaitingChannelSelection -> state.contactName
                        is RawSpeechState.AwaitingAmbiguityChoice -> state.prompt
                        else -> ""
                    }
                    if (recipientLabel.isNotBlank()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = recipientLabel,
                            color = Color(0xFFFFCC80),
                            fontSize = 20.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "Transcription",
                        color = Color(0xFF888888),
                        fontSize = 14.sp,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // A blank transcript is shown as a dash.
                    Text(
                        text = transcript.ifBlank { "—" },
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                    // The spoken line and the status text below are each drawn only when they are
                    // not blank.
                    if (spokenLine.isNotBlank()) {
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = spokenLine,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF90CAF9),
                            fontSize = 20.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    if (statusMessage.isNotBlank()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = statusMessage,
                            color = Color(0xFFFFB74D),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .background(accent, RoundedCornerShape(24.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Missing permissions take precedence over every state. Otherwise the text
                    // follows the state, and Ready falls to the else branch.
                    val instruction = when {
                        needsRuntimePermissions ->
                            "AUTORISER MICRO + CONTACTS + TÉLÉPHONE"
                        state is RawSpeechState.Listening -> "RELÂCHER — JE VOUS ÉCOUTE"
                        state is RawSpeechState.Speaking -> "LECTURE…"
                        state is RawSpeechState.AwaitingConfirmation ->
                            "MAINTENIR — OUI OU NON"
                        state is RawSpeechState.AwaitingChannelSelection ->
                            "MAINTENIR — TÉLÉPHONE OU WHATSAPP"
                        state is RawSpeechState.AwaitingAmbiguityChoice ->
                            "DITES 1, 2 OU 3 — OU ANNULER\n(ou touchez l'écran 1, 2 ou 3 fois)"
                        else -> "MAINTENIR N'IMPORTE OÙ SUR L'ÉCRAN"
                    }
                    Text(
                        text = instruction,
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Decides whether to request the dialer role and acts on that decision. It is called with
 * manualRetry false on first entry and true from the caregiver panel. The role status in the
 * report is written to isDefaultDialer before the decision, so the screen state matches what the
 * report saw.
 */
private fun runDialerRoleCheck(
    attemptStore: DialerRoleAttemptStore,
    dialerDiagnostics: DialerRoleDiagnostics,
    pipeline: RawSpeechPipeline,
    dialerRoleManager: DialerRoleManager,
    dialerRoleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    vibration: VibrationController,
    isDefaultDialer: MutableState<Boolean>,
    requestLaunchedAtMs: MutableState<Long>,
    manualRetry: Boolean,
) {
    // The reset happens before hasAttemptedBefore is read below, so decide sees the store's state
    // after the reset.
    if (manualRetry) {
        attemptStore.resetForManualRetry()
    }
    val report = dialerDiagnostics.buildReport()
    isDefaultDialer.value = report.isRoleHeld
    val decision = DialerRoleOnboardingController.decide(
        isRoleAvailable = report.isRoleAvailable,
        isRoleHeld = report.isRoleHeld,
        eligibility = report.eligibility,
        hasAttemptedBefore = attemptStore.hasAttemptedBefore(),
        manualRetryRequested = manualRetry,
    )
    when (decision) {
        is DialerRoleOnboardingController.Decision.AlreadyGranted -> {
            pipeline.speakStandalone("Allô Papa est prêt.")
        }
        is DialerRoleOnboardingController.Decision.ShouldRequest -> {
            // createRequestRoleIntent can return null. In that case only an error is logged, and
            // nothing is spoken or launched.
            val intent = dialerRoleManager.createRequestRoleIntent()
            if (intent != null) {
                pipeline.speakStandalone(
                    "Une validation Android est nécessaire. " +
                        "Sélectionnez Allô Papa comme application Téléphone, puis confirmez.",
                )
                // The attempt is recorded before the launch, so it counts whether or not a result
                // comes back.
                attemptStore.markAttempted()
                dialerDiagnostics.logBeforeRequest()
                // Stamped immediately before launch so that the elapsed time in the result
                // callback covers only the system dialog.
                requestLaunchedAtMs.value = System.currentTimeMillis()
                dialerRoleLauncher.launch(intent)
            } else {
                Log.e("DorvoZaReboot", "DIALER_ROLE_UNAVAILABLE")
            }
        }
        is DialerRoleOnboardingController.Decision.AwaitingManualRetry -> {
            Log.i("DorvoZaReboot", "DIALER_ROLE_AWAITING_MANUAL_RETRY")
        }
        is DialerRoleOnboardingController.Decision.Ineligible -> {
            vibration.vibrate(VibrationController.Pattern.ERROR_OR_UNKNOWN)
            pipeline.speakStandalone(
                "Allô Papa ne peut pas devenir l'application Téléphone sur cette " +
                    "configuration. Un aidant doit intervenir.",
            )
            Log.e(
                "DorvoZaReboot",
                "DIALER_ROLE_INELIGIBLE reason='${decision.reason}'",
            )
        }
    }
}
