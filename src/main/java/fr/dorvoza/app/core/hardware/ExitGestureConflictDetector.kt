/*
 * Reads the TalkBack state and the secure accessibility-shortcut settings, then passes them to
 * ExitGestureModeSelector to choose the exit gesture mode. Nothing is cached: each currentSignals
 * or currentDecision call queries the settings again.
 */
package fr.dorvoza.app.core.hardware

import android.content.Context
import android.provider.Settings
import fr.dorvoza.app.core.audio.TalkBackCompatibilityCoordinator

class ExitGestureConflictDetector(
    private val appContext: Context,
) {
    private val talkBackCoordinator = TalkBackCompatibilityCoordinator(appContext)

    fun currentSignals(): ExitGestureConflictSignals {
        return ExitGestureConflictSignals(
            talkBackEnabled = talkBackCoordinator.isTalkBackEnabled(),
            volumeShortcutAssignedToAService = isVolumeShortcutAssigned(),
        )
    }

    fun currentDecision(): ExitGestureModeDecision {
        return ExitGestureModeSelector.select(currentSignals())
    }

    private fun isVolumeShortcutAssigned(): Boolean {
        // A missing or blank target, or any exception, yields false. A missing enabled flag counts
        // as enabled (default 1), so a target alone reports the shortcut as assigned.
        return runCatching {
            val resolver = appContext.contentResolver
            val target = Settings.Secure.getString(resolver, SETTING_SHORTCUT_TARGET_SERVICE)
            if (target.isNullOrBlank()) return@runCatching false
            val enabled = Settings.Secure.getInt(resolver, SETTING_SHORTCUT_ENABLED, 1)
            enabled != 0
        }.getOrDefault(false)
    }

    companion object {
        private const val SETTING_SHORTCUT_TARGET_SERVICE = "accessibility_shortcut_target_service"
        private const val SETTING_SHORTCUT_ENABLED = "accessibility_shortcut_enabled"
    }
}
