package fr.dorvoza.app.feature.caregiver

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to a view-model setter, in the form of a one-argument callback.
 */
private class AutoSpeakerSetter(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    CaregiverSettingsViewModel::class.java,
    "setAutoSpeaker",
    "setAutoSpeaker(Z)V",
    0,
), (Boolean) -> Any? {
    override fun invoke(p1: Boolean) {
        (receiver as CaregiverSettingsViewModel).setAutoSpeaker(p1)
    }
}
