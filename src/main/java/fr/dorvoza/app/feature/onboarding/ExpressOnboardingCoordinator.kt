/*
 * A pure state machine for express onboarding that touches neither I/O nor UI: resume rebuilds a
 * UI state from persisted progress and current grants, and handle routes each event to a
 * transition that returns a new state plus effects for the caller to run (persist flags, speak,
 * launch permission or role requests, navigate home). Phases run Welcome, RequestingPermissions,
 * optional LimitedMode prompts, RequestingDialerRole, RequestingHomeRole,
 * SelectingEssentialContacts, then Completed. Pending denials, denial counts, limited
 * capabilities, role statuses and the acknowledgement flag live only in the state object, so each
 * newState must be passed into the next handle call. An event arriving in the wrong phase yields
 * an Error phase and no effects.
 */
package fr.dorvoza.app.feature.onboarding

import fr.dorvoza.app.core.permissions.PermissionCoordinator.AppPermission

/**
 * Orchestration pure du flux d'installation express.
 *
 * Cette classe ne touche ni le réseau ni l'interface Android :
 * elle décide les transitions entre phases et émet des [ExpressOnboardingEffect].
 */
class ExpressOnboardingCoordinator(
    private val permissionSequenceController: PermissionSequenceController = PermissionSequenceController(),
    private val roleSequenceController: RoleSequenceController = RoleSequenceController(),
) {

    /**
     * Calcule l'état initial en restaurant la progression persistée.
     *
     * Les rôles déjà accordés ne sont pas redemandés.
     */
    fun resume(
        progress: InstallationProgress,
        allRuntimePermissionsGranted: Boolean,
        dialerRoleGranted: Boolean,
        homeRoleGranted: Boolean,
    ): ExpressOnboardingUiState {
        // The first unmet step wins, and a step is skipped if it was already requested or is
        // already granted. Example: welcome accepted, permissions never requested but all granted,
        // dialer role neither requested nor granted, so the phase is RequestingDialerRole.
        val phase = when {
            progress.installationCompleted -> ExpressOnboardingPhase.Completed
            !progress.welcomeAccepted -> ExpressOnboardingPhase.Welcome
            !progress.permissionsRequested && !allRuntimePermissionsGranted ->
                ExpressOnboardingPhase.RequestingPermissions
            !progress.dialerRoleRequested && !dialerRoleGranted ->
                ExpressOnboardingPhase.RequestingDialerRole
            !progress.homeRoleRequested && !homeRoleGranted ->
                ExpressOnboardingPhase.RequestingHomeRole
            !progress.contactsStepDone -> ExpressOnboardingPhase.SelectingEssentialContacts
            else -> ExpressOnboardingPhase.Completed
        }
        // Resume sets only phase, progress marker and role statuses; announcement, denial tracking
        // and the acknowledgement flag keep the state's default values.
        val (index, label) = progressStepFor(phase)
        // A role refused in an earlier session comes back as PENDING, since resume only knows
        // granted or not.
        return ExpressOnboardingUiState(
            phase = phase,
            progressStepIndex = index,
            progressLabel = label,
            dialerRoleStatus = if (dialerRoleGranted) RoleStepStatus.GRANTED else RoleStepStatus.PENDING,
            homeRoleStatus = if (homeRoleGranted) RoleStepStatus.GRANTED else RoleStepStatus.PENDING,
        )
    }

    /**
     * Single entry point for the UI layer. The context is read only by ContinueFromWelcome; every
     * other event depends on the event payload and the passed state alone.
     */
    fun handle(
        event: ExpressOnboardingEvent,
        state: ExpressOnboardingUiState,
        context: ExpressOnboardingContext = ExpressOnboardingContext(),
    ): ExpressOnboardingTransition = when (event) {
        ExpressOnboardingEvent.ContinueFromWelcome ->
            onContinueFromWelcome(state, context)

        is ExpressOnboardingEvent.PermissionsResult ->
            onPermissionsResult(state, event.results)

        // Valid only in a LimitedMode phase whose canRetry flag is true.
        ExpressOnboardingEvent.RetryDeniedPermission ->
            onRetryDeniedPermission(state)

        ExpressOnboardingEvent.ContinueInLimitedMode ->
            onContinueInLimitedMode(state)

        is ExpressOnboardingEvent.DialerRoleResult ->
            onDialerRoleResult(state, event.granted)

        is ExpressOnboardingEvent.HomeRoleResult ->
            onHomeRoleResult(state, event.granted)

        // Guarded by the awaitingRolesAcknowledgement flag rather than by the phase, which stays
        // RequestingHomeRole while waiting.
        ExpressOnboardingEvent.AcknowledgeIncompleteRoles ->
            onAcknowledgeIncompleteRoles(state)

        ExpressOnboardingEvent.ContactsStepFinished ->
            onContactsStepFinished(state)

        ExpressOnboardingEvent.ReadyScreenFinished ->
            onReadyScreenFinished(state)
    }

    // --- Transitions ----------------------------------------------------------------

    private fun onContinueFromWelcome(
        state: ExpressOnboardingUiState,
        context: ExpressOnboardingContext,
    ): ExpressOnboardingTransition {
        // Any phase other than Welcome turns into an Error phase instead of advancing.
        if (state.phase !is ExpressOnboardingPhase.Welcome) return unexpectedEvent(state, "ContinueFromWelcome")
        // The predicate tells the controller which permissions the context reports as already
        // granted.
        val needed = permissionSequenceController.permissionsToRequest { context.grantedPermissions.contains(it) }
        val (index, label) = progressStepFor(ExpressOnboardingPhase.RequestingPermissions)
        // With nothing to request, the flow jumps to the dialer role; only PersistWelcomeAccepted
        // is emitted, not PersistPermissionsRequested.
        return if (needed.isEmpty()) {
            // Cas "rien à demander" : on enchaîne directement sur les rôles.
            proceedToRoles(state, preEffects = listOf(ExpressOnboardingEffect.PersistWelcomeAccepted))
        } else {
            // The same text is stored as the announcement and spoken, so screen and voice stay in
            // step.
            val msg = ExpressOnboardingUiState.progressAnnouncement(index, label)
            // Effects run in list order: persist welcome acceptance, speak step 2, then launch the
            // request for exactly the needed permissions.
            ExpressOnboardingTransition(
                newState = state.copy(
                    phase = ExpressOnboardingPhase.RequestingPermissions,
                    progressStepIndex = index,
                    progressLabel = label,
                    announcement = msg,
                ),
                effects = listOf(
                    ExpressOnboardingEffect.PersistWelcomeAccepted,
                    ExpressOnboardingEffect.Speak(msg),
                    ExpressOnboardingEffect.LaunchPermissionRequest(needed),
                ),
            )
        }
    }

    private fun onPermissionsResult(
        state: ExpressOnboardingUiState,
        results: Map<AppPermission, Boolean>,
    ): ExpressOnboardingTransition {
        if (state.phase !is ExpressOnboardingPhase.RequestingPermissions) {
            return unexpectedEvent(state, "PermissionsResult")
        }
        // Only the essential denials from the controller's evaluation are used; non-essential
        // refusals drop out here.
        val evaluation = permissionSequenceController.evaluate(results)
        val persistEffect = ExpressOnboardingEffect.PersistPermissionsRequested
        // Non-essential refusals are ignored here. Only essential refusals lead to the
        // limited-mode prompt; those refused earlier and not asked again in this request (a retry
        // asks for one) are still refused.
        val deniedEssential = evaluation.deniedEssential + state.pendingEssentialDenials.filter { it !in results }
        // PersistPermissionsRequested is emitted on both branches, so the request is recorded
        // whether or not limited mode follows.
        if (deniedEssential.isEmpty()) {
            // Aucun refus essentiel : on enchaîne sur les rôles.
            return proceedToRoles(state, preEffects = listOf(persistEffect))
        }
        // Mémorise les refus pour gérer le compteur "Réessayer / Continuer en limité".
        val nextCounts = state.permissionDenialCounts.toMutableMap()
        // Only permissions denied in this request are counted; carried-over denials keep their
        // count. Example: microphone denied once gives count 1, denied again after a retry gives
        // 2.
        evaluation.deniedEssential.forEach { permission ->
            nextCounts[permission] = (nextCounts[permission] ?: 0) + 1
        }
        // Phase is not set here; enterLimitedModePrompt picks the first pending denial and
        // switches to LimitedMode, and the progress marker stays at step 2.
        return enterLimitedModePrompt(
            state = state.copy(
                pendingEssentialDenials = deniedEssential,
                permissionDenialCounts = nextCounts,
            ),
            extraEffects = listOf(persistEffect),
        )
    }

    /**
     * Retry asks again for the single permission shown in the prompt; other pending denials stay
     * in state and are merged back in onPermissionsResult because they are absent from that result
     * map.
     */
    private fun onRetryDeniedPermission(state: ExpressOnboardingUiState): ExpressOnboardingTransition {
        val current = state.phase as? ExpressOnboardingPhase.LimitedMode
            ?: return unexpectedEvent(state, "RetryDeniedPermission")
        // When the controller declined to offer a retry for this count, a retry event is treated
        // as unexpected.
        if (!current.canRetry) {
            return unexpectedEvent(state, "RetryDeniedPermission (canRetry=false)")
        }
        val (index, label) = progressStepFor(ExpressOnboardingPhase.RequestingPermissions)
        // No Speak effect and no new announcement: the announcement still holds the limited-mode
        // message.
        return ExpressOnboardingTransition(
            newState = state.copy(
                phase = ExpressOnboardingPhase.RequestingPermissions,
                progressStepIndex = index,
                progressLabel = label,
            ),
            effects = listOf(
                ExpressOnboardingEffect.LaunchPermissionRequest(listOf(current.deniedPermission)),
            ),
        )
    }

    private fun onContinueInLimitedMode(state: ExpressOnboardingUiState): ExpressOnboardingTransition {
        val current = state.phase as? ExpressOnboardingPhase.LimitedMode
            ?: return unexpectedEvent(state, "ContinueInLimitedMode")
        // The refused permission is recorded as a limited capability and every occurrence of it
        // leaves the pending list.
        val newLimited = state.limitedCapabilities + current.deniedPermission
        val remaining = state.pendingEssentialDenials.filterNot { it == current.deniedPermission }
        val newState = state.copy(
            limitedCapabilities = newLimited,
            pendingEssentialDenials = remaining,
        )
        // Once no essential denial remains, the flow moves on to roles; otherwise the next denial
        // gets its own prompt. No persist effect here, since PersistPermissionsRequested went out
        // with the result.
        return if (remaining.isEmpty()) {
            proceedToRoles(newState)
        } else {
            // Une autre permission essentielle a aussi été refusée : on chaîne la confirmation.
            enterLimitedModePrompt(newState)
        }
    }

    private fun enterLimitedModePrompt(
        state: ExpressOnboardingUiState,
        extraEffects: List<ExpressOnboardingEffect> = emptyList(),
    ): ExpressOnboardingTransition {
        // Precondition: the pending list is non-empty, or first() throws; both callers check this
        // before calling.
        val nextDenied = state.pendingEssentialDenials.first()
        // A permission with no recorded count is treated as denied once.
        val count = state.permissionDenialCounts[nextDenied] ?: 1
        // The retry decision is delegated to the controller from the denial count alone.
        val canRetry = permissionSequenceController.shouldOfferRetry(count)
        // The message is both stored as the announcement and spoken after any extra effects
        // supplied by the caller.
        val message = limitedModeMessageFor(nextDenied)
        return ExpressOnboardingTransition(
            newState = state.copy(
                phase = ExpressOnboardingPhase.LimitedMode(nextDenied, canRetry),
                announcement = message,
            ),
            effects = extraEffects + ExpressOnboardingEffect.Speak(message),
        )
    }

    /**
     * Always asks for the dialer role next and clears pending denials, whatever the current dialer
     * role status; callers' pre-effects run before the spoken cue and the role request.
     */
    private fun proceedToRoles(
        state: ExpressOnboardingUiState,
        preEffects: List<ExpressOnboardingEffect> = emptyList(),
    ): ExpressOnboardingTransition {
        val (index, label) = progressStepFor(ExpressOnboardingPhase.RequestingDialerRole)
        return ExpressOnboardingTransition(
            newState = state.copy(
                phase = ExpressOnboardingPhase.RequestingDialerRole,
                progressStepIndex = index,
                progressLabel = label,
                announcement = MSG_BEFORE_DIALER_ROLE,
                pendingEssentialDenials = emptyList(),
            ),
            effects = preEffects + listOf(
                ExpressOnboardingEffect.Speak(MSG_BEFORE_DIALER_ROLE),
                ExpressOnboardingEffect.LaunchDialerRoleRequest,
            ),
        )
    }

    private fun onDialerRoleResult(
        state: ExpressOnboardingUiState,
        granted: Boolean,
    ): ExpressOnboardingTransition {
        // A role result outside RequestingDialerRole becomes an Error phase.
        if (state.phase !is ExpressOnboardingPhase.RequestingDialerRole) {
            return unexpectedEvent(state, "DialerRoleResult")
        }
        val (index, label) = progressStepFor(ExpressOnboardingPhase.RequestingHomeRole)
        // A refusal is recorded as REFUSED (not PENDING), which later decides whether the roles
        // acknowledgement step is needed.
        val status = if (granted) RoleStepStatus.GRANTED else RoleStepStatus.REFUSED
        return ExpressOnboardingTransition(
            newState = state.copy(
                phase = ExpressOnboardingPhase.RequestingHomeRole,
                progressStepIndex = index,
                progressLabel = label,
                announcement = MSG_BEFORE_HOME_ROLE,
                dialerRoleStatus = status,
            ),
            effects = listOf(
                ExpressOnboardingEffect.PersistDialerRoleRequested,
                ExpressOnboardingEffect.Speak(MSG_BEFORE_HOME_ROLE),
                ExpressOnboardingEffect.LaunchHomeRoleRequest,
            ),
        )
    }

    private fun onHomeRoleResult(
        state: ExpressOnboardingUiState,
        granted: Boolean,
    ): ExpressOnboardingTransition {
        if (state.phase !is ExpressOnboardingPhase.RequestingHomeRole) {
            return unexpectedEvent(state, "HomeRoleResult")
        }
        val homeStatus = if (granted) RoleStepStatus.GRANTED else RoleStepStatus.REFUSED
        // Only explicit refusals count against completion; PENDING passes. Example: dialer GRANTED
        // and home refused gives false, so the user must acknowledge.
        val isComplete = state.dialerRoleStatus != RoleStepStatus.REFUSED &&
            homeStatus != RoleStepStatus.REFUSED
        val persistEffect = ExpressOnboardingEffect.PersistHomeRoleRequested
        // Complete roles go straight to contacts; otherwise the phase stays RequestingHomeRole
        // with the acknowledgement flag set and nothing spoken.
        return if (isComplete) {
            moveToContacts(
                state = state.copy(homeRoleStatus = homeStatus),
                extraEffects = listOf(persistEffect),
            )
        } else {
            // Un rôle refusé ne bloque pas l'installation : on attend une confirmation.
            ExpressOnboardingTransition(
                newState = state.copy(
                    homeRoleStatus = homeStatus,
                    awaitingRolesAcknowledgement = true,
                ),
                effects = listOf(persistEffect),
            )
        }
    }

    private fun onAcknowledgeIncompleteRoles(
        state: ExpressOnboardingUiState,
    ): ExpressOnboardingTransition {
        // Without a pending acknowledgement the event is unexpected, whatever the phase.
        if (!state.awaitingRolesAcknowledgement) {
            return unexpectedEvent(state, "AcknowledgeIncompleteRoles")
        }
        // Clearing the flag first keeps a second acknowledgement from advancing again.
        return moveToContacts(state.copy(awaitingRolesAcknowledgement = false))
    }

    /**
     * Caller effects (such as PersistHomeRoleRequested) run before the step 4 announcement is
     * spoken.
     */
    private fun moveToContacts(
        state: ExpressOnboardingUiState,
        extraEffects: List<ExpressOnboardingEffect> = emptyList(),
    ): ExpressOnboardingTransition {
        val (index, label) = progressStepFor(ExpressOnboardingPhase.SelectingEssentialContacts)
        val msg = ExpressOnboardingUiState.progressAnnouncement(index, label)
        return ExpressOnboardingTransition(
            newState = state.copy(
                phase = ExpressOnboardingPhase.SelectingEssentialContacts,
                progressStepIndex = index,
                progressLabel = label,
                announcement = msg,
            ),
            effects = extraEffects + ExpressOnboardingEffect.Speak(msg),
        )
    }

    private fun onContactsStepFinished(
        state: ExpressOnboardingUiState,
    ): ExpressOnboardingTransition {
        // Only the contacts step can finish into Completed.
        if (state.phase !is ExpressOnboardingPhase.SelectingEssentialContacts) {
            return unexpectedEvent(state, "ContactsStepFinished")
        }
        // Completed here means the ready screen: the progress marker stays at step 4 and
        // isFinished is still false until ReadyScreenFinished.
        return ExpressOnboardingTransition(
            newState = state.copy(
                phase = ExpressOnboardingPhase.Completed,
                announcement = MSG_READY,
            ),
            effects = listOf(
                ExpressOnboardingEffect.PersistContactsStepDone,
                ExpressOnboardingEffect.Speak(MSG_READY),
            ),
        )
    }

    /**
     * Final step: marks the state finished, persists completion, then asks for navigation to home.
     */
    private fun onReadyScreenFinished(
        state: ExpressOnboardingUiState,
    ): ExpressOnboardingTransition {
        // Also reached from resume when persisted progress says installation is complete.
        if (state.phase !is ExpressOnboardingPhase.Completed) {
            return unexpectedEvent(state, "ReadyScreenFinished")
        }
        return ExpressOnboardingTransition(
            newState = state.copy(
                isFinished = true,
            ),
            effects = listOf(
                ExpressOnboardingEffect.PersistInstallationCompleted,
                ExpressOnboardingEffect.NavigateHome,
            ),
        )
    }

    // --- Helpers --------------------------------------------------------------------

    /** Passe en phase d'erreur avec un message décrivant l'événement ignoré. */
    private fun unexpectedEvent(
        state: ExpressOnboardingUiState,
        description: String,
    ): ExpressOnboardingTransition = ExpressOnboardingTransition(
        newState = state.copy(
            phase = ExpressOnboardingPhase.Error(
                "Étape inattendue ignorée : $description (phase actuelle : ${state.phase})",
            ),
        ),
        effects = emptyList(),
    )

    /**
     * Maps phases to the 1-based step index and label; LimitedMode shares step 2 with permissions,
     * both role phases share 3, contacts and Completed share 4.
     */
    private fun progressStepFor(phase: ExpressOnboardingPhase): Pair<Int, String> = when (phase) {
        is ExpressOnboardingPhase.Welcome ->
            1 to "Démarrage"
        is ExpressOnboardingPhase.RequestingPermissions,
        is ExpressOnboardingPhase.LimitedMode ->
            2 to "Autorisations"
        is ExpressOnboardingPhase.RequestingDialerRole,
        is ExpressOnboardingPhase.RequestingHomeRole ->
            3 to "Rôles système"
        is ExpressOnboardingPhase.SelectingEssentialContacts,
        is ExpressOnboardingPhase.Completed ->
            4 to "Contacts"
        is ExpressOnboardingPhase.Error ->
            // En erreur, on affiche le repère de progression de l'étape 1.
            1 to "Démarrage"
    }

    /**
     * Spoken or shown texts; the role messages are used as announcements right before each role
     * request.
     */
    companion object {
        /** Message lu avant la demande de rôle Téléphone. */
        const val MSG_BEFORE_DIALER_ROLE =
            "Android va vous demander de choisir ALLO PAPA comme application Téléphone. " +
                "Sélectionnez ALLO PAPA."

        /** Idem pour la demande de l'écran d'accueil. */
        const val MSG_BEFORE_HOME_ROLE =
            "Android va vous demander de choisir ALLO PAPA comme écran d'accueil. " +
                "Sélectionnez ALLO PAPA puis Toujours."

        const val MSG_MICROPHONE_DENIED =
            "Le microphone est nécessaire pour les commandes vocales. " +
                "Vous pouvez réessayer ou continuer avec les gestes tactiles."

        const val MSG_CALL_PHONE_DENIED =
            "Le téléphone est nécessaire pour passer et recevoir des appels. " +
                "Vous pouvez réessayer ou continuer en mode limité."

        const val MSG_WELCOME_VOICE =
            "ALLO PAPA va configurer le téléphone. Appuyez une fois sur Continuer."

        const val MSG_READY =
            "ALLO PAPA est prêt. Touchez une fois l'écran puis parlez."

        /**
         * Génère le wording de l'écran "refus essentiel" selon la permission concernée.
         */
        fun limitedModeMessageFor(permission: AppPermission): String = when (permission) {
            // Microphone and call denials get specific texts; every other permission falls back to
            // the generic limited-mode wording.
            AppPermission.MICROPHONE -> MSG_MICROPHONE_DENIED
            AppPermission.CALL_PHONE -> MSG_CALL_PHONE_DENIED
            else -> "Cette autorisation est nécessaire pour un fonctionnement complet. " +
                "Vous pouvez réessayer ou continuer en mode limité."
        }
    }
}
