/*
 * Turns raw volume-key events and a periodic onTick clock into a held-chord gesture. Fresh
 * key-downs move the machine from IDLE to ONE_KEY_DOWN, then to CHORDING once both keys are down
 * within chordJoinWindowMs. onTick then emits ChordTick and later Confirmed, and key-ups cancel a
 * chord in progress. Every timestamp comes from the caller, so one clock must feed all calls.
 */
package fr.dorvoza.app.core.hardware

/**
 * Machine a etats pure du geste principal :
 * 1ere pression -> press -> tick -> hold -> confirmation.
 *
 * Anti-piege explicite :
 * - si un appui arrive trop tard (hors join window), le cycle recommence ;
 * - si une touche est relachee avant confirmation, le flux annule.
 */
class DualVolumeKeyExitStateMachine(
    private var configuration: Configuration = Configuration(),
) {

    data class Configuration(
        val chordJoinWindowMs: Long = 500L,
        val tickThresholdMs: Long = 300L,
        val confirmThresholdMs: Long = 1_500L,
    ) {
        init {
            require(chordJoinWindowMs > 0L) { "chordJoinWindowMs doit être positif" }
            require(tickThresholdMs > 0L) { "tickThresholdMs doit être positif" }
            // Keeping confirm strictly above tick makes ChordTick come before Confirmed, because
            // onTick checks the confirm threshold only from TICKED.
            require(confirmThresholdMs > tickThresholdMs) {
                "confirmThresholdMs doit être strictement supérieur à tickThresholdMs"
            }
        }
    }

    enum class State {
        IDLE,
        ONE_KEY_DOWN,
        CHORDING,
        TICKED,
        CONFIRMED,
    }

    sealed class Event {
        data object ChordTick : Event()
        data object Confirmed : Event()
        data object CancelledByRelease : Event()
    }

    private var state: State = State.IDLE
    /**
     * Set only by fresh presses and cleared only by key-up or reset, so these flags stay true
     * after the machine drops back to IDLE with both keys still down.
     */
    private var volumeUpHeld: Boolean = false
    private var volumeDownHeld: Boolean = false
    private var firstKeyDownAtMs: Long = 0L
    private var chordStartMs: Long = 0L

    fun currentState(): State = state

    fun currentConfiguration(): Configuration = configuration

    /**
     * The new values apply from the next comparison, even in the middle of a gesture.
     */
    fun updateConfiguration(newConfiguration: Configuration) {
        configuration = newConfiguration
    }

    fun onVolumeUpKeyDown(nowMs: Long, isFreshPress: Boolean): Event? {
        // Auto-repeat events are dropped, so holding a key cannot restart the join window or the
        // chord timing.
        if (!isFreshPress) return null
        volumeUpHeld = true
        return onEitherKeyDown(nowMs)
    }

    fun onVolumeDownKeyDown(nowMs: Long, isFreshPress: Boolean): Event? {
        if (!isFreshPress) return null
        volumeDownHeld = true
        return onEitherKeyDown(nowMs)
    }

    fun onVolumeUpKeyUp(): Event? {
        volumeUpHeld = false
        return onEitherKeyUp()
    }

    fun onVolumeDownKeyUp(): Event? {
        volumeDownHeld = false
        return onEitherKeyUp()
    }

    fun onTick(nowMs: Long): Event? {
        return when (state) {
            State.ONE_KEY_DOWN -> {
                // With the defaults, Up at 1000 then Down at 1400 gives 400 ≤ 500, so the chord
                // starts at this tick's time; both keys held at 1600 or later resets to IDLE
                // instead.
                if (volumeUpHeld && volumeDownHeld && nowMs - firstKeyDownAtMs <= configuration.chordJoinWindowMs) {
                    startChord(nowMs)
                } else if (volumeUpHeld && volumeDownHeld) {
                    // Arrivees trop tardives entre les deux touches : reset explicite.
                    state = State.IDLE
                } else if (nowMs - firstKeyDownAtMs > configuration.chordJoinWindowMs) {
                    // Premiere touche seule depuis trop longtemps : on abandonne le flux.
                    state = State.IDLE
                }
                null
            }

            State.CHORDING -> {
                // Both thresholds count from chordStartMs, not from the first press: a chord
                // started at 1400 ticks at 1700 or later and confirms at 2900 or later.
                if (nowMs - chordStartMs >= configuration.tickThresholdMs) {
                    state = State.TICKED
                    Event.ChordTick
                } else {
                    null
                }
            }

            State.TICKED -> {
                if (nowMs - chordStartMs >= configuration.confirmThresholdMs) {
                    state = State.CONFIRMED
                    Event.Confirmed
                } else {
                    null
                }
            }

            else -> null
        }
    }

    fun reset() {
        state = State.IDLE
        volumeUpHeld = false
        volumeDownHeld = false
        firstKeyDownAtMs = 0L
        chordStartMs = 0L
    }

    private fun onEitherKeyDown(nowMs: Long): Event? {
        // The second fresh press lands within the window: Up at 1000 and Down at 1400 start the
        // chord at 1400.
        if (volumeUpHeld && volumeDownHeld && state == State.ONE_KEY_DOWN &&
            nowMs - firstKeyDownAtMs <= configuration.chordJoinWindowMs
        ) {
            startChord(nowMs)
            return null
        }

        // Both keys are held, but the press is outside the window or in another state, so the
        // later press becomes the new first press. Down at 1600 after Up at 1000 sets
        // firstKeyDownAtMs to 1600, and the next onTick within 500 ms starts the chord.
        if (volumeUpHeld && volumeDownHeld) {
            // Arrivees decalees entre les deux touches : conserver l'ouverture du geste.
            firstKeyDownAtMs = nowMs
            state = State.ONE_KEY_DOWN
            return null
        }

        // A single press in any other state, such as CONFIRMED, leaves the state and the timestamp
        // unchanged.
        if (state == State.IDLE) {
            firstKeyDownAtMs = nowMs
            state = State.ONE_KEY_DOWN
        }

        return null
    }

    private fun onEitherKeyUp(): Event? {
        when (state) {
            State.CHORDING,
            State.TICKED -> {
                val previous = state
                state = State.IDLE
                // A release before the tick cancels silently; only a chord that has already ticked
                // reports CancelledByRelease.
                return if (previous == State.TICKED) Event.CancelledByRelease else null
            }

            else -> {
                // From ONE_KEY_DOWN or CONFIRMED, releasing one of two keys keeps the state; only
                // releasing both returns to IDLE.
                if (!volumeUpHeld && !volumeDownHeld) {
                    state = State.IDLE
                }
                return null
            }
        }
    }

    private fun startChord(nowMs: Long) {
        chordStartMs = nowMs
        state = State.CHORDING
    }
}
