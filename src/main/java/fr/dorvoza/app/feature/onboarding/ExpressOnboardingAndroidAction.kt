package fr.dorvoza.app.feature.onboarding

import android.content.Intent

/**
 * Android side-effects requested during express onboarding that must be performed by the
 * UI host (runtime permission requests, [android.content.Intent] launches).
 */
sealed class ExpressOnboardingAndroidAction {

    /** Trigger a runtime permission request from the host. */
    data class RequestPermissions(val manifestPermissions: List<String>) : ExpressOnboardingAndroidAction()

    /** Launch a role request intent. */
    data class RequestRole(val intent: Intent) : ExpressOnboardingAndroidAction()
}
