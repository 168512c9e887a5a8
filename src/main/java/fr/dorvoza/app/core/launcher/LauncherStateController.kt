/*
 * Gathers the home role, dialer role and settings navigation behind one object for the launcher.
 * refresh queries both role managers and publishes a new LauncherRoleState to state, which keeps
 * its defaults until the first refresh. The request-intent and navigation methods only pass calls
 * through.
 */
package fr.dorvoza.app.core.launcher

import android.content.Intent
import fr.dorvoza.app.core.telecom.DialerRoleManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LauncherStateController(
    private val homeRoleManager: HomeRoleManager,
    private val dialerRoleManager: DialerRoleManager,
    private val classicAndroidNavigator: ClassicAndroidNavigator,
) {

    private val _state = MutableStateFlow(LauncherRoleState())
    val state: StateFlow<LauncherRoleState> = _state

    fun refresh(): LauncherRoleState {
        val updated = LauncherRoleState(
            isDefaultHome = homeRoleManager.isDefaultHome(),
            isDefaultDialer = dialerRoleManager.isDefaultDialer(),
            homeRoleAvailable = homeRoleManager.isRoleAvailable(),
        )
        // State changes only here and nothing polls it, so callers must call refresh again after a
        // role request or settings visit.
        _state.value = updated
        return updated
    }

    fun createHomeRoleRequestIntent(): Intent? {
        return homeRoleManager.createRequestRoleIntent()
    }

    fun createDialerRoleRequestIntent(): Intent? {
        return dialerRoleManager.createRequestRoleIntent()
    }

    fun openClassicAndroidExit(): Boolean {
        // Tries each screen in turn and stops at the first that launches, returning false only if
        // all three fail.
        return classicAndroidNavigator.openHomeAppSelector() ||
            classicAndroidNavigator.openManageDefaultAppsSettings() ||
            classicAndroidNavigator.openApplicationDetailsSettings()
    }

    fun openDefaultDialerAppSelector(): Boolean {
        return classicAndroidNavigator.openDefaultDialerAppSelector()
    }
}
