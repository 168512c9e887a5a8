/*
 * Reads a transcript string extra from a broadcast, turns underscores and plus signs into spaces,
 * trims it, and passes any non-blank result to the pipeline's debug injection.
 */
package fr.dorvoza.app.feature.reboot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

internal class DebugInjectReceiver(
    private val pipeline: RawSpeechPipeline,
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        val raw = intent?.getStringExtra("transcript").orEmpty()
            .replace('_', ' ').replace('+', ' ').trim()
        if (raw.isBlank()) return
        Log.i("DorvoZaReboot", "DEBUG_INJECT_RECEIVED")
        pipeline.injectTranscriptForDebug(raw)
    }
}
