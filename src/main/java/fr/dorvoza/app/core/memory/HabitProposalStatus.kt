package fr.dorvoza.app.core.memory

/**
 * PENDING is the default status given to a new HabitProposal.
 */
enum class HabitProposalStatus {
    PENDING,

    ACCEPTED,

    DECLINED,

    /** "Demandez-moi à chaque fois". */
    ALWAYS_ASK,
}
