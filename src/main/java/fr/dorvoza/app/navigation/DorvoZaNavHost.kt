/*
 * Builds the app's single Compose navigation graph. It maps each string route to a screen and to a
 * view model assembled by hand from the shared AppContainer. Control moves between screens only
 * through callbacks handed to each screen, and those callbacks call navigate or popBackStack; the
 * popUpTo options decide which entries leave the back stack. The home route also does more: it
 * refreshes its view model on lifecycle resume, announces the start once per composition, and
 * copies caregiver gesture settings into remembered state that the companion screen reads. Every
 * view model is scoped to its own back stack entry, so routes that build the same view model type
 * still get separate instances.
 */
package fr.dorvoza.app.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import fr.dorvoza.app.AppContainer
import fr.dorvoza.app.core.gestures.FullScreenGestureEngine
import fr.dorvoza.app.core.touch.HoldGestureDetector
import fr.dorvoza.app.core.touch.TouchMovementTolerance
import fr.dorvoza.app.domain.voicecommands.VoiceCommandParser
import fr.dorvoza.app.feature.caregiver.CaregiverPinScreen
import fr.dorvoza.app.feature.caregiver.CaregiverPinViewModel
import fr.dorvoza.app.feature.caregiver.CaregiverSettingsScreen
import fr.dorvoza.app.feature.caregiver.CaregiverSettingsViewModel
import fr.dorvoza.app.feature.caregiver.LauncherSettingsScreen
import fr.dorvoza.app.feature.caregiver.companion.CompanionCaregiverScreen
import fr.dorvoza.app.feature.caregiver.companion.CompanionCaregiverViewModel
import fr.dorvoza.app.feature.companionv4.VoiceFirstCompanionScreen
import fr.dorvoza.app.feature.companionv4.VoiceFirstCompanionViewModel
import fr.dorvoza.app.feature.companionv4.VoiceFirstNavigationEffects
import fr.dorvoza.app.feature.contacts.FavoriteContactsScreen
import fr.dorvoza.app.feature.contacts.FavoriteContactsViewModel
import fr.dorvoza.app.feature.contactsvoice.VoiceContactsScreen
import fr.dorvoza.app.feature.contactsvoice.VoiceContactsViewModel
import fr.dorvoza.app.feature.diagnostics.DiagnosticsScreen
import fr.dorvoza.app.feature.diagnostics.IsolatedSpeechTestScreen
import fr.dorvoza.app.feature.diagnostics.IsolatedSpeechTestViewModel
import fr.dorvoza.app.feature.gesturetraining.GestureTrainingScreen
import fr.dorvoza.app.feature.gesturetraining.GestureTrainingViewModel
import fr.dorvoza.app.feature.onboarding.ExpressOnboardingScreen
import fr.dorvoza.app.feature.onboarding.ExpressOnboardingViewModel
import fr.dorvoza.app.feature.onboarding.OnboardingScreen
import fr.dorvoza.app.feature.onboarding.OnboardingViewModel
import fr.dorvoza.app.feature.papa.RoleReactivationBanner

/**
 * The startDestination argument chosen by the caller must be one of the route strings declared
 * below. The container supplies every dependency, and each route reads only the members it needs.
 */
