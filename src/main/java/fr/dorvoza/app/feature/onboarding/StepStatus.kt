package fr.dorvoza.app.feature.onboarding

/** Status of an onboarding step. */
enum class StepStatus {
    /** Step not yet started. */
    NOT_STARTED,

    /** Step in progress. */
    IN_PROGRESS,

    /** Step completed successfully. */
    SUCCESS,

    /** Step failed. */
    FAILED,
}
