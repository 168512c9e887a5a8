package fr.dorvoza.app.feature.onboarding

/** State of an Android role request. */
enum class RoleStepStatus { PENDING, GRANTED, REFUSED }
