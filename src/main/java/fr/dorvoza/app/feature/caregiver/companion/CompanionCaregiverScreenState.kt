/*
 * Holds an immutable snapshot of what the caregiver companion screen shows: the profile, the
 * settings first name, relationships, favorite contacts, stored preferences, pending habit
 * proposals and optional exported report text.
 */
package fr.dorvoza.app.feature.caregiver.companion

import fr.dorvoza.app.core.memory.CompanionPreferenceMemory
import fr.dorvoza.app.core.memory.HabitProposal
import fr.dorvoza.app.core.profile.ContactRelationship
import fr.dorvoza.app.core.profile.UserCompanionProfile
import fr.dorvoza.app.domain.model.FavoriteContact

/**
 * Every property has an empty default, so the state can be built with no arguments; as a data
 * class it is changed through copy, and a null exportedReportText means no report text is held.
 */
data class CompanionCaregiverScreenState(
    val profile: UserCompanionProfile = UserCompanionProfile(),
    val userFirstNameFromSettings: String = "",
    val relationships: List<ContactRelationship> = emptyList(),
    val favorites: List<FavoriteContact> = emptyList(),
    val preferences: List<CompanionPreferenceMemory> = emptyList(),
    val pendingHabitProposals: List<HabitProposal> = emptyList(),
    val exportedReportText: String? = null,
)
