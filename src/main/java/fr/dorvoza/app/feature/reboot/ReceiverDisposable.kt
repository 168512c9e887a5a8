package fr.dorvoza.app.feature.reboot

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class ReceiverDisposable(
    private val receiver: Ref.ObjectRef<BroadcastReceiver?>,
    private val pipeline: RawSpeechPipeline,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        receiver.element?.let { r ->
            try {
                context.unregisterReceiver(r)
            } catch (e: Exception) {}
        }
        pipeline.release()
    }
}
