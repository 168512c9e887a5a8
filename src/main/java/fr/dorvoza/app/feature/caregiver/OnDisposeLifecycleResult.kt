/*
 * A Compose disposal handle that detaches a lifecycle observer from its owner when the effect
 * leaves composition or its keys change.
 */
package fr.dorvoza.app.feature.caregiver

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class OnDisposeLifecycleResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // After this call, the observer gets no more lifecycle events.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
