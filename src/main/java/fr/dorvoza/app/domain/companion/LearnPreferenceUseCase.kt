package fr.dorvoza.app.domain.companion

import fr.dorvoza.app.core.memory.HabitLearningEngine
import fr.dorvoza.app.core.memory.HabitProposal
import fr.dorvoza.app.core.memory.HabitProposalStatus
import fr.dorvoza.app.core.memory.HabitRepository
import fr.dorvoza.app.core.profile.PrivacyMode
import fr.dorvoza.app.domain.model.CallChannel

/**
 * Use case "Apprendre une préférence".
 *
 * L'horodatage courant lui est passé en paramètre. Le use case enregistre
 * l'observation, évalue si une proposition doit être créée, et la sauvegarde
 * si c'est le cas.
 */
class LearnPreferenceUseCase(
    private val habitRepository: HabitRepository,
    private val habitLearningEngine: HabitLearningEngine = HabitLearningEngine(),
) {

    /**
     * Enregistre un call_started et peut renvoyer une [HabitProposal] PENDING
     * si le seuil d'habitude est atteint pour (contactId, channel).
     * Retourne null si la mémoire locale est désactivée, si une proposition
     * existe déjà ou n'est pas encore justifiée.
     */
    suspend fun recordCallAndMaybePropose(
        contactId: String,
        contactName: String,
        channel: CallChannel,
        privacyMode: PrivacyMode,
        nowEpochMillis: Long,
    ): HabitProposal? {
        // When local memory is disabled nothing is stored at all, not even the observation, so no
        // habit can build up in that mode.
        if (privacyMode == PrivacyMode.LOCAL_MEMORY_DISABLED) return null

        // The observation is saved before any check, so calls keep counting even when no proposal
        // can follow.
        habitRepository.recordObservation(
            HabitLearningEngine.Observation(contactId, contactName, channel, nowEpochMillis),
        )

        val existingProposals = habitRepository.getProposals()
        // ALWAYS_ASK and ACCEPTED block new proposals for the contact on every channel, while
        // DECLINED blocks only the same channel.
        val stable = existingProposals.any { it.contactId == contactId && it.status == HabitProposalStatus.ALWAYS_ASK }
        val alreadyDecided = existingProposals.any {
            it.contactId == contactId && it.channel == channel &&
                it.status == HabitProposalStatus.DECLINED
        }
        val alreadyAccepted = existingProposals.any {
            it.contactId == contactId && it.status == HabitProposalStatus.ACCEPTED
        }
        // Any earlier decision for this contact wins over a new evaluation, so the user is not
        // asked again.
        if (stable || alreadyDecided || alreadyAccepted) return null

        val recent = habitRepository.getRecentObservations(contactId, limit = RECENT_OBSERVATIONS_LIMIT)
        // The recent window includes the observation just recorded above.
        val proposal = habitLearningEngine.evaluateChannelHabit(contactId, contactName, recent) ?: return null

        // Matching by id (contact and proposed channel) means a proposal still PENDING is not saved
        // twice or shown again on each call, and one DECLINED is not asked again from a call on
        // another channel.
        val alreadyPending = existingProposals.any {
            it.id == proposal.id &&
                (it.status == HabitProposalStatus.PENDING || it.status == HabitProposalStatus.DECLINED)
        }
        if (alreadyPending) return null

        habitRepository.saveProposal(proposal)
        return proposal
    }

    /**
     * Enregistre la décision utilisateur sur une proposition.
     */
    suspend fun recordDecision(
        proposal: HabitProposal,
        accepted: Boolean,
        alwaysAsk: Boolean,
    ) {
        // Order matters: alwaysAsk overrides accepted, so both true gives ALWAYS_ASK.
        val newStatus = when {
            alwaysAsk -> HabitProposalStatus.ALWAYS_ASK
            accepted -> HabitProposalStatus.ACCEPTED
            else -> HabitProposalStatus.DECLINED
        }
        // Only the status changes; the same id is saved again, so this is expected to replace the
        // pending entry.
        habitRepository.saveProposal(proposal.copy(status = newStatus))
    }

    private companion object {
        /** Nombre d'observations à charger pour l'évaluation. */
        const val RECENT_OBSERVATIONS_LIMIT = 20
    }
}
