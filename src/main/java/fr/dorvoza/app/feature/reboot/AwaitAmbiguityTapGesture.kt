/*
 * Handles one pointer gesture per call, branching on the runtime-permission flag and the current
 * RawSpeechState in state. Without permissions it requests them and swallows the press; while
 * speaking it ignores the press; otherwise press and release drive onHoldStart and onHoldEnd.
 * During an ambiguity choice, taps build up across calls in the shared count, last-tap time and
 * commit job, and only the last tap's delayed job reports a choice.
 */
package fr.dorvoza.app.feature.reboot

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Traite un geste : demande des permissions si nécessaire, appui maintenu pour parler,
 * ou appui "ambiguité" : tap = choix candidat, appui maintenu long = annulation.
 */
internal suspend fun AwaitPointerEventScope.awaitAmbiguityTapGesture(
    needsRuntimePermissions: Boolean,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pipeline: RawSpeechPipeline,
    tapCoroutineScope: CoroutineScope,
    state: MutableState<RawSpeechState>,
    ambiguityTapCommitJob: MutableState<Job?>,
    ambiguityTapCount: MutableIntState,
    ambiguityLastTapAtMs: MutableLongState,
) {
    // requireUnconsumed = false lets a press already consumed by another handler still start this
    // gesture.
    awaitFirstDown(requireUnconsumed = false)
    if (needsRuntimePermissions) {
        permissionLauncher.launch(
            arrayOf(
                "android.permission.RECORD_AUDIO",
                "android.permission.READ_CONTACTS",
                "android.permission.CALL_PHONE",
                "android.permission.READ_PHONE_STATE",
            )
        )
        waitForUpOrCancellation()
        return
    }
    if (state.value is RawSpeechState.Speaking) {
        waitForUpOrCancellation()
        return
    }
    if (state.value is RawSpeechState.AwaitingAmbiguityChoice) {
        val pressedAt = System.currentTimeMillis()
        // A cancelled gesture returns here and leaves the count and any pending commit job as they
        // were.
        val upFromAmbiguityTap = waitForUpOrCancellation() ?: return
        val ambiguityHeldMs = System.currentTimeMillis() - pressedAt
        if (TapChoiceGesture.isLongPressCancel(ambiguityHeldMs)) {
            ambiguityTapCommitJob.value?.cancel()
            ambiguityTapCommitJob.value = null
            ambiguityTapCount.intValue = 0
            pipeline.onAmbiguityTapCancel()
            return
        }
        val now = System.currentTimeMillis()
        val elapsedSinceLastAmbiguityTap = now - ambiguityLastTapAtMs.longValue
        ambiguityTapCount.intValue = TapChoiceGesture.nextTapCount(
            previousCount = ambiguityTapCount.intValue,
            msSinceLastTap = elapsedSinceLastAmbiguityTap,
        )
        ambiguityLastTapAtMs.longValue = now
        // Cancelling the earlier job means a quick series of taps reports a single choice, taken
        // from the final count.
        ambiguityTapCommitJob.value?.cancel()
        // Captured before launching so the job reports the count as it stood at this tap.
        val committedTaps = ambiguityTapCount.intValue
        ambiguityTapCommitJob.value = tapCoroutineScope.launch {
            delay(TapChoiceGesture.MULTI_TAP_WINDOW_MS)
            pipeline.onAmbiguityTapChoice(TapChoiceGesture.resolveCommittedChoice(committedTaps))
            ambiguityTapCount.intValue = 0
        }
        return
    }
    // onHoldEnd runs after release or cancellation alike, because the result of
    // waitForUpOrCancellation is not checked.
    pipeline.onHoldStart()
    waitForUpOrCancellation()
    pipeline.onHoldEnd()
}