@Composable
fun DorvoZaNavHost(container: AppContainer, startDestination: String) {
    // The controller is remembered, so it and its back stack survive recomposition of this
    // function. Every navigate and popBackStack call below goes through this one instance.
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = startDestination) {
        composable("express_onboarding") {
            // The factory lambda runs only when this back stack entry's ViewModelStore has no
            // ExpressOnboardingViewModel yet. The container lookups therefore happen once per
            // entry, not on every recomposition.
            val viewModel = viewModel<ExpressOnboardingViewModel> {
                ExpressOnboardingViewModel(
                    permissionCoordinator = container.permissionCoordinator,
                    dialerRoleManager = container.dialerRoleManager,
                    homeRoleManager = container.homeRoleManager,
                    systemContactsReader = container.systemContactsReader,
                    favoriteContactsRepository = container.favoriteContactsRepository,
                    caregiverSettingsRepository = container.caregiverSettingsRepository,
                    installationProgressRepository = container.installationProgressRepository,
                    voiceFeedbackManager = container.voiceFeedbackManager,
                    whatsAppAvailabilityChecker = container.whatsAppAvailabilityChecker,
                    relationshipRepository = container.relationshipRepository
                )
            }
            ExpressOnboardingScreen(
                viewModel = viewModel,
                onFinished = {
                    navController.navigate("home") {
                        // Removing this route itself when home opens means that back from the new
                        // home cannot return into the finished onboarding.
                        popUpTo("express_onboarding") { inclusive = true }
                    }
                }
            )
        }
        composable("onboarding") {
            // The dependency set differs from express onboarding: it adds speech recognition, call
            // launching and contact resolution, and it does not read system contacts.
            val viewModel = viewModel<OnboardingViewModel> {
                OnboardingViewModel(
                    permissionCoordinator = container.permissionCoordinator,
                    dialerRoleManager = container.dialerRoleManager,
                    homeRoleManager = container.homeRoleManager,
                    favoriteContactsRepository = container.favoriteContactsRepository,
                    caregiverSettingsRepository = container.caregiverSettingsRepository,
                    voiceFeedbackManager = container.voiceFeedbackManager,
                    speechRecognitionManager = container.speechRecognitionManager,
                    outgoingCallLauncher = container.outgoingCallLauncher,
                    contactResolver = container.contactResolver
                )
            }
            OnboardingScreen(
                viewModel = viewModel,
                onFinished = {
                    navController.navigate("home") {
                        // Opened from the caregiver settings, onboarding sits above home and the
                        // caregiver screens; all of them leave, so back from the new home cannot
                        // reopen the settings without the PIN.
                        popUpTo("home") { inclusive = true }
                    }
                }
            )
        }
        composable("home") {
            // The instance lives as long as the home back stack entry. The onBackToHome and
            // onOpenExpressOnboarding callbacks below pop that entry, so a later home gets a new
            // instance.
            val viewModel = viewModel<VoiceFirstCompanionViewModel> {
                VoiceFirstCompanionViewModel(
                    conversationalAiProvider = container.conversationalAiProvider,
                    conversationController = container.holdToTalkConversationController,
                    holdSpeechController = container.holdToTalkSpeechController,
                    audioCoordinator = container.companionAudioCoordinator,
                    outgoingCallLauncher = container.outgoingCallLauncher,
                    whatsAppContactLauncher = container.whatsAppContactLauncher,
                    favoriteContactsRepository = container.favoriteContactsRepository,
                    callHistoryRepository = container.callHistoryRepository,
                    caregiverSettingsRepository = container.caregiverSettingsRepository,
                    companionProfileRepository = container.companionProfileRepository,
                    relationshipRepository = container.relationshipRepository,
                    contactResolver = container.contactResolver,
                    browseContactsUseCase = container.browseContactsUseCase,
                    deviceStatusReader = container.deviceStatusReader,
                    vibrationController = container.vibrationController,
                    callController = container.callController,
                    voiceDiagnosticEngine = container.voiceDiagnosticEngine,
                    criticalIntentRouter = container.criticalIntentRouter,
                    companionResponseSpeaker = container.companionResponseSpeaker
                )
            }
            // The flag is kept in plain remember, not saved state, so it lasts only while this
            // entry stays in composition. Leaving home for another route and coming back starts it
            // at false again.
            var announced by remember { mutableStateOf(false) }
            val lifecycleOwner = LocalLifecycleOwner.current
            // The effect is keyed on lifecycleOwner, which inside a NavHost destination is this
            // back stack entry. The observer is rebuilt if the owner changes and is always removed
            // in onDispose, so it never outlives the composition.
            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        // ON_RESUME fires each time this entry becomes the top resumed one.
                        // Examples are returning by popBackStack from voice_contacts or
                        // gesture_training, and the app coming back to the foreground.
                        viewModel.refreshVoiceAvailability()
                    }
                }
                // The lifecycle replays events up to its current state to a new observer. If the
                // entry is already resumed when this runs, the refresh happens at once.
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
            }
            // Keyed on Unit, the effect runs once each time this route enters composition.
            // announceVoiceFirstStart returns a Boolean that is stored in announced, so a false
            // result leaves the flag open.
            LaunchedEffect(Unit) {
                if (!announced) {
                    announced = viewModel.announceVoiceFirstStart()
                }
            }
            // With initial = null, the first composition sees null until the repository's flow
            // emits. That null is also passed on to applyGestureSettings by the effect below.
            val settingsState = container.caregiverSettingsRepository.observeSettings()
                .collectAsState(initial = null)
            // Both objects are remembered for this composition of home only. The gesture engine is
            // passed to the companion screen as its tapEngine, and the other routes create their
            // own engines.
            val gestureEngine = remember { FullScreenGestureEngine() }
            val holdDetector = remember { HoldGestureDetector() }
            // The state starts at the detector's default delay. The State object itself is handed
            // to applyGestureSettings so that function can overwrite it, while the screen reads
            // the value through the holdDelayMs delegate.
            val holdDelayState = remember { mutableStateOf(HoldGestureDetector.DEFAULT_HOLD_RECOGNITION_DELAY_MS) }
            val holdDelayMs by holdDelayState
            // This holds the holdMovementTolerancePx setting. Its starting value of 96f is used
            // only until settings arrive.
            val movementToleranceState = remember { mutableStateOf(TouchMovementTolerance.DEFAULT_MAX_DRIFT_PX) }
            val movementTolerancePx by movementToleranceState
            // Keying on the settings value means each new emission, including the initial null,
            // restarts this effect and passes the current settings on. Any run still in progress
            // is cancelled first.
            LaunchedEffect(settingsState.value) {
                applyGestureSettings(settingsState, gestureEngine, holdDelayState, movementToleranceState)
            }
            // Both callbacks push a route on top of home. popBackStack in those screens therefore
            // lands back here and triggers the ON_RESUME refresh above.
            VoiceFirstNavigationEffects(
                viewModel = viewModel,
                onOpenVoiceContacts = { navController.navigate("voice_contacts") },
                onOpenGestureTraining = { navController.navigate("gesture_training") }
            )
            // Box draws later children above earlier ones. The role banner, declared second, sits
            // over the companion screen and is aligned to the bottom center.
            Box(modifier = Modifier.fillMaxSize()) {
                // The settings callback goes through caregiver_pin rather than straight to
                // caregiver_settings, so the caregiver screens are reached only after the PIN
                // screen unlocks.
                VoiceFirstCompanionScreen(
                    viewModel = viewModel,
                    holdDetector = holdDetector,
                    tapEngine = gestureEngine,
                    holdRecognitionDelayMs = holdDelayMs,
                    movementTolerancePx = movementTolerancePx,
                    onOpenCaregiverSettings = { navController.navigate("caregiver_pin") }
                )
                RoleReactivationBanner(
                    launcherStateController = container.launcherStateController,
                    caregiverSettingsRepository = container.caregiverSettingsRepository,
                    voiceFeedbackManager = container.voiceFeedbackManager,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
        composable("voice_contacts") {
            val viewModel = viewModel<VoiceContactsViewModel> {
                // The factory creates a new VoiceCommandParser for each view model instance rather
                // than taking one from the container.
                VoiceContactsViewModel(
                    favoriteContactsRepository = container.favoriteContactsRepository,
                    callHistoryRepository = container.callHistoryRepository,
                    caregiverSettingsRepository = container.caregiverSettingsRepository,
                    browseContactsUseCase = container.browseContactsUseCase,
                    searchContactUseCase = container.searchContactUseCase,
                    voiceInteractionEngine = container.voiceInteractionEngine,
                    voiceCommandParser = VoiceCommandParser(),
                    voiceFeedbackManager = container.voiceFeedbackManager,
                    speechRecognitionManager = container.speechRecognitionManager,
                    vibrationController = container.vibrationController,
                    outgoingCallLauncher = container.outgoingCallLauncher,
                    whatsAppContactLauncher = container.whatsAppContactLauncher
                )
            }
            // This engine belongs to this route alone. Its state does not carry over from the
            // engine remembered on home.
            val gestureEngine = remember { FullScreenGestureEngine() }
            VoiceContactsScreen(
                viewModel = viewModel,
                gestureEngine = gestureEngine,
                onExit = { navController.popBackStack() }
            )
        }
        // The route is pushed from home and from caregiver settings. popBackStack on finish
        // returns to whichever of them opened it.
        composable("gesture_training") {
            val viewModel = viewModel<GestureTrainingViewModel> {
                GestureTrainingViewModel(
                    voiceFeedbackManager = container.voiceFeedbackManager,
                    vibrationController = container.vibrationController
                )
            }
            val gestureEngine = remember { FullScreenGestureEngine() }
            GestureTrainingScreen(
                viewModel = viewModel,
                gestureEngine = gestureEngine,
                onFinished = { navController.popBackStack() }
            )
        }
        composable("caregiver_pin") {
            val viewModel = viewModel<CaregiverPinViewModel> {
                CaregiverPinViewModel(
                    caregiverSettingsRepository = container.caregiverSettingsRepository
                )
            }
            CaregiverPinScreen(
                viewModel = viewModel,
                onUnlocked = {
                    navController.navigate("caregiver_settings") {
                        // Dropping the PIN entry on unlock means back from settings returns to the
                        // entry below the PIN screen, not to the PIN prompt again.
                        popUpTo("caregiver_pin") { inclusive = true }
                    }
                },
                onCancel = { navController.popBackStack() }
            )
        }
        composable("caregiver_settings") {
            val viewModel = viewModel<CaregiverSettingsViewModel> {
                CaregiverSettingsViewModel(
                    caregiverSettingsRepository = container.caregiverSettingsRepository,
                    favoriteContactsRepository = container.favoriteContactsRepository,
                    voiceFeedbackManager = container.voiceFeedbackManager,
                    speechRecognitionManager = container.speechRecognitionManager,
                    dialerRoleManager = container.dialerRoleManager,
                    permissionCoordinator = container.permissionCoordinator,
                    diagnosticsReporter = container.diagnosticsReporter,
                    launcherStateController = container.launcherStateController,
                    whatsAppAvailabilityChecker = container.whatsAppAvailabilityChecker,
                    installationProgressRepository = container.installationProgressRepository,
                    voiceDiagnosticEngine = container.voiceDiagnosticEngine,
                    exitGestureConflictDetector = container.exitGestureConflictDetector
                )
            }
            // Most callbacks push a route above settings, so popBackStack in those screens comes
            // back here. The onboarding and home callbacks instead clear part of the stack.
            CaregiverSettingsScreen(
                viewModel = viewModel,
                onOpenFavorites = { navController.navigate("caregiver_favorites") },
                onOpenDiagnostics = { navController.navigate("caregiver_diagnostics") },
                onOpenIsolatedSpeechTest = { navController.navigate("caregiver_isolated_speech") },
                onOpenLauncherSettings = { navController.navigate("caregiver_launcher") },
                onOpenCompanionSettings = { navController.navigate("caregiver_companion") },
                onOpenExpressOnboarding = {
                    navController.navigate("express_onboarding") {
                        // Popping home and everything above it removes the settings and the home
                        // entry together. When express onboarding later finishes and pops itself,
                        // the stack holds a fresh home entry in place of the old one.
                        popUpTo("home") { inclusive = true }
                    }
                },
                onOpenLegacyOnboarding = { navController.navigate("onboarding") },
                onOpenGestureTraining = { navController.navigate("gesture_training") },
                onBackToHome = {
                    navController.navigate("home") {
                        // Navigating to home while popping home inclusive swaps the old home
                        // entry, and every caregiver screen above it, for a new one. The new entry
                        // gets a new VoiceFirstCompanionViewModel and fresh remembered state, so
                        // the start announcement runs again.
                        popUpTo("home") { inclusive = true }
                    }
                }
            )
        }
        composable("caregiver_favorites") {
            val viewModel = viewModel<FavoriteContactsViewModel> {
                FavoriteContactsViewModel(
                    favoriteContactsRepository = container.favoriteContactsRepository,
                    systemContactsReader = container.systemContactsReader,
                    voiceFeedbackManager = container.voiceFeedbackManager
                )
            }
            FavoriteContactsScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() }
            )
        }
        composable("caregiver_diagnostics") {
            // This creates a CaregiverSettingsViewModel separate from the one in
            // caregiver_settings, because each back stack entry has its own ViewModelStore. The
            // two share data only through the repositories they both receive.
            val viewModel = viewModel<CaregiverSettingsViewModel> {
                CaregiverSettingsViewModel(
                    caregiverSettingsRepository = container.caregiverSettingsRepository,
                    favoriteContactsRepository = container.favoriteContactsRepository,
                    voiceFeedbackManager = container.voiceFeedbackManager,
                    speechRecognitionManager = container.speechRecognitionManager,
                    dialerRoleManager = container.dialerRoleManager,
                    permissionCoordinator = container.permissionCoordinator,
                    diagnosticsReporter = container.diagnosticsReporter,
                    launcherStateController = container.launcherStateController,
                    whatsAppAvailabilityChecker = container.whatsAppAvailabilityChecker,
                    installationProgressRepository = container.installationProgressRepository,
                    voiceDiagnosticEngine = container.voiceDiagnosticEngine,
                    exitGestureConflictDetector = container.exitGestureConflictDetector
                )
            }
            // collectAsState with no initial value needs screenState to carry a current value.
            // Reading .value here makes this route recompose on each new state, and the screen
            // receives plain fields plus a refresh callback.
            val state = viewModel.screenState.collectAsState().value
            DiagnosticsScreen(
                permissions = state.permissions,
                dialerRoleGranted = state.dialerRoleGranted,
                homeRoleGranted = state.homeRoleGranted,
                volumeKeyContexts = state.volumeKeyContexts,
                whatsAppAvailable = state.whatsAppAvailable,
                onRefresh = { viewModel.refreshDeviceState() },
                onBack = { navController.popBackStack() }
            )
        }
        composable("caregiver_isolated_speech") {
            val viewModel = viewModel<IsolatedSpeechTestViewModel> {
                // The speech test receives the speech recognition manager and the companion audio
                // coordinator directly, not the hold-to-talk controllers used by home.
                IsolatedSpeechTestViewModel(
                    speechRecognitionManager = container.speechRecognitionManager,
                    audioCoordinator = container.companionAudioCoordinator,
                    voiceDiagnosticEngine = container.voiceDiagnosticEngine,
                    vibrationController = container.vibrationController
                )
            }
            IsolatedSpeechTestScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() }
            )
        }
        composable("caregiver_launcher") {
            // This is a third separate CaregiverSettingsViewModel instance, scoped to this entry,
            // whose state is built independently of the other two.
            val viewModel = viewModel<CaregiverSettingsViewModel> {
                CaregiverSettingsViewModel(
                    caregiverSettingsRepository = container.caregiverSettingsRepository,
                    favoriteContactsRepository = container.favoriteContactsRepository,
                    voiceFeedbackManager = container.voiceFeedbackManager,
                    speechRecognitionManager = container.speechRecognitionManager,
                    dialerRoleManager = container.dialerRoleManager,
                    permissionCoordinator = container.permissionCoordinator,
                    diagnosticsReporter = container.diagnosticsReporter,
                    launcherStateController = container.launcherStateController,
                    whatsAppAvailabilityChecker = container.whatsAppAvailabilityChecker,
                    installationProgressRepository = container.installationProgressRepository,
                    voiceDiagnosticEngine = container.voiceDiagnosticEngine,
                    exitGestureConflictDetector = container.exitGestureConflictDetector
                )
            }
            LauncherSettingsScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() }
            )
        }
        composable("caregiver_companion") {
            val viewModel = viewModel<CompanionCaregiverViewModel> {
                // The caregiver companion screen is the only route here that receives the
                // preference memory and habit repositories and the preference learning use case.
                CompanionCaregiverViewModel(
                    companionProfileRepository = container.companionProfileRepository,
                    relationshipRepository = container.relationshipRepository,
                    favoriteContactsRepository = container.favoriteContactsRepository,
                    preferenceMemoryRepository = container.preferenceMemoryRepository,
                    habitRepository = container.habitRepository,
                    caregiverSettingsRepository = container.caregiverSettingsRepository,
                    learnPreferenceUseCase = container.learnPreferenceUseCase
                )
            }
            CompanionCaregiverScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() }
            )
        }
    }
}
