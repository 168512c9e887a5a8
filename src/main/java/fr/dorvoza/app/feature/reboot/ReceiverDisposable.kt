/*
 * When the effect is disposed, it unregisters the receiver if one was given, ignoring any
 * exception, then releases the pipeline whether or not a receiver existed.
 */
package fr.dorvoza.app.feature.reboot

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverDisposable(
    private val receiver: BroadcastReceiver?,
    private val pipeline: RawSpeechPipeline,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        receiver?.let { r ->
            try {
                context.unregisterReceiver(r)
            } catch (e: Exception) {}
        }
        pipeline.release()
    }
}
