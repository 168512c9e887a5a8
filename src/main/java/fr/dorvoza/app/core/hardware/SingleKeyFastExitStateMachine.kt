package fr.dorvoza.app.core.hardware

/**
 * Holds one press at a time: IDLE to PRESSING on a fresh key-down, PRESSING to CONFIRMED once held
 * long enough, and back to IDLE on key-up or reset.
 */
class SingleKeyFastExitStateMachine(
    private var configuration: Configuration = Configuration(),
) {

    data class Configuration(
        val progressIntervalMs: Long = 300L,
        val confirmThresholdMs: Long = 1500L,
    ) {
        init {
            require(progressIntervalMs > 0L) { "progressIntervalMs doit être positif" }
            require(confirmThresholdMs > 0L) { "confirmThresholdMs doit être positif" }
        }
    }

    sealed class Event {
        data object ProgressTick : Event()
        data object Confirmed : Event()
        data object CancelledByRelease : Event()
    }

    private var pressStartMs: Long = 0L
    private var state: State = State.IDLE

    /**
     * Index du dernier palier émis depuis le début de l'appui, pour ne pas
     * ré-émettre un tick sur chaque onTick tant que la progression ne change pas
     * de palier.
     */
    private var lastEmittedTickIndex: Int = -1

    enum class State { IDLE, PRESSING, CONFIRMED }

    fun currentState(): State = state

    fun currentConfiguration(): Configuration = configuration

    /**
     * Takes effect on the next onTick, even in the middle of a press, since pressStartMs is kept.
     */
    fun updateConfiguration(newConfiguration: Configuration) {
        configuration = newConfiguration
    }

    /**
     * Appelé à réception d'un KEYDOWN. Démarre un appui uniquement depuis l'état
     * [State.IDLE].
     *
     * @param nowMs horloge monotone (SystemClock.elapsedRealtime() recommandé).
     * @param isFreshPress vrai si l'événement correspond au TOUT DÉBUT d'un nouvel appui
     *   (c'est-à-dire qu'aucun autre appui n'est en cours). La répétition d'un appui
     *   déjà en cours est ignorée, sinon la progression repartirait de zéro à chaque
     *   répétition.
     */
    fun onKeyDown(nowMs: Long, isFreshPress: Boolean): Event? {
        if (isFreshPress && state == State.IDLE) {
            pressStartMs = nowMs
            state = State.PRESSING
            // Index 0 matches the tick returned just below, so the first onTick before 300 ms
            // emits nothing.
            lastEmittedTickIndex = 0
            return Event.ProgressTick
        }
        return null
    }

    /**
     * Émet [Event.ProgressTick] quand on franchit un nouveau palier de
     * [Configuration.progressIntervalMs], [Event.Confirmed] quand le seuil total
     * est atteint.
     */
    fun onTick(nowMs: Long): Event? {
        if (state != State.PRESSING) return null
        val heldMs = nowMs - pressStartMs
        // Confirmation is checked before the tick step so that a late onTick past the threshold
        // confirms instead of emitting one last tick.
        if (heldMs >= configuration.confirmThresholdMs) {
            state = State.CONFIRMED
            return Event.Confirmed
        }
        // With the defaults, 700 ms held gives index 2 (700 / 300); the 1500 ms threshold is
        // checked first, so index 5 is never reached.
        val tickIndex = (heldMs / configuration.progressIntervalMs).toInt()
        if (tickIndex > lastEmittedTickIndex) {
            lastEmittedTickIndex = tickIndex
            return Event.ProgressTick
        }
        return null
    }

    fun onKeyUp(): Event? {
        val previous = state
        // Any key-up returns to IDLE, so a confirmed press must be released before a new fresh
        // press can start.
        state = State.IDLE
        return when (previous) {
            State.PRESSING -> Event.CancelledByRelease
            // CONFIRMED et IDLE : l'action a déjà été émise ou rien ne se passait.
            State.CONFIRMED -> null
            State.IDLE -> null
        }
    }

    fun reset() {
        state = State.IDLE
        pressStartMs = 0L
        lastEmittedTickIndex = -1
    }
}
