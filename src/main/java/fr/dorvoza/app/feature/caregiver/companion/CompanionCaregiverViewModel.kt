/*
 * Backs the caregiver companion screen by reading the companion profile, caregiver settings,
 * relationships, favorites, stored preferences and pending habit proposals into one immutable
 * screen state. Every mutating action launches a coroutine that writes through a repository or the
 * preference-learning use case and then calls refresh, so the state is always rebuilt from the
 * stores rather than patched locally. Privacy changes can also wipe both memory stores. The export
 * action is the one exception: it builds a text summary from the current state alone and stores it
 * in the state without touching any repository.
 */
package fr.dorvoza.app.feature.caregiver.companion

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.dorvoza.app.core.memory.HabitProposal
import fr.dorvoza.app.core.memory.HabitProposalStatus
import fr.dorvoza.app.core.memory.HabitRepository
import fr.dorvoza.app.core.memory.PreferenceMemoryRepository
import fr.dorvoza.app.core.profile.CompanionProfileRepository
import fr.dorvoza.app.core.profile.ContactRelationship
import fr.dorvoza.app.core.profile.GreetingStyle
import fr.dorvoza.app.core.profile.PrivacyMode
import fr.dorvoza.app.core.profile.RelationType
import fr.dorvoza.app.core.profile.RelationshipRepository
import fr.dorvoza.app.core.profile.UserCompanionProfile
import fr.dorvoza.app.domain.companion.LearnPreferenceUseCase
import fr.dorvoza.app.domain.repository.CaregiverSettingsRepository
import fr.dorvoza.app.domain.repository.FavoriteContactsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel de l'écran « Accompagnant ».
 *
 * Centralise toutes les actions de l'écran : édition du profil
 * compagnon, gestion des relations contextuelles, consultation /
 * suppression de la mémoire des préférences, réponse aux
 * propositions d'habitude (via [LearnPreferenceUseCase]), contrôle de
 * la confidentialité et export anonymisé.
 */
