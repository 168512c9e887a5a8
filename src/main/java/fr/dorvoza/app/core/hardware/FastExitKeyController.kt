package fr.dorvoza.app.core.hardware

import android.view.KeyEvent
import fr.dorvoza.app.core.vibration.VibrationController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Pont runtime entre les `KeyEvent` bruts d'Activité et les deux machines
 * d'état ([DualVolumeKeyExitStateMachine], [SingleKeyFastExitStateMachine]).
 *
 * Responsabilités :
 * - sélectionner le mode actif via [ExitGestureConflictDetector] à la
 *   construction (et re-interroger explicitement via [refreshMode]) ;
 * - démarrer/arrêter une boucle `Ticker` (100 ms) tant qu'un maintien est
 *   potentiellement actif ;
 * - router les `Event` émis par les machines vers [VibrationController]
 *   ([VibrationController.Pattern]) et [speak] ;
 * - réinitialiser les deux machines quand l'hôte est mis en pause
 *   ([onHostPaused]).
 *
 * Le mode sélectionné reste actif jusqu'au prochain appel à [refreshMode].
 */
class FastExitKeyController(
    private val speak: (String) -> Unit,
    private val vibrationController: VibrationController,
    private val conflictDetector: ExitGestureConflictDetector,
    private val dualKeyMachine: DualVolumeKeyExitStateMachine = DualVolumeKeyExitStateMachine(),
    private val singleKeyMachine: SingleKeyFastExitStateMachine = SingleKeyFastExitStateMachine(),
    private val onConfirmed: () -> Unit,
) {
    private var tickerJob: Job? = null
    private var activeDecision: ExitGestureModeDecision = conflictDetector.currentDecision()

    /** Mode sélectionné au moment de la dernière vérification explicite. */
    fun activeMode(): ExitGestureMode = activeDecision.mode

    fun activeModeLabel(): String = when (activeDecision.mode) {
        ExitGestureMode.DUAL_VOLUME_KEYS -> "Deux touches de volume"
        ExitGestureMode.SINGLE_VOLUME_KEY_FALLBACK -> "Volume + seul"
    }

    fun activeModeReason(): String = activeDecision.reason

    /** Re-interroge explicitement le détecteur et met à jour le mode actif. */
    fun refreshMode() {
        activeDecision = conflictDetector.currentDecision()
    }

    /**
     * repeatCount is zero only for the first down event of a hold; auto-repeats while held reuse
     * the running ticker instead of launching a second one.
     */
    fun onVolumeUpKeyDown(event: KeyEvent, nowMs: Long, scope: CoroutineScope) {
        val isInitialPress = event.repeatCount == 0
        if (isInitialPress) {
            startTicker(scope)
        }
        // The mode is read on every event, so a refreshMode call during a hold sends the remaining
        // events to the other machine without resetting the first.
        when (activeDecision.mode) {
            ExitGestureMode.DUAL_VOLUME_KEYS ->
                handleDualEvent(dualKeyMachine.onVolumeUpKeyDown(nowMs, isInitialPress))
            ExitGestureMode.SINGLE_VOLUME_KEY_FALLBACK ->
                handleSingleEvent(singleKeyMachine.onKeyDown(nowMs, isInitialPress))
        }
    }

    fun onVolumeUpKeyUp(nowMs: Long) {
        when (activeDecision.mode) {
            ExitGestureMode.DUAL_VOLUME_KEYS -> {
                handleDualEvent(dualKeyMachine.onVolumeUpKeyUp())
                // In dual mode the other key may still be held, so the ticker keeps running until
                // the dual machine reports IDLE.
                stopTickerIfIdle()
            }
            ExitGestureMode.SINGLE_VOLUME_KEY_FALLBACK -> {
                handleSingleEvent(singleKeyMachine.onKeyUp())
                // In single-key mode any release ends the hold, so the ticker stops
                // unconditionally.
                stopTicker()
            }
        }
    }

    fun onVolumeDownKeyDown(event: KeyEvent, nowMs: Long, scope: CoroutineScope) {
        // Volume- is ignored entirely in single-key mode, including for starting the ticker.
        if (activeDecision.mode != ExitGestureMode.DUAL_VOLUME_KEYS) {
            // En mode Volume + seul, Volume- n'est pas traité pour la sortie.
            return
        }
        if (event.repeatCount == 0) {
            startTicker(scope)
        }
        handleDualEvent(dualKeyMachine.onVolumeDownKeyDown(nowMs, event.repeatCount == 0))
    }

    fun onVolumeDownKeyUp(nowMs: Long) {
        if (activeDecision.mode != ExitGestureMode.DUAL_VOLUME_KEYS) {
            return
        }
        handleDualEvent(dualKeyMachine.onVolumeDownKeyUp())
        stopTickerIfIdle()
    }

    /**
     * Arrête le ticker et, quelle que soit la machine active, abandonne
     * toute action en attente.
     */
    fun onHostPaused() {
        // Both machines are reset, not just the active one, so a hold left half-done before a mode
        // change cannot fire after resume.
        stopTicker()
        dualKeyMachine.reset()
        singleKeyMachine.reset()
    }

    private fun startTicker(scope: CoroutineScope) {
        // Guards against two concurrent loops ticking the same machine twice per interval.
        if (tickerJob?.isActive == true) {
            return
        }
        tickerJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first tick lands 100 ms after the initial press
                // rather than immediately.
                delay(TICK_INTERVAL_MS)
                // Ticks use wall-clock time while key events pass their own nowMs; the machines
                // compare both, so callers should supply the same clock.
                val nowMs = System.currentTimeMillis()
                when (activeDecision.mode) {
                    ExitGestureMode.DUAL_VOLUME_KEYS -> handleDualEvent(dualKeyMachine.onTick(nowMs))
                    ExitGestureMode.SINGLE_VOLUME_KEY_FALLBACK ->
                        handleSingleEvent(singleKeyMachine.onTick(nowMs))
                }
            }
        }
    }

    private fun stopTicker() {
        tickerJob?.cancel()
        // Nulling the job lets the next initial press start a fresh loop even if cancellation has
        // not completed yet.
        tickerJob = null
    }

    private fun stopTickerIfIdle() {
        // Only the dual machine is checked, since this is called only from dual-mode release
        // paths.
        if (dualKeyMachine.currentState() == DualVolumeKeyExitStateMachine.State.IDLE) {
            stopTicker()
        }
    }

    private fun handleDualEvent(event: DualVolumeKeyExitStateMachine.Event?) {
        when (event) {
            DualVolumeKeyExitStateMachine.Event.ChordTick ->
                vibrationController.vibrate(VibrationController.Pattern.FAST_EXIT_TICK)
            DualVolumeKeyExitStateMachine.Event.Confirmed -> confirmExit()
            DualVolumeKeyExitStateMachine.Event.CancelledByRelease -> announceCancelled()
            // Most calls produce no event; null is the normal quiet case.
            null -> Unit
        }
    }

    private fun handleSingleEvent(event: SingleKeyFastExitStateMachine.Event?) {
        when (event) {
            SingleKeyFastExitStateMachine.Event.ProgressTick ->
                vibrationController.vibrate(VibrationController.Pattern.FAST_EXIT_TICK)
            SingleKeyFastExitStateMachine.Event.Confirmed -> confirmExit()
            SingleKeyFastExitStateMachine.Event.CancelledByRelease -> announceCancelled()
            null -> Unit
        }
    }

    private fun confirmExit() {
        // Vibration and speech are triggered before onConfirmed, so the feedback is requested
        // while the host is still in front.
        vibrationController.vibrate(VibrationController.Pattern.FAST_EXIT_CONFIRMED)
        speak(FastExitPhrases.EXIT_ANNOUNCEMENT)
        onConfirmed()
    }

    private fun announceCancelled() {
        speak(FastExitPhrases.CANCELLED)
    }

    companion object {
        private const val TICK_INTERVAL_MS = 100L
    }
}
