package fr.dorvoza.app.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * [DisposableEffectResult] qui retire l'[observer] du cycle de vie de
 * [lifecycleOwner] à la sortie de l'effet.
 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer on dispose keeps it from receiving events for an effect that has
        // left composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
