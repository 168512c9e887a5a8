package fr.dorvoza.app.core.memory

import fr.dorvoza.app.domain.model.CallChannel

/**
 * Moteur d'apprentissage local : suggestions de routine.
 *
 * Ce moteur PROPOSE des raccourcis a confirmer ; il n'active rien lui-meme.
 *
 * Le moteur reste simple et local : pas d'ML, pas d'heuristique opaque.
 * Pour chaque contact, on regarde les [recentWindowSize] derniers appels
 * observes ; si un canal apparait au moins [observationThreshold] fois, on
 * propose un raccourci.
 */
class HabitLearningEngine(
    private val observationThreshold: Int = DEFAULT_OBSERVATION_THRESHOLD,
    private val recentWindowSize: Int = DEFAULT_RECENT_WINDOW_SIZE
) {
    /**
     * Une observation locale : juste le contact, le canal et l'horodatage.
     */
    data class Observation(
        val contactId: String,
        val contactName: String,
        val channel: CallChannel,
        val timestampEpochMillis: Long
    )

    /**
     * Evalue les observations recentes pour un contact donne et propose un
     * raccourci si seuil atteint. Renvoie null sinon.
     */
    fun evaluateChannelHabit(
        contactId: String,
        contactName: String,
        recentObservations: List<Observation>
    ): HabitProposal? {
        /**
         * Only this contact's calls count. The newest come first, and the window keeps the last
         * recentWindowSize of them.
         */
        val relevant = recentObservations
            .filter { it.contactId == contactId }
            .sortedByDescending { it.timestampEpochMillis }
            .take(recentWindowSize)
        /**
         * Fewer calls than the window gives no proposal, even if they all use one channel. With
         * the defaults, 6 calls are required.
         */
        if (relevant.size < recentWindowSize) return null

        val byChannel = relevant.groupingBy { it.channel }.eachCount()
        /**
         * On a tie the first maximal entry found wins.
         */
        val dominant = byChannel.entries.maxByOrNull { it.value } ?: return null
        /**
         * With the defaults, 5 of 6 calls on one channel proposes a shortcut, and 4 of 6 does not.
         */
        if (dominant.value < observationThreshold) return null

        /**
         * The key depends only on the contact and channel, so re-evaluating gives the same key.
         * createdAt is the newest call's time, not the current time.
         */
        return HabitProposal(
            id = "habit_${contactId}_${dominant.key.name}",
            contactId = contactId,
            contactName = contactName,
            channel = dominant.key,
            observationCount = dominant.value,
            totalRecentCalls = relevant.size,
            createdAtEpochMillis = relevant.first().timestampEpochMillis
        )
    }

    /**
     * A threshold of 5 in a window of 6 tolerates exactly one call on another channel.
     */
    companion object {
        /** Seuil par defaut : 5 observations. */
        const val DEFAULT_OBSERVATION_THRESHOLD = 5

        /** Fenetre par defaut : 6 derniers appels observes par contact. */
        const val DEFAULT_RECENT_WINDOW_SIZE = 6
    }
}
