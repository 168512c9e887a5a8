package fr.dorvoza.app.core.hardware

/**
 * Machine à états temporelle de l'appui long sur le bouton volume +.
 *
 * Cette classe gère uniquement la logique du temps et des transitions, sans aucune dépendance
 * Android, ce qui la rend facilement testable.
 *
 * Contrat :
 * - Le consommateur pousse des événements via [onKeyDown]/[onKeyUp] et peut interroger le
 *   passage au prochain stade via [onTick] (idéalement à chaque frame ou via un timer Kotlin).
 * - Les retours utilisateur (vibration + voix) ne sont PAS émis ici : ils sont déclenchés
 *   par le contrôleur d'effets qui interprète les [Event] renvoyés.
 *
 * Stades :
 *   IDLE -> [onKeyDown] -> PRESSING -> [onTick:5s] -> FIRST_STAGE_ANNOUNCED
 *   -> [onTick:+3s] -> CONFIRMED
 *   [onKeyUp] ramène toujours à IDLE ; depuis FIRST_STAGE_ANNOUNCED, il renvoie
 *   [Event.CancelledByRelease].
 */
class VolumeLongPressStateMachine(
    private var configuration: Configuration = Configuration(),
) {

    /**
     * @property firstStageThresholdMs délai avant le premier stade (vibration + voix).
     * @property extraHoldMs délai supplémentaire après le premier stade avant confirmation.
     *   Le seuil cumulé de confirmation = [firstStageThresholdMs] + [extraHoldMs] (= 8 s par défaut).
     */
    data class Configuration(
        val firstStageThresholdMs: Long = 5_000L,
        val extraHoldMs: Long = 3_000L,
    ) {
        /**
         * With defaults, 5 000 + 3 000 = 8 000 ms measured from the press start, not from the
         * first stage.
         */
        val confirmationThresholdMs: Long get() = firstStageThresholdMs + extraHoldMs

        init {
            // Zero or negative values would let a single down event, or a single check, jump
            // stages and confirm without a real hold.
            require(firstStageThresholdMs > 0) { "firstStageThresholdMs doit être positif" }
            require(extraHoldMs > 0) { "extraHoldMs doit être positif" }
        }
    }

    enum class State { IDLE, PRESSING, FIRST_STAGE_ANNOUNCED, CONFIRMED }

    sealed class Event {
        /** Premier seuil atteint : déclencher vibration forte + voix. */
        data object FirstStageReached : Event()

        /** Second seuil atteint : déclencher vibration longue + voix + action de lancement. */
        data object Confirmed : Event()

        /** Touche relâchée après le premier seuil, avant la confirmation : annulation propre. */
        data object CancelledByRelease : Event()
    }

    private var state: State = State.IDLE
    private var pressStartMs: Long = 0L

    fun updateConfiguration(newConfiguration: Configuration) {
        configuration = newConfiguration
    }

    fun currentConfiguration(): Configuration = configuration

    fun currentState(): State = state

    /**
     * Appelé à chaque `ACTION_DOWN` issu de la touche volume +.
     *
     * @param isFreshPress `false` si l'event correspond à un repeat (auto-repeat du système) :
     *   dans ce cas, le timer n'est pas réinitialisé mais les seuils sont tout de même vérifiés.
     */
    fun onKeyDown(nowMs: Long, isFreshPress: Boolean): Event? {
        // A repeat, or a fresh press when not IDLE, keeps the original pressStartMs so the hold
        // time keeps counting.
        if (isFreshPress && state == State.IDLE) {
            pressStartMs = nowMs
            state = State.PRESSING
        }
        return checkThresholds(nowMs)
    }

    /**
     * Appelé périodiquement pendant l'appui (timer Kotlin) pour détecter
     * le passage au seuil sans attendre un repeat matériel.
     */
    fun onTick(nowMs: Long): Event? = if (state == State.IDLE) null else checkThresholds(nowMs)

    private fun checkThresholds(nowMs: Long): Event? {
        // CONFIRMED is terminal until onKeyUp or reset; this stops Confirmed being emitted twice.
        if (state == State.IDLE || state == State.CONFIRMED) return null
        val held = nowMs - pressStartMs

        return when {
            // Only one stage advances per call: a long gap between calls yields FirstStageReached
            // first and Confirmed on a later call.
            state == State.PRESSING && held >= configuration.firstStageThresholdMs -> {
                state = State.FIRST_STAGE_ANNOUNCED
                Event.FirstStageReached
            }
            state == State.FIRST_STAGE_ANNOUNCED && held >= configuration.confirmationThresholdMs -> {
                state = State.CONFIRMED
                Event.Confirmed
            }
            else -> null
        }
    }

    /** Appelé au relâchement. Retourne [Event.CancelledByRelease] si le premier seuil avait été atteint. */
    fun onKeyUp(nowMs: Long): Event? {
        val previous = state
        // Release always returns to IDLE; pressStartMs is kept but is overwritten on the next
        // fresh press.
        state = State.IDLE
        // Releasing in PRESSING is silent, and releasing after CONFIRMED emits nothing, since the
        // action already fired.
        return if (previous == State.FIRST_STAGE_ANNOUNCED) Event.CancelledByRelease else null
    }

    fun reset() {
        // Unlike onKeyUp, this never emits an event, so pausing the host cancels without the
        // cancel message.
        state = State.IDLE
        pressStartMs = 0L
    }
}
