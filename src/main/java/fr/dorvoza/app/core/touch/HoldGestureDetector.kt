package fr.dorvoza.app.core.touch

/**
 * Moteur pur de reconnaissance du maintien.
 *
 * Une session demarre sur FingerDown et ne produit aucune decision
 * tant que le seuil de maintien n'est pas atteint ; le maintien n'est
 * signale que par [HoldGestureDecision.HoldStarted].
 *
 * Condition de maintien confirme : une session dure au moins
 * [holdRecognitionDelayMs] (par defaut [DEFAULT_HOLD_RECOGNITION_DELAY_MS]).
 */
class HoldGestureDetector(
    private val holdRecognitionDelayMs: Long = DEFAULT_HOLD_RECOGNITION_DELAY_MS,
    private val movementTolerance: TouchMovementTolerance = TouchMovementTolerance(),
) {

    /**
     * Holding is only entered through checkHoldRecognition, never from onTouch alone.
     */
    var state: TouchSessionState = TouchSessionState.Idle
        private set

    private var downTimestampMs = 0L
    private var originX = 0f
    private var originY = 0f
    private var holdAnnounced = false

    fun reset() {
        state = TouchSessionState.Idle
        downTimestampMs = 0L
        originX = 0f
        originY = 0f
        holdAnnounced = false
    }

    fun onTouch(event: HoldTouchEvent): HoldGestureDecision? {
        return when (event) {
            is HoldTouchEvent.FingerDown -> onDown(event)
            is HoldTouchEvent.FingerMove -> onMove(event)
            is HoldTouchEvent.FingerUp -> onUp(event)
            is HoldTouchEvent.Cancelled -> onCancel(event)
        }
    }

    /**
     * Verification periodique : si le doigt est toujours en FingerDown apres
     * [holdRecognitionDelayMs], le maintien est confirme et
     * [HoldGestureDecision.HoldStarted] est emis une seule fois.
     */
    fun checkHoldRecognition(nowMs: Long): HoldGestureDecision? {
        // holdAnnounced keeps HoldStarted to once per session even if polled again after the
        // threshold.
        if (state != TouchSessionState.FingerDown || holdAnnounced) return null
        // With the default 400 ms and a down at 1000, a check at 1399 returns null and one at 1400
        // confirms.
        if (nowMs - downTimestampMs < holdRecognitionDelayMs) return null
        state = TouchSessionState.Holding
        holdAnnounced = true
        return HoldGestureDecision.HoldStarted(nowMs)
    }

    private fun onDown(event: HoldTouchEvent.FingerDown): HoldGestureDecision? {
        // Un nouveau FingerDown pendant une session deja en cours
        // n'ecrase pas la session.
        if (state == TouchSessionState.FingerDown || state == TouchSessionState.Holding) {
            // The first down's timestamp and origin are kept, so duration still counts from the
            // original press.
            return null
        }
        state = TouchSessionState.FingerDown
        downTimestampMs = event.timestampMs
        originX = event.x
        originY = event.y
        holdAnnounced = false
        // Jamais de decision ici : attendre le seuil ou le FingerUp.
        return null
    }

    private fun onMove(event: HoldTouchEvent.FingerMove): HoldGestureDecision? {
        // Moves after Released, Cancelled or Idle are ignored without a decision.
        if (state != TouchSessionState.FingerDown && state != TouchSessionState.Holding) {
            return null
        }
        // Le deplacement est mesure mais ne clot pas la session : le
        // maintien continue tant que le doigt est appuye.
        @Suppress("UNUSED_VARIABLE")
        val movedTooFar = !movementTolerance.isWithinTolerance(
            originX, originY, event.x, event.y,
        )
        // Movement distance does not affect this result: only the Holding state decides whether
        // HoldContinued is emitted.
        return if (state == TouchSessionState.Holding) {
            HoldGestureDecision.HoldContinued(event.timestampMs)
        } else {
            // Tant que le seuil n'est pas atteint, rien n'est emis.
            null
        }
    }

    private fun onUp(event: HoldTouchEvent.FingerUp): HoldGestureDecision {
        // With no prior FingerDown, downTimestampMs is 0, so the duration equals the up timestamp.
        val duration = (event.timestampMs - downTimestampMs).coerceAtLeast(0L)
        return when (state) {
            TouchSessionState.Holding -> {
                state = TouchSessionState.Released
                HoldGestureDecision.HoldReleased(duration, event.timestampMs)
            }
            // holdAnnounced is only set together with Holding, so in this branch it is normally
            // false.
            TouchSessionState.FingerDown -> {
                state = TouchSessionState.Released
                if (holdAnnounced) {
                    HoldGestureDecision.HoldReleased(duration, event.timestampMs)
                } else {
                    // Le doigt est parti avant le seuil : tap court.
                    HoldGestureDecision.ShortPress(duration, event.timestampMs)
                }
            }
            else -> {
                // Up from Idle, Released or Cancelled still yields a ShortPress rather than null.
                state = TouchSessionState.Released
                HoldGestureDecision.ShortPress(duration, event.timestampMs)
            }
        }
    }

    private fun onCancel(event: HoldTouchEvent.Cancelled): HoldGestureDecision {
        // Must be computed before state is overwritten with Cancelled.
        val wasActive = state == TouchSessionState.FingerDown ||
            state == TouchSessionState.Holding
        state = TouchSessionState.Cancelled
        // holdAnnounced survives Released, so wasActive keeps a cancel after release from
        // reporting HoldCancelled.
        return if (wasActive && holdAnnounced) {
            HoldGestureDecision.HoldCancelled(event.timestampMs)
        } else {
            // Annulation avant maintien confirme.
            HoldGestureDecision.ShortPress(0L, event.timestampMs)
        }
    }

    /**
     * Floor and ceiling are not enforced by the constructor; any delay passed in is used as given.
     */
    companion object {
        /** Seuil par defaut. */
        const val DEFAULT_HOLD_RECOGNITION_DELAY_MS = 400L
        /** Seuil plancher. */
        const val MIN_HOLD_RECOGNITION_DELAY_MS = 80L
        /** Seuil plafond. */
        const val MAX_HOLD_RECOGNITION_DELAY_MS = 600L
    }
}
