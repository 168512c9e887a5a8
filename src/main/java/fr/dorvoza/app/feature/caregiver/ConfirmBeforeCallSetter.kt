/*
 * Turns a CaregiverSettingsViewModel into a one-argument Boolean callback that calls
 * setConfirmBeforeCall with the given value.
 */
package fr.dorvoza.app.feature.caregiver

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The "(Z)V" JVM descriptor names a setter that takes one boolean and returns void.
 */
private class ConfirmBeforeCallSetter(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CaregiverSettingsViewModel::class.java,
    "setConfirmBeforeCall",
    "setConfirmBeforeCall(Z)V",
    0,
), (Boolean) -> Any? {
    override fun invoke(p1: Boolean) {
        (receiver as CaregiverSettingsViewModel).setConfirmBeforeCall(p1)
    }
}
