/*
 * Turns a CaregiverSettingsViewModel into a (Boolean) -> Any? callback that passes each value on
 * to setAnnounceUnknownDigits.
 */
package fr.dorvoza.app.feature.caregiver

import kotlin.jvm.internal.FunctionReferenceImpl

private class AnnounceUnknownDigitsSetter(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CaregiverSettingsViewModel::class.java,
    "setAnnounceUnknownDigits",
    "setAnnounceUnknownDigits(Z)V",
    0,
), (Boolean) -> Any? {
    /**
     * The receiver must be a CaregiverSettingsViewModel, or this cast throws ClassCastException.
     */
    override fun invoke(p1: Boolean) {
        (receiver as CaregiverSettingsViewModel).setAnnounceUnknownDigits(p1)
    }
}
