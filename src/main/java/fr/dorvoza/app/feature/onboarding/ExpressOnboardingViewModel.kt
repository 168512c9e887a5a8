/*
 * Runs a step-by-step setup wizard. User taps and system results become events, and the
 * coordinator turns each event into a new UI state plus a list of effects. The view model then
 * carries out those effects: speech, permission and role requests, progress persistence and
 * navigation. System screens are never opened from here; the pending action is exposed in
 * androidAction for the screen to launch and clear, and the outcome returns through
 * onPermissionsActivityResult or onRoleActivityFinished. After each state change, contacts load
 * once on reaching the contacts phase and a one-shot timer can close the ready screen. Confirming
 * contacts writes favourites and a caregiver relationship before the wizard advances.
 */
package fr.dorvoza.app.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.contacts.PhoneNumberNormalizer
import fr.dorvoza.app.core.contacts.SystemContactSummary
import fr.dorvoza.app.core.contacts.SystemContactsReader
import fr.dorvoza.app.core.launcher.HomeRoleManager
import fr.dorvoza.app.core.permissions.PermissionCoordinator
import fr.dorvoza.app.core.profile.ContactRelationship
import fr.dorvoza.app.core.profile.RelationType
import fr.dorvoza.app.core.profile.RelationshipRepository
import fr.dorvoza.app.core.telecom.DialerRoleManager
import fr.dorvoza.app.core.tts.VoiceFeedbackManager
import fr.dorvoza.app.core.whatsapp.WhatsAppAvailabilityChecker
import fr.dorvoza.app.domain.model.CaregiverContactSource
import fr.dorvoza.app.domain.model.FavoriteContact
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Orchestre l'assistant express : état pur via [ExpressOnboardingCoordinator],
 * déclenchement des intents système (permissions, rôles), persistance de la
 * progression et chargement des contacts.
 */
