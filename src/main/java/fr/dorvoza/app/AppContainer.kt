/*
 * Builds and holds the app's shared services, each as a lazily initialised property whose
 * initializer reads the other properties it needs, so requesting one service creates its whole
 * dependency chain on first use and reuses those instances afterwards. Kotlin's default lazy
 * delegate is synchronized, so each property is built at most once per container even when several
 * threads read it first at the same time. Construction order follows access, not declaration, so a
 * property may use one declared further down, but the initializers must never form a cycle,
 * because a re-entrant read of a lazy that is still being built would recurse without end. Several
 * instances are handed to more than one consumer, so any state they keep is common to all of them.
 */
package fr.dorvoza.app

import android.content.Context

import fr.dorvoza.app.core.ai.CloudConversationalProvider
import fr.dorvoza.app.core.ai.ConversationalAiProvider
import fr.dorvoza.app.core.ai.FallbackConversationalProvider
import fr.dorvoza.app.core.ai.LocalDeterministicProvider
import fr.dorvoza.app.core.audio.AudioFocusController
import fr.dorvoza.app.core.audio.CompanionAudioCoordinator
import fr.dorvoza.app.core.audio.RecognitionBeepSuppressor
import fr.dorvoza.app.core.audio.TalkBackCompatibilityCoordinator
import fr.dorvoza.app.core.companion.CompanionController
import fr.dorvoza.app.core.contacts.ContactResolver
import fr.dorvoza.app.core.contacts.SystemContactsReader
import fr.dorvoza.app.core.conversation.HoldToTalkConversationController
import fr.dorvoza.app.core.diagnostics.DiagnosticsReporter
import fr.dorvoza.app.core.hardware.ExitGestureConflictDetector
import fr.dorvoza.app.core.incomingcall.IncomingCallAnnouncementScheduler
import fr.dorvoza.app.core.incomingcall.IncomingCallGestureController
import fr.dorvoza.app.core.incomingcall.IncomingCallRingtoneController
import fr.dorvoza.app.core.incomingcall.IncomingCallSilenceController
import fr.dorvoza.app.core.intent.CriticalIntentRouter
import fr.dorvoza.app.core.language.NaturalLanguageCommandInterpreter
import fr.dorvoza.app.core.launcher.ClassicAndroidNavigator
import fr.dorvoza.app.core.launcher.HomeRoleManager
import fr.dorvoza.app.core.launcher.LauncherStateController
import fr.dorvoza.app.core.memory.HabitRepository
import fr.dorvoza.app.core.memory.PreferenceMemoryRepository
import fr.dorvoza.app.core.permissions.PermissionCoordinator
import fr.dorvoza.app.core.profile.CompanionProfileRepository
import fr.dorvoza.app.core.profile.RelationshipRepository
import fr.dorvoza.app.core.speech.HoldToTalkSpeechController
import fr.dorvoza.app.core.speech.SpeechRecognitionManager
import fr.dorvoza.app.core.speech.VoiceDiagnosticEngine
import fr.dorvoza.app.core.system.DeviceStatusReader
import fr.dorvoza.app.core.telecom.AudioRouteController
import fr.dorvoza.app.core.telecom.CallController
import fr.dorvoza.app.core.telecom.CallVolumeController
import fr.dorvoza.app.core.telecom.DialerRoleManager
import fr.dorvoza.app.core.telecom.IncomingCallAnnouncer
import fr.dorvoza.app.core.telecom.OutgoingCallLauncher
import fr.dorvoza.app.core.tts.AudibleSpeechGateway
import fr.dorvoza.app.core.tts.CompanionResponseSpeaker
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.core.vibration.VibrationController
import fr.dorvoza.app.core.whatsapp.WhatsAppAvailabilityChecker
import fr.dorvoza.app.core.whatsapp.WhatsAppContactLauncher
import fr.dorvoza.app.data.companion.CompanionMemoryDataStore
import fr.dorvoza.app.data.companion.CompanionProfileDataStore
import fr.dorvoza.app.data.companion.HabitDataStore
import fr.dorvoza.app.data.companion.RelationshipDataStore
import fr.dorvoza.app.data.datastore.CallHistoryRepositoryImpl
import fr.dorvoza.app.data.datastore.CaregiverSettingsRepositoryImpl
import fr.dorvoza.app.data.datastore.FavoriteContactsRepositoryImpl
import fr.dorvoza.app.data.datastore.InstallationProgressRepositoryImpl
import fr.dorvoza.app.domain.companion.BuildCompanionResponseUseCase
import fr.dorvoza.app.domain.companion.InterpretUserRequestUseCase
import fr.dorvoza.app.domain.companion.LearnPreferenceUseCase
import fr.dorvoza.app.domain.companion.ResolveContextReferenceUseCase
import fr.dorvoza.app.domain.contacts.BrowseContactsUseCase
import fr.dorvoza.app.domain.contacts.SearchContactUseCase
import fr.dorvoza.app.domain.repository.CallHistoryRepository
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import fr.dorvoza.app.domain.usecase.ResolveContactUseCase
import fr.dorvoza.app.domain.usecase.VoiceInteractionEngine
import fr.dorvoza.app.feature.onboarding.InstallationProgressRepository