class CompanionCaregiverViewModel(
    private val companionProfileRepository: CompanionProfileRepository,
    private val relationshipRepository: RelationshipRepository,
    private val favoriteContactsRepository: FavoriteContactsRepository,
    private val preferenceMemoryRepository: PreferenceMemoryRepository,
    private val habitRepository: HabitRepository,
    private val caregiverSettingsRepository: CaregiverSettingsRepository,
    private val learnPreferenceUseCase: LearnPreferenceUseCase
) : ViewModel() {

    /**
     * Single source of the screen's data; only this class writes it, and the UI observes the
     * read-only view below.
     */
    private val _screenState = MutableStateFlow(CompanionCaregiverScreenState())
    val screenState: StateFlow<CompanionCaregiverScreenState> = _screenState

    init {
        // Loads the stores once at creation so the screen starts populated without an explicit
        // call.
        refresh()
    }

    /**
     * The reads run one after another in a single coroutine, and only proposals whose status is
     * PENDING reach the screen. Fields not reloaded here, such as the exported report, are carried
     * over through copy.
     */
    fun refresh() {
        viewModelScope.launch {
            val profile = companionProfileRepository.getProfile()
            val settings = caregiverSettingsRepository.getSettings()
            val relationships = relationshipRepository.getRelationships()
            val favorites = favoriteContactsRepository.getFavorites()
            val preferences = preferenceMemoryRepository.getPreferences()
            val proposals = habitRepository.getProposals().filter {
                it.status == HabitProposalStatus.PENDING
            }
            // L'état de départ est capturé après les lectures des dépôts : un rapport écrit
            // entre-temps par exportAnonymizedReport est conservé.
            val current = _screenState.value
            _screenState.value = current.copy(
                profile = profile,
                userFirstNameFromSettings = settings.userFirstName,
                relationships = relationships,
                favorites = favorites,
                preferences = preferences,
                pendingHabitProposals = proposals
            )
        }
    }

    // --- Profil compagnon ---

    fun setCompanionName(name: String) =
        updateProfile { it.copy(companionName = name.ifBlank { "Compagnon" }) }

    /**
     * Surrounding whitespace is removed, so "  Marie " is stored as "Marie", and a blank input is
     * stored as an empty string.
     */
    fun setFirstNameOverride(name: String) =
        updateProfile { it.copy(firstName = name.trim()) }

    fun setGreetingStyle(style: GreetingStyle) =
        updateProfile { it.copy(greetingStyle = style) }

    fun setHearingImpaired(value: Boolean) =
        updateProfile { it.copy(hearingImpaired = value) }

    /**
     * Out-of-range values are clamped rather than rejected: 5 becomes 10 and 150 becomes 100.
     */
    fun setPreferredVolumePercent(percent: Int) =
        updateProfile { it.copy(preferredVolumePercent = percent.coerceIn(10, 100)) }

    /**
     * The refresh runs in the same coroutine after the repository update, so the reread happens
     * only once the write has finished.
     */
    private fun updateProfile(transform: (UserCompanionProfile) -> UserCompanionProfile) {
        viewModelScope.launch {
            companionProfileRepository.updateProfile(transform)
            refresh()
        }
    }

    // --- Relations contextuelles ---

    fun addRelationship(
        contactId: String,
        relationType: RelationType,
        customLabel: String?,
        extraAliases: List<String>
    ) {
        viewModelScope.launch {
            // The id joins the contact id, the relation type name and the current time. A blank or
            // whitespace-only label becomes null, and aliases are trimmed with empty ones dropped,
            // so a list of " " and "Mamie" keeps only "Mamie".
            val relationship = ContactRelationship(
                id = "rel_${contactId}_${relationType.name}_${System.currentTimeMillis()}",
                contactId = contactId,
                relationType = relationType,
                customLabel = customLabel?.trim()?.takeIf { it.isNotBlank() },
                extraAliases = extraAliases.map { it.trim() }.filter { it.isNotBlank() },
                configuredByCaregiver = true,
                createdAtEpochMillis = System.currentTimeMillis()
            )
            relationshipRepository.addOrUpdate(relationship)
            refresh()
        }
    }

    fun removeRelationship(relationshipId: String) {
        viewModelScope.launch {
            relationshipRepository.remove(relationshipId)
            refresh()
        }
    }

    // --- Mémoire compagnon ---

    fun deletePreference(preferenceId: String) {
        viewModelScope.launch {
            preferenceMemoryRepository.remove(preferenceId)
            refresh()
        }
    }

    /**
     * Preferences are wiped before habits, and the screen is reloaded only after both have been
     * cleared.
     */
    fun clearAllMemory() {
        viewModelScope.launch {
            preferenceMemoryRepository.clearAll()
            habitRepository.clearAll()
            refresh()
        }
    }

    /**
     * Stored preferences are left untouched; only the habit store is emptied.
     */
    fun clearHabitsOnly() {
        viewModelScope.launch {
            habitRepository.clearAll()
            refresh()
        }
    }

    // --- Habitudes (propositions) ---

    fun respondToProposal(proposal: HabitProposal, accepted: Boolean, alwaysAsk: Boolean) {
        viewModelScope.launch {
            // Acceptance and the always-ask choice are handed to the use case. The following
            // refresh shows the proposal as pending only if the stored status is still PENDING.
            learnPreferenceUseCase.recordDecision(proposal, accepted, alwaysAsk)
            refresh()
        }
    }

    // --- Confidentialité ---

    fun setPrivacyMode(mode: PrivacyMode) {
        viewModelScope.launch {
            // The mode is saved before any clearing. Only LOCAL_MEMORY_DISABLED triggers the wipe;
            // every other mode keeps existing memory.
            companionProfileRepository.updateProfile { it.copy(privacyMode = mode) }
            // Désactiver la mémoire locale efface préférences et habitudes.
            if (mode == PrivacyMode.LOCAL_MEMORY_DISABLED) {
                preferenceMemoryRepository.clearAll()
                habitRepository.clearAll()
            }
            refresh()
        }
    }

    // --- Export (anonymisé) ---

    fun exportAnonymizedReport() {
        viewModelScope.launch {
            // The report reflects the state as of the last refresh, not a fresh read of the
            // repositories.
            val state = _screenState.value
            // Only counts, the memory flag and the greeting style are written; no names, contact
            // ids or preference contents appear.
            val report = buildString {
                appendLine("Rapport compagnon ALLO PAPA OS V3 (anonymisé)")
                appendLine("Relations configurées : ${state.relationships.size}")
                appendLine("Préférences mémorisées : ${state.preferences.size}")
                appendLine("Propositions d'habitude en attente : ${state.pendingHabitProposals.size}")
                appendLine("Mémoire locale activée : ${state.profile.memoryEnabled}")
                appendLine("Style d'accueil : ${state.profile.greetingStyle}")
            }
            // Only exportedReportText changes, and every other field keeps its current value.
            _screenState.value = _screenState.value.copy(exportedReportText = report)
        }
    }
}