class ExpressOnboardingViewModel(
    private val permissionCoordinator: PermissionCoordinator,
    private val dialerRoleManager: DialerRoleManager,
    private val homeRoleManager: HomeRoleManager,
    private val systemContactsReader: SystemContactsReader,
    private val favoriteContactsRepository: FavoriteContactsRepository,
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
    private val installationProgressRepository: InstallationProgressRepository,
    private val voiceFeedbackManager: VoiceFeedbackManager,
    private val whatsAppAvailabilityChecker: WhatsAppAvailabilityChecker,
    private val relationshipRepository: RelationshipRepository,
    private val coordinator: ExpressOnboardingCoordinator = ExpressOnboardingCoordinator(),
) : ViewModel() {

    /**
     * Holds the screen state. Events replace it with the coordinator's new state, while the
     * contact and caregiver setters below copy it directly without going through the coordinator.
     */
    private val _uiState = MutableStateFlow(ExpressOnboardingUiState())
    val uiState: StateFlow<ExpressOnboardingUiState> = _uiState

    /** Action système à lancer pour l'instant (consommée par l'écran puis effacée). */
    private val _androidAction = MutableStateFlow<ExpressOnboardingAndroidAction?>(null)
    /**
     * Being a StateFlow, the last action stays current and is replayed to new collectors until
     * consumeAndroidAction resets it to null, so the screen must clear it after launching.
     */
    val androidAction: StateFlow<ExpressOnboardingAndroidAction?> = _androidAction

    /** Passe à true une fois l'onboarding terminé. */
    private val _finished = MutableStateFlow(false)
    /**
     * Set only by the NavigateHome effect and never set back to false.
     */
    val finished: StateFlow<Boolean> = _finished

    /**
     * Guards initialize only; recoverFromError runs a resume without checking it.
     */
    private var initialized = false
    /**
     * Set when the contact list is first loaded; never reset for the life of this view model.
     */
    private var contactsLoaded = false
    /**
     * Set when the auto-continue timer starts, so it starts at most once; never reset.
     */
    private var readyTimerStarted = false
    // A confirmation still saving ignores another tap; a later one (after a refused manual number)
    // saves the primary favourite again under the same id.
    private var contactsConfirmJob: Job? = null
    /**
     * Stays null until a confirmation runs with a primary contact chosen. Only the primary
     * favourite reuses this id; the help contact and the manual caregiver get a fresh UUID at each
     * save.
     */
    private var savedPrimaryFavoriteId: String? = null

    /**
     * The screen calls this once it has launched the action, so the same request is not launched
     * again.
     */
    fun consumeAndroidAction() {
        _androidAction.value = null
    }

    /**
     * Lit la persistance et l'état réel des réglages, puis reprend l'assistant
     * à l'étape la plus précise. Annonce l'étape courante.
     */
    fun initialize() {
        // The flag is set synchronously before the coroutine starts, so a second call made while
        // the first resume is still running returns here.
        if (initialized) return
        initialized = true
        viewModelScope.launch {
            resumeAndApply()
        }
    }

    /** Reprend l'assistant depuis l'état persisté après une erreur. */
    fun recoverFromError() {
        // Has no guard, so repeated calls each run a full resume, replaying its speech and system
        // request.
        viewModelScope.launch {
            resumeAndApply()
        }
    }

    /**
     * Order matters. The state is set before the effects so that any nested dispatch inside them
     * starts from the resumed phase. The contact and timer checks run last so they see whatever
     * phase those nested dispatches reached.
     */
    private suspend fun resumeAndApply() {
        val progress = installationProgressRepository.getProgress()
        // Uses `all` on the snapshot values, so an empty snapshot counts as every permission
        // granted.
        val allRequiredPermissionsGranted = permissionCoordinator.snapshot().values.all { it }
        val isDefaultDialer = dialerRoleManager.isDefaultDialer()
        val isDefaultHome = homeRoleManager.isDefaultHome()
        val resumed = coordinator.resume(
            progress = progress,
            allRuntimePermissionsGranted = allRequiredPermissionsGranted,
            dialerRoleGranted = isDefaultDialer,
            homeRoleGranted = isDefaultHome,
        )
        _uiState.value = resumed
        // Replays the effects of the resumed phase. For example, resuming in RequestingDialerRole
        // speaks the instruction again and issues a fresh role request.
        applyEffects(effectsForResumedPhase(resumed))
        maybeLoadContacts()
        maybeStartReadyTimer()
    }

    // ---- Actions utilisateur ----

    fun onContinueClicked() = send(ExpressOnboardingEvent.ContinueFromWelcome)

    /**
     * Keys are manifest permission names. Any name with no matching AppPermission is dropped
     * during the translation.
     */
    fun onPermissionsActivityResult(rawResults: Map<String, Boolean>) {
        send(ExpressOnboardingEvent.PermissionsResult(toAppPermissionResults(rawResults)))
    }

    fun onRetryPermissionClicked() = send(ExpressOnboardingEvent.RetryDeniedPermission)

    fun onContinueLimitedModeClicked() = send(ExpressOnboardingEvent.ContinueInLimitedMode)

    /** Appelé au retour de l'écran de rôle système : relit l'état réel puis avance. */
    fun onRoleActivityFinished() {
        // Reads the real role holder instead of trusting the activity result. A return that
        // arrives in any other phase is ignored.
        when (_uiState.value.phase) {
            is ExpressOnboardingPhase.RequestingDialerRole ->
                send(ExpressOnboardingEvent.DialerRoleResult(dialerRoleManager.isDefaultDialer()))

            is ExpressOnboardingPhase.RequestingHomeRole ->
                send(ExpressOnboardingEvent.HomeRoleResult(homeRoleManager.isDefaultHome()))

            else -> Unit
        }
    }

    fun onAcknowledgeIncompleteRolesClicked() =
        send(ExpressOnboardingEvent.AcknowledgeIncompleteRoles)

    /**
     * Calls the reader directly in this method, not in a coroutine; takeIf turns a blank or
     * whitespace-only query into null, meaning no filter.
     */
    fun onContactsSearchChanged(query: String) {
        // Nouvelle requête Contacts filtrée ; une recherche vide recharge tous les contacts.
        val state = _uiState.value
        _uiState.value = state.copy(
            contactsSearchQuery = query,
            systemContacts = systemContactsReader.queryContactsWithPhoneNumbers(
                query.takeIf { it.isNotBlank() },
            ),
        )
    }

    fun onPrimaryContactSelected(contact: SystemContactSummary) {
        // While the help contact is tied to the primary, it follows the new primary so the two
        // selections cannot diverge.
        val state = _uiState.value
        _uiState.value = state.copy(
            primaryContactSelection = contact,
            helpContactSelection = if (state.helpContactSameAsPrimary) contact else state.helpContactSelection,
        )
    }

    fun onHelpContactSameAsPrimaryChanged(sameAsPrimary: Boolean) {
        val state = _uiState.value
        // Switching the link off keeps the earlier help selection. Either value sets the mode to
        // SAME_AS_PRIMARY or SYSTEM_CONTACT, so this switch moves away from MANUAL_NUMBER or
        // CONFIGURE_LATER.
        _uiState.value = state.copy(
            helpContactSameAsPrimary = sameAsPrimary,
            helpContactSelection = if (sameAsPrimary) state.primaryContactSelection else state.helpContactSelection,
            caregiverSetupMode = if (sameAsPrimary) CaregiverSetupMode.SAME_AS_PRIMARY
            else CaregiverSetupMode.SYSTEM_CONTACT,
        )
    }

    /**
     * An explicit help choice always breaks the link to the primary contact.
     */
    fun onHelpContactSelected(contact: SystemContactSummary) {
        _uiState.value = _uiState.value.copy(
            helpContactSelection = contact,
            helpContactSameAsPrimary = false,
            caregiverSetupMode = CaregiverSetupMode.SYSTEM_CONTACT,
        )
    }

    fun onCaregiverModeChanged(mode: CaregiverSetupMode) {
        val state = _uiState.value
        // Keeps the mode, the boolean and the selection consistent: the boolean is true only for
        // SAME_AS_PRIMARY. The manual phone error is cleared so a stale message does not follow a
        // mode change.
        _uiState.value = state.copy(
            caregiverSetupMode = mode,
            helpContactSameAsPrimary = mode == CaregiverSetupMode.SAME_AS_PRIMARY,
            helpContactSelection = when (mode) {
                CaregiverSetupMode.SAME_AS_PRIMARY -> state.primaryContactSelection
                else -> state.helpContactSelection
            },
            manualCaregiverPhoneError = null,
        )
    }

    fun onManualCaregiverNameChanged(name: String) {
        _uiState.value = _uiState.value.copy(manualCaregiverName = name)
    }

    fun onManualCaregiverPhoneChanged(phone: String) {
        // Validates while typing but stores the raw text; the number is normalized again when
        // saving. A blank field shows no error, otherwise the normalizer's message is shown, or
        // nothing when it has none.
        val normalized = PhoneNumberNormalizer.normalize(phone)
        _uiState.value = _uiState.value.copy(
            manualCaregiverPhone = phone,
            manualCaregiverPhoneError = if (phone.isBlank()) null else normalized.errorMessage,
        )
    }

    fun onManualCaregiverWhatsAppChanged(whatsapp: String) {
        _uiState.value = _uiState.value.copy(manualCaregiverWhatsApp = whatsapp)
    }

    /**
     * When true, saving uses the normalized phone as the WhatsApp number and ignores the separate
     * field.
     */
    fun onManualUsePhoneForWhatsAppChanged(useSame: Boolean) {
        _uiState.value = _uiState.value.copy(manualCaregiverUsePhoneForWhatsApp = useSame)
    }

    /** Reporte la configuration des proches à plus tard. */
    fun onConfigureContactsLater() = send(ExpressOnboardingEvent.ContactsStepFinished)

    /**
     * Enregistre les contacts choisis comme favoris AVANT d'avancer ; reste sur
     * la page si l'enregistrement n'aboutit pas.
     */
    fun onContactsConfirmed() {
        if (contactsConfirmJob?.isActive == true) return
        // The save and the dispatch run in the same coroutine. ContactsStepFinished is sent only
        // after the save returns true; on false the phase is left unchanged.
        contactsConfirmJob = viewModelScope.launch {
            val saved = saveSelectedContacts()
            if (saved) {
                // Uses dispatch rather than send so the transition runs in this job, and isActive
                // stays true until it has finished.
                dispatch(ExpressOnboardingEvent.ContactsStepFinished)
            }
        }
    }

    /** Termine l'écran « prêt ». */
    fun onReadyButtonClicked() = send(ExpressOnboardingEvent.ReadyScreenFinished)

    // ---- Pilotage générique ----

    private fun send(event: ExpressOnboardingEvent) {
        // Each event gets its own coroutine in viewModelScope and is handled against the state
        // current when it runs.
        viewModelScope.launch {
            dispatch(event)
        }
    }

    private suspend fun dispatch(event: ExpressOnboardingEvent) {
        // A fresh snapshot is taken at each dispatch, and only the granted permission keys are
        // passed on.
        val context = ExpressOnboardingContext(
            grantedPermissions = permissionCoordinator.snapshot().filterValues { it }.keys,
        )
        // The coordinator returns the next state and its effects without touching Android. All
        // side effects happen in applyEffects.
        val transition = coordinator.handle(event, _uiState.value, context)
        _uiState.value = transition.newState
        applyEffects(transition.effects)
        maybeLoadContacts()
        maybeStartReadyTimer()
    }

    private suspend fun applyEffects(effects: List<ExpressOnboardingEffect>) {
        // Effects run in list order. A nested dispatch, for an empty permission list or a missing
        // role intent, runs fully, including its own effects, before the next effect in this list.
        effects.forEach { effect ->
            when (effect) {
                is ExpressOnboardingEffect.Speak -> voiceFeedbackManager.speak(effect.message, interruptCurrent = true)

                is ExpressOnboardingEffect.LaunchPermissionRequest -> {
                    if (effect.permissions.isEmpty()) {
                        // Rien à demander : succès immédiat sans lancer de flux inutile.
                        dispatch(ExpressOnboardingEvent.PermissionsResult(emptyMap()))
                    } else {
                        // The screen launcher works with manifest names, so the enum values are
                        // mapped back to them here.
                        _androidAction.value = ExpressOnboardingAndroidAction.RequestPermissions(
                            effect.permissions.map { permission -> permission.manifestPermission },
                        )
                    }
                }

                ExpressOnboardingEffect.LaunchDialerRoleRequest -> {
                    val intent = dialerRoleManager.createRequestRoleIntent()
                    // A null intent means the role request cannot be started. It is treated as a
                    // refusal, so the wizard does not wait for a screen that never opens.
                    if (intent == null) {
                        dispatch(
                            ExpressOnboardingEvent.DialerRoleResult(granted = false),
                        )
                    } else {
                        _androidAction.value = ExpressOnboardingAndroidAction.RequestRole(intent)
                    }
                }

                ExpressOnboardingEffect.LaunchHomeRoleRequest -> {
                    val intent = homeRoleManager.createRequestRoleIntent()
                    if (intent == null) {
                        dispatch(
                            ExpressOnboardingEvent.HomeRoleResult(granted = false),
                        )
                    } else {
                        _androidAction.value = ExpressOnboardingAndroidAction.RequestRole(intent)
                    }
                }

                // updateProgress applies a copy to the saved value, so each Persist effect changes
                // only its own flag.
                ExpressOnboardingEffect.PersistWelcomeAccepted ->
                    installationProgressRepository.updateProgress { saved -> saved.copy(welcomeAccepted = true) }

                ExpressOnboardingEffect.PersistPermissionsRequested ->
                    installationProgressRepository.updateProgress { saved -> saved.copy(permissionsRequested = true) }

                ExpressOnboardingEffect.PersistDialerRoleRequested ->
                    installationProgressRepository.updateProgress { saved -> saved.copy(dialerRoleRequested = true) }

                ExpressOnboardingEffect.PersistHomeRoleRequested ->
                    installationProgressRepository.updateProgress { saved -> saved.copy(homeRoleRequested = true) }

                ExpressOnboardingEffect.PersistContactsStepDone ->
                    installationProgressRepository.updateProgress { saved -> saved.copy(contactsStepDone = true) }

                ExpressOnboardingEffect.PersistInstallationCompleted -> {
                    // The installation flag is written first, then onboardingCompleted in the
                    // caregiver settings.
                    installationProgressRepository.updateProgress { saved -> saved.copy(installationCompleted = true) }
                    // Marque aussi la configuration terminée dans les réglages aidant.
                    caregiverSettingsRepository.updateSettings { settings -> settings.copy(onboardingCompleted = true) }
                }

                // The only place where finished becomes true.
                ExpressOnboardingEffect.NavigateHome -> _finished.value = true
            }
        }
    }

    /** L'annonce vocale à rejouer au resume dépend de la phase reprise. */
    private fun effectsForResumedPhase(state: ExpressOnboardingUiState): List<ExpressOnboardingEffect> =
        when (state.phase) {
            is ExpressOnboardingPhase.Welcome -> listOf(
                ExpressOnboardingEffect.Speak(
                    "ALLO PAPA va configurer le téléphone. Appuyez une fois sur Continuer.",
                ),
            )

            is ExpressOnboardingPhase.RequestingPermissions -> listOf(
                ExpressOnboardingEffect.Speak(
                    state.announcement.ifBlank {
                        // The generic progress text is used only when the resumed state has no
                        // announcement of its own.
                        ExpressOnboardingUiState.progressAnnouncement(
                            state.progressStepIndex,
                            state.progressLabel,
                        )
                    },
                ),
                ExpressOnboardingEffect.LaunchPermissionRequest(
                    PermissionSequenceController().permissionsToRequest { permission ->
                        permissionCoordinator.snapshot().filterValues { it }.keys.contains(permission)
                    },
                ),
            )

            is ExpressOnboardingPhase.RequestingDialerRole -> listOf(
                ExpressOnboardingEffect.Speak(
                    "Android va vous demander de choisir ALLO PAPA comme application Téléphone. Sélectionnez ALLO PAPA.",
                ),
                ExpressOnboardingEffect.LaunchDialerRoleRequest,
            )

            is ExpressOnboardingPhase.RequestingHomeRole -> listOf(
                ExpressOnboardingEffect.Speak(
                    "Android va vous demander de choisir ALLO PAPA comme écran d'accueil. Sélectionnez ALLO PAPA puis Toujours.",
                ),
                ExpressOnboardingEffect.LaunchHomeRoleRequest,
            )

            is ExpressOnboardingPhase.SelectingEssentialContacts -> listOf(
                ExpressOnboardingEffect.Speak(
                    ExpressOnboardingUiState.progressAnnouncement(4, "Contacts"),
                ),
            )

            is ExpressOnboardingPhase.Completed -> listOf(
                ExpressOnboardingEffect.Speak("ALLO PAPA est prêt. Touchez une fois l'écran puis parlez."),
            )

            else -> emptyList()
        }

    // ---- Lecture des contacts système ----

    private fun maybeLoadContacts() {
        // Loads the list at most once, and only in the contacts phase. Later searches go through
        // onContactsSearchChanged.
        if (contactsLoaded) return
        if (_uiState.value.phase !is ExpressOnboardingPhase.SelectingEssentialContacts) return
        contactsLoaded = true
        // Passing null asks for every contact with a phone number, as a blank search does.
        _uiState.value = _uiState.value.copy(
            systemContacts = systemContactsReader.queryContactsWithPhoneNumbers(null),
        )
    }

    // ---- Timer "Vous êtes prêt" ----

    private fun maybeStartReadyTimer() {
        if (readyTimerStarted) return
        // Starts on the first entry into Completed.
        if (_uiState.value.phase !is ExpressOnboardingPhase.Completed) return
        readyTimerStarted = true
        viewModelScope.launch {
            // Waits READY_AUTO_CONTINUE_DELAY_MS. For example, if the user taps the ready button
            // after 2 s, isFinished is already true at 5 s and nothing is sent. The coroutine
            // lives in viewModelScope, so it ends if the view model is cleared.
            delay(READY_AUTO_CONTINUE_DELAY_MS)
            if (!_uiState.value.isFinished) {
                dispatch(ExpressOnboardingEvent.ReadyScreenFinished)
            }
        }
    }

    // ---- Enregistrement des contacts choisis ----

    /**
     * Enregistre le proche principal (priorité 0) et l'aidant (priorité 1)
     * comme favoris, puis crée la relation CAREGIVER vers l'aidant.
     *
     * En mode `MANUAL_NUMBER`, crée un [FavoriteContact] à partir du numéro
     * saisi par l'utilisateur. Le numéro est normalisé via
     * [PhoneNumberNormalizer] ; s'il est invalide, l'assistant reste sur la
     * page avec un message patient.
     *
     * Retourne `false` si le numéro manuel est invalide, ou si aucun contact
     * n'a été choisi en mode contact système.
     */
    private suspend fun saveSelectedContacts(): Boolean {
        // Every decision below uses this single snapshot.
        val state = _uiState.value
        val whatsAppInstalled = whatsAppAvailabilityChecker.isAnyWhatsAppInstalled()
        // The primary favourite is written before the help contact's mode is checked. A later
        // early return, such as an invalid manual number, leaves this favourite already saved;
        // the next confirmation replaces it.
        val savedPrimaryId = state.primaryContactSelection?.let { primary ->
            val primaryIsAidant = state.caregiverSetupMode == CaregiverSetupMode.SAME_AS_PRIMARY ||
                (state.caregiverSetupMode == CaregiverSetupMode.SYSTEM_CONTACT && state.helpContactSameAsPrimary)
            val favorite = buildFavoriteContact(
                summary = primary,
                isPrimary = true,
                isAidant = primaryIsAidant,
                priority = 0,
                whatsAppInstalled = whatsAppInstalled,
                source = CaregiverContactSource.SYSTEM_CONTACT,
            ).let { it.copy(id = savedPrimaryFavoriteId ?: it.id) }
            savedPrimaryFavoriteId = favorite.id
            favoriteContactsRepository.addOrUpdate(favorite)
            // Non-null only when the primary is also the caregiver.
            if (primaryIsAidant) favorite.id else null
        }

        val aidantContactId = when (state.caregiverSetupMode) {
            // Here primaryIsAidant is false, so savedPrimaryId is null and no relationship is
            // created.
            CaregiverSetupMode.CONFIGURE_LATER -> savedPrimaryId

            // If no primary was chosen, this is null and only the return value signals success.
            CaregiverSetupMode.SAME_AS_PRIMARY -> savedPrimaryId

            CaregiverSetupMode.SYSTEM_CONTACT -> {
                if (state.helpContactSameAsPrimary) {
                    savedPrimaryId
                } else {
                    // With no help contact chosen, returns true if a primary exists, advancing
                    // without a caregiver relation, and false if neither was chosen, keeping the
                    // page.
                    val helper = state.helpContactSelection ?: return state.primaryContactSelection != null
                    val favorite = buildFavoriteContact(
                        summary = helper,
                        isPrimary = false,
                        isAidant = true,
                        priority = 1,
                        whatsAppInstalled = whatsAppInstalled,
                        source = CaregiverContactSource.SYSTEM_CONTACT,
                    )
                    favoriteContactsRepository.addOrUpdate(favorite)
                    favorite.id
                }
            }

            CaregiverSetupMode.MANUAL_NUMBER -> {
                val normalized = PhoneNumberNormalizer.normalize(state.manualCaregiverPhone)
                val phone = normalized.normalized
                // Rejects the number when the normalizer marks it invalid or yields no number.
                if (!normalized.isValid || phone.isNullOrBlank()) {
                    _uiState.value = state.copy(
                        manualCaregiverPhoneError =
                            "Ce numéro ne semble pas valide. Vérifiez-le ou choisissez un contact.",
                    )
                    return false
                }
                // The separate WhatsApp entry is normalized but its validity is not checked. A
                // blank entry stores no WhatsApp number.
                val whatsApp = when {
                    state.manualCaregiverUsePhoneForWhatsApp -> normalized.normalized
                    state.manualCaregiverWhatsApp.trim().isBlank() -> null
                    else -> PhoneNumberNormalizer.normalize(state.manualCaregiverWhatsApp.trim()).normalized
                }
                // Falls back to a generic name when the field is empty or whitespace.
                val name = state.manualCaregiverName.trim().ifBlank { "Mon aidant" }
                val favorite = FavoriteContact(
                    id = UUID.randomUUID().toString(),
                    displayName = name,
                    relationLabel = "aidant",
                    phoneNumber = phone,
                    voiceAliases = listOf("aidant", "mon aidant", "aidante", "mon aidante"),
                    priority = if (state.primaryContactSelection == null) 0 else 1,
                    isEmergencyContact = true,
                    isPrimaryContact = state.primaryContactSelection == null,
                    systemContactId = null,
                    whatsappNumber = whatsApp,
                )
                favoriteContactsRepository.addOrUpdate(favorite)
                favorite.id
            }
        }

        // Relation CAREGIVER vers l'aidant.
        if (aidantContactId != null) {
            // Each successful save builds the relationship with a fresh id.
            relationshipRepository.addOrUpdate(
                ContactRelationship(
                    id = UUID.randomUUID().toString(),
                    contactId = aidantContactId,
                    relationType = RelationType.CAREGIVER,
                    createdAtEpochMillis = System.currentTimeMillis(),
                ),
            )
        }
        // Also reached with nothing saved. For example, SAME_AS_PRIMARY with no primary chosen
        // gives a null caregiver id, creates no relation, and still returns true.
        return true
    }

    private fun buildFavoriteContact(
        summary: SystemContactSummary,
        isPrimary: Boolean,
        isAidant: Boolean,
        priority: Int,
        whatsAppInstalled: Boolean,
        source: CaregiverContactSource,
    ): FavoriteContact {
        // Takes the first word of the trimmed name; for example, "  Anne Marie " gives "Anne". A
        // blank name gives null and no first-name alias.
        val firstName = summary.displayName.trim().split(Regex("\\s+")).firstOrNull { it.isNotBlank() }
        val aliases = buildList {
            if (firstName != null) add(firstName)
            if (isAidant) addAll(listOf("aidant", "mon aidant", "aidante", "mon aidante"))
        }.filterNot { alias -> alias.equals(summary.displayName, ignoreCase = true) }.distinct()

        return FavoriteContact(
            id = UUID.randomUUID().toString(),
            displayName = summary.displayName,
            relationLabel = if (isAidant) "aidant" else null,
            phoneNumber = summary.phoneNumber,
            voiceAliases = aliases,
            priority = priority,
            isEmergencyContact = isAidant,
            isPrimaryContact = isPrimary,
            systemContactId = if (source == CaregiverContactSource.SYSTEM_CONTACT) {
                summary.contactId
            } else {
                null
            },
            photoUri = summary.photoUri,
            whatsappNumber = if (whatsAppInstalled) summary.phoneNumber else null,
        )
    }

    companion object {
        /**
         * Five seconds before the ready screen continues by itself.
         */
        const val READY_AUTO_CONTINUE_DELAY_MS = 5_000L
    }

    /** Traduit les résultats bruts (clé = nom de la permission Android) en enum typé. */
    private fun toAppPermissionResults(raw: Map<String, Boolean>):
            Map<PermissionCoordinator.AppPermission, Boolean> {
        // Indexes the enum by manifest name. For example, a result map holding only unknown names
        // becomes an empty map, the same result sent when there is nothing to ask.
        val byManifest = PermissionCoordinator.AppPermission.entries
            .associateBy { permission -> permission.manifestPermission }
        return raw.entries.mapNotNull { (manifest, granted) ->
            byManifest[manifest]?.let { permission -> permission to granted }
        }.toMap()
    }
}