/**
 * Simple service registry.
 *
 * Wires lightweight, manually-managed dependencies, each created lazily on
 * first access, without a full DI framework.
 */
class AppContainer(
    private val appContext: Context,
) {
    // ── Data Stores ──────────────────────────────────────────────────────

    val caregiverSettingsRepository: CaregiverSettingsRepository by lazy {
        // Exposed only through the repository interface, so callers never depend on the
        // implementation class, and swapping it means changing only this initializer.
        CaregiverSettingsRepositoryImpl(appContext)
    }

    /**
     * Also read by contactResolver, so the first contact resolution creates this repository if
     * nothing else has.
     */
    val favoriteContactsRepository: FavoriteContactsRepository by lazy {
        FavoriteContactsRepositoryImpl(appContext)
    }

    val callHistoryRepository: CallHistoryRepository by lazy {
        CallHistoryRepositoryImpl(appContext)
    }

    // ── Voice ────────────────────────────────────────────────────────────

    val voiceFeedbackManager: VoiceFeedbackManager by lazy {
        // This single instance is shared by incomingCallAnnouncer, companionAudioCoordinator and
        // incomingCallAnnouncementScheduler, so any speaking state it keeps is common to call
        // announcements and companion replies.
        VoiceFeedbackManager(appContext)
    }

    val audibleSpeechGateway: AudibleSpeechGateway by lazy {
        AudibleSpeechGateway(appContext)
    }

    val recognitionBeepSuppressor: RecognitionBeepSuppressor by lazy {
        // This same instance is passed to both speechRecognitionManager and
        // companionResponseSpeaker, so recognition and spoken replies work through one suppressor
        // object.
        RecognitionBeepSuppressor(appContext)
    }

    val speechRecognitionManager: SpeechRecognitionManager by lazy {
        // The first read forces recognitionBeepSuppressor to be built. This manager is also
        // created indirectly whenever diagnosticsReporter or holdToTalkSpeechController is first
        // read.
        SpeechRecognitionManager(appContext, recognitionBeepSuppressor = recognitionBeepSuppressor)
    }

    val criticalIntentRouter: CriticalIntentRouter by lazy {
        CriticalIntentRouter()
    }

    val vibrationController: VibrationController by lazy {
        // Shared by incomingCallAnnouncer, companionResponseSpeaker and
        // incomingCallAnnouncementScheduler.
        VibrationController(appContext)
    }

    // ── Permissions & Telecom ────────────────────────────────────────────

    val permissionCoordinator: PermissionCoordinator by lazy {
        PermissionCoordinator(appContext)
    }

    val dialerRoleManager: DialerRoleManager by lazy {
        DialerRoleManager(appContext)
    }

    val outgoingCallLauncher: OutgoingCallLauncher by lazy {
        OutgoingCallLauncher(appContext)
    }

    val audioRouteController: AudioRouteController by lazy {
        AudioRouteController()
    }

    val callController: CallController by lazy {
        // Receives the audioRouteController instance exposed above, so calls made directly through
        // that property and through this controller act on the same object.
        CallController(audioRouteController)
    }

    // ── Domain ───────────────────────────────────────────────────────────

    val contactResolver: ContactResolver by lazy {
        // Reads favoriteContactsRepository, so resolving a contact works against the same
        // repository instance other callers use.
        ContactResolver(favoriteContactsRepository)
    }

    val systemContactsReader: SystemContactsReader by lazy {
        SystemContactsReader(appContext)
    }

    val incomingCallAnnouncer: IncomingCallAnnouncer by lazy {
        // Creating the announcer also creates voiceFeedbackManager and vibrationController if they
        // are not built yet.
        IncomingCallAnnouncer(voiceFeedbackManager, vibrationController)
    }

    // ── Diagnostics ──────────────────────────────────────────────────────

    val diagnosticsReporter: DiagnosticsReporter by lazy {
        // Building the reporter instantiates permissionCoordinator, dialerRoleManager and
        // speechRecognitionManager (and, through the latter, the beep suppressor), so first access
        // to diagnostics brings up the speech recognition stack.
        DiagnosticsReporter(
            appContext = appContext,
            permissionCoordinator = permissionCoordinator,
            dialerRoleManager = dialerRoleManager,
            speechRecognitionManager = speechRecognitionManager,
        )
    }

    val voiceInteractionEngine: VoiceInteractionEngine by lazy {
        VoiceInteractionEngine()
    }

    // ── Launcher modes ───────────────────────────────────────────────────


    val homeRoleManager: HomeRoleManager by lazy {
        HomeRoleManager(appContext)
    }

    val classicAndroidNavigator: ClassicAndroidNavigator by lazy {
        ClassicAndroidNavigator(appContext)
    }

    val launcherStateController: LauncherStateController by lazy {
        // Shares dialerRoleManager with diagnosticsReporter. The arguments are positional, so
        // their order must match the constructor's parameter order.
        LauncherStateController(homeRoleManager, dialerRoleManager, classicAndroidNavigator)
    }

    // ── Hardware ─────────────────────────────────────────────────────────

    val exitGestureConflictDetector: ExitGestureConflictDetector by lazy {
        ExitGestureConflictDetector(appContext)
    }

    // ── WhatsApp ─────────────────────────────────────────────────────────

    val whatsAppAvailabilityChecker: WhatsAppAvailabilityChecker by lazy {
        WhatsAppAvailabilityChecker(appContext)
    }

    val whatsAppContactLauncher: WhatsAppContactLauncher by lazy {
        // Gets the same availability checker instance exposed above.
        WhatsAppContactLauncher(appContext, whatsAppAvailabilityChecker)
    }

    // ── Phone book ────────────────────────────────────────────────────────

    val browseContactsUseCase: BrowseContactsUseCase by lazy {
        BrowseContactsUseCase()
    }

    val searchContactUseCase: SearchContactUseCase by lazy {
        SearchContactUseCase()
    }

    // ── Device status ────────────────────────────────────────────────────

    val deviceStatusReader: DeviceStatusReader by lazy {
        DeviceStatusReader(appContext)
    }

    val callVolumeController: CallVolumeController by lazy {
        CallVolumeController(appContext)
    }

    // ── Installation ─────────────────────────────────────────────────────

    val installationProgressRepository: InstallationProgressRepository by lazy {
        // Typed by the onboarding feature's interface but built from the data layer's
        // implementation.
        InstallationProgressRepositoryImpl(appContext)
    }

    // ── Companion memory ─────────────────────────────────────────────────

    val companionProfileRepository: CompanionProfileRepository by lazy {
        // Each companion repository is declared with a core interface type and built from a
        // data-layer class, so these initializers decide which implementation backs each
        // interface.
        CompanionProfileDataStore(appContext)
    }

    val relationshipRepository: RelationshipRepository by lazy {
        RelationshipDataStore(appContext)
    }

    val preferenceMemoryRepository: PreferenceMemoryRepository by lazy {
        CompanionMemoryDataStore(appContext)
    }

    val habitRepository: HabitRepository by lazy {
        HabitDataStore(appContext)
    }

    /**
     * Private, so it is reachable only through companionController and
     * resolveContextReferenceUseCase, which both receive this one shared instance.
     */
    private val resolveContactUseCase: ResolveContactUseCase by lazy {
        ResolveContactUseCase()
    }

    val naturalLanguageCommandInterpreter: NaturalLanguageCommandInterpreter by lazy {
        // One interpreter instance backs both interpretUserRequestUseCase and
        // localDeterministicProvider.
        NaturalLanguageCommandInterpreter()
    }

    val companionController: CompanionController by lazy {
        CompanionController(resolveContactUseCase)
    }

    val interpretUserRequestUseCase: InterpretUserRequestUseCase by lazy {
        InterpretUserRequestUseCase(naturalLanguageCommandInterpreter)
    }

    val resolveContextReferenceUseCase: ResolveContextReferenceUseCase by lazy {
        ResolveContextReferenceUseCase(resolveContactUseCase)
    }

    val buildCompanionResponseUseCase: BuildCompanionResponseUseCase by lazy {
        BuildCompanionResponseUseCase()
    }

    val learnPreferenceUseCase: LearnPreferenceUseCase by lazy {
        // Uses the same habitRepository instance exposed above.
        LearnPreferenceUseCase(habitRepository)
    }

    // ── AI Provider Cascade ──────────────────────────────────────────────

    /** Niveau 1 — règles locales déterministes. */
    val localDeterministicProvider: LocalDeterministicProvider by lazy {
        LocalDeterministicProvider(naturalLanguageCommandInterpreter)
    }

    /** Niveau 2 — fournisseur conversationnel cloud. */
    val cloudConversationalProvider: CloudConversationalProvider by lazy {
        CloudConversationalProvider()
    }

    /** Niveau 0 composite — cloud d'abord, règles locales en repli. */
    val fallbackConversationalProvider: FallbackConversationalProvider by lazy {
        // Receives the very instances exposed by cloudConversationalProvider and
        // localDeterministicProvider, so any state they keep is shared with code that uses those
        // properties directly.
        FallbackConversationalProvider(
            cloud = cloudConversationalProvider,
            local = localDeterministicProvider,
        )
    }

    /** Provider IA résolu — point d'entrée de la couche domaine. */
    val conversationalAiProvider: ConversationalAiProvider by lazy {
        // Returns the existing fallback instance rather than building a new one, so this property
        // and fallbackConversationalProvider are the same object. Changing which provider the
        // domain layer receives means editing only this initializer.
        fallbackConversationalProvider
    }

    // ── Conversation ─────────────────────────────────────────────────────

    val holdToTalkConversationController: HoldToTalkConversationController by lazy {
        HoldToTalkConversationController()
    }

    val voiceDiagnosticEngine: VoiceDiagnosticEngine by lazy {
        VoiceDiagnosticEngine(appContext)
    }

    val holdToTalkSpeechController: HoldToTalkSpeechController by lazy {
        // Building it also builds speechRecognitionManager, the beep suppressor behind it, and
        // voiceDiagnosticEngine.
        HoldToTalkSpeechController(speechRecognitionManager, voiceDiagnosticEngine)
    }

    val audioFocusController: AudioFocusController by lazy {
        AudioFocusController(appContext)
    }

    val talkBackCompatibilityCoordinator: TalkBackCompatibilityCoordinator by lazy {
        TalkBackCompatibilityCoordinator(appContext)
    }

    val companionAudioCoordinator: CompanionAudioCoordinator by lazy {
        // Joins the shared voice feedback manager with audio focus and TalkBack handling. The
        // arguments are positional and must follow the constructor's parameter order.
        CompanionAudioCoordinator(voiceFeedbackManager, audioFocusController, talkBackCompatibilityCoordinator)
    }

    val companionResponseSpeaker: CompanionResponseSpeaker by lazy {
        // The first read creates companionAudioCoordinator and, through it, voiceFeedbackManager,
        // audioFocusController and talkBackCompatibilityCoordinator, along with
        // audibleSpeechGateway, recognitionBeepSuppressor and vibrationController.
        CompanionResponseSpeaker(appContext, companionAudioCoordinator, audibleSpeechGateway, recognitionBeepSuppressor, vibrationController)
    }

    // ── Incoming call rules ────────────────────────────────────────────────

    val incomingCallRingtoneController: IncomingCallRingtoneController by lazy {
        IncomingCallRingtoneController(appContext)
    }

    val incomingCallSilenceController: IncomingCallSilenceController by lazy {
        // Holds the same ringtone controller instance as incomingCallAnnouncementScheduler, so
        // silencing and announcement scheduling act on one object.
        IncomingCallSilenceController(appContext, incomingCallRingtoneController)
    }

    val incomingCallAnnouncementScheduler: IncomingCallAnnouncementScheduler by lazy {
        // Reuses the shared voice feedback, vibration and ringtone instances instead of creating
        // its own.
        IncomingCallAnnouncementScheduler(
            voiceFeedbackManager,
            vibrationController,
            incomingCallRingtoneController,
        )
    }

    val incomingCallGestureController: IncomingCallGestureController by lazy {
        // Built without any dependencies, unlike the other incoming-call controllers.
        IncomingCallGestureController()
    }
}
