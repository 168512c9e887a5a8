/*
 * Turns a CaregiverSettingsViewModel into a (Boolean) -> Any? callback that passes each value on
 * to setImmediateHelp.
 */
package fr.dorvoza.app.feature.caregiver

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single Boolean that invoke passes on.
 */
private class ImmediateHelpSetter(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CaregiverSettingsViewModel::class.java,
    "setImmediateHelp",
    "setImmediateHelp(Z)V",
    0,
), (Boolean) -> Any? {
    override fun invoke(p1: Boolean) {
        (receiver as CaregiverSettingsViewModel).setImmediateHelp(p1)
    }
}
