/*
 * Turns app haptic events into Android vibration effects and plays them on the device's default
 * vibrator. The vibrator is looked up once at construction and shared by vibrate and cancel.
 * vibrateForConversation and vibrateForCue only map their own enums onto Pattern and then call
 * vibrate. vibrate builds either a one-shot pulse or a waveform that plays once. If no vibrator is
 * found, every call does nothing.
 */
package fr.dorvoza.app.core.vibration

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import fr.dorvoza.app.core.conversation.ConversationHaptic
import fr.dorvoza.app.core.gestures.HapticCue

class VibrationController(context: Context) {
    /**
     * API 31 and later go through VibratorManager's default vibrator, and older versions use the
     * deprecated service; as? gives null instead of throwing when the service is absent or of
     * another type.
     */
    private val vibrator: Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            manager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    /**
     * Waveform arrays alternate off and on times in ms, starting with an off delay. For example,
     * INCOMING_CALL (0,400,200,400,200,400) starts at once and gives three 400 ms pulses split by
     * 200 ms gaps, 1600 ms in all. The when covers every Pattern, so a new entry needs a timing
     * here before it compiles.
     */
    fun vibrate(pattern: Pattern) {
        val effect = when (pattern) {
            Pattern.INCOMING_CALL -> waveform(longArrayOf(0, 400, 200, 400, 200, 400))
            Pattern.CONFIRMATION_NEEDED -> waveform(longArrayOf(0, 150, 100, 150))
            Pattern.ACTION_SUCCESS -> oneShot(80)
            Pattern.ERROR_OR_UNKNOWN -> waveform(longArrayOf(0, 100, 80, 100, 80, 100, 80, 100))
            Pattern.LISTEN_START -> oneShot(60)
            Pattern.COMMAND_UNDERSTOOD -> waveform(longArrayOf(0, 60, 80, 60))
            Pattern.NAVIGATION_TICK -> oneShot(40)
            Pattern.CALL_ANSWERED -> oneShot(150)
            Pattern.CALL_ENDED -> waveform(longArrayOf(0, 120, 300, 120))
            Pattern.DESTRUCTIVE_CONFIRMED -> oneShot(200)
            Pattern.VOLUME_FIRST_STAGE -> oneShot(600)
            Pattern.VOLUME_CONFIRMED -> waveform(longArrayOf(0, 250, 150, 250))
            Pattern.EXIT_TO_CLASSIC_ANDROID -> waveform(longArrayOf(0, 500, 200, 100, 100, 100))
            Pattern.RETURN_TO_ALLO_PAPA -> waveform(longArrayOf(0, 80, 100, 80, 100, 80))
            Pattern.FAST_EXIT_TICK -> oneShot(70)
            Pattern.FAST_EXIT_CONFIRMED -> oneShot(500)
            Pattern.HOLD_LISTEN_START -> oneShot(40)
            Pattern.MIC_READY -> waveform(longArrayOf(0, 90, 70, 220))
            Pattern.HOLD_RELEASE -> waveform(longArrayOf(0, 50, 70, 50))
            Pattern.CLARIFICATION -> waveform(longArrayOf(0, 80, 220, 80))
            Pattern.EXECUTION_ARMED -> waveform(longArrayOf(0, 40, 50, 40, 50, 40))
            Pattern.CALL_PLACED -> waveform(longArrayOf(0, 220, 120, 70))
            Pattern.RINGER_SILENCED -> waveform(longArrayOf(0, 120, 180, 120, 180, 120))
        }

        // The effect is built even on devices without vibration hardware; hasVibrator only decides
        // whether it is played.
        vibrator?.takeIf { it.hasVibrator() }?.vibrate(effect)
    }

    /**
     * Hold-specific patterns differ from the gesture ones: ConversationHaptic.LISTEN_START gives a
     * 40 ms pulse, while HapticCue.LISTEN_START gives 60 ms.
     */
    fun vibrateForConversation(cue: ConversationHaptic) {
        vibrate(
            when (cue) {
                ConversationHaptic.LISTEN_START -> Pattern.HOLD_LISTEN_START
                ConversationHaptic.MIC_READY -> Pattern.MIC_READY
                ConversationHaptic.RELEASE -> Pattern.HOLD_RELEASE
                ConversationHaptic.UNDERSTOOD -> Pattern.COMMAND_UNDERSTOOD
                ConversationHaptic.CLARIFICATION -> Pattern.CLARIFICATION
                ConversationHaptic.ERROR -> Pattern.ERROR_OR_UNKNOWN
                ConversationHaptic.ARMED -> Pattern.EXECUTION_ARMED
                ConversationHaptic.CALL_PLACED -> Pattern.CALL_PLACED
            },
        )
    }

    /**
     * NONE vibrates nothing and never reaches vibrate; many Pattern values, such as the call and
     * exit ones, are not reachable from this mapping.
     */
    fun vibrateForCue(cue: HapticCue) {
        when (cue) {
            HapticCue.NONE -> Unit
            HapticCue.LISTEN_START -> vibrate(Pattern.LISTEN_START)
            HapticCue.COMMAND_UNDERSTOOD -> vibrate(Pattern.COMMAND_UNDERSTOOD)
            HapticCue.NAVIGATION_TICK -> vibrate(Pattern.NAVIGATION_TICK)
            HapticCue.ACTION_SUCCESS -> vibrate(Pattern.ACTION_SUCCESS)
            HapticCue.DESTRUCTIVE_CONFIRMED -> vibrate(Pattern.DESTRUCTIVE_CONFIRMED)
            HapticCue.ERROR_OR_UNKNOWN -> vibrate(Pattern.ERROR_OR_UNKNOWN)
        }
    }

    /**
     * Stops any effect in progress on the shared vibrator; this is a no-op when none was found.
     */
    fun cancel() {
        vibrator?.cancel()
    }

    private fun oneShot(durationMs: Long): VibrationEffect {
        // DEFAULT_AMPLITUDE leaves the strength to the device, so only the duration differs
        // between one-shot patterns.
        return VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE)
    }

    private fun waveform(timings: LongArray): VibrationEffect {
        // Repeat index -1 plays the timings once with no loop, so no cancel call is needed to end
        // a pattern.
        return VibrationEffect.createWaveform(timings, -1)
    }

    enum class Pattern {
        INCOMING_CALL,
        CONFIRMATION_NEEDED,
        ACTION_SUCCESS,
        ERROR_OR_UNKNOWN,
        LISTEN_START,
        COMMAND_UNDERSTOOD,
        NAVIGATION_TICK,
        CALL_ANSWERED,
        CALL_ENDED,
        DESTRUCTIVE_CONFIRMED,
        VOLUME_FIRST_STAGE,
        VOLUME_CONFIRMED,
        EXIT_TO_CLASSIC_ANDROID,
        RETURN_TO_ALLO_PAPA,
        FAST_EXIT_TICK,
        FAST_EXIT_CONFIRMED,
        HOLD_LISTEN_START,
        MIC_READY,
        HOLD_RELEASE,
        CLARIFICATION,
        EXECUTION_ARMED,
        CALL_PLACED,
        RINGER_SILENCED,
    }
}
