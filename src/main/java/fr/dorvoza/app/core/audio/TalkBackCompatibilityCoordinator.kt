package fr.dorvoza.app.core.audio

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager

/** Indique si un lecteur d'écran (TalkBack) ou l'exploration tactile est actif. */
class TalkBackCompatibilityCoordinator(context: Context) {

    private val accessibilityManager =
        context.applicationContext.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

    fun isTalkBackEnabled(): Boolean =
        accessibilityManager.isEnabled && (
            accessibilityManager.isTouchExplorationEnabled ||
                accessibilityManager
                    .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
                    .isNotEmpty()
            )
}
