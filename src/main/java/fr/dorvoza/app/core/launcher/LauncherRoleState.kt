/*
 * Role status snapshot; these defaults hold until a refresh replaces them.
 */
package fr.dorvoza.app.core.launcher

data class LauncherRoleState(
    val isDefaultHome: Boolean = false,
    val isDefaultDialer: Boolean = false,
    val homeRoleAvailable: Boolean = true,
)
