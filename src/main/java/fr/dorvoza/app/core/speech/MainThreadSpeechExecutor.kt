package fr.dorvoza.app.core.speech

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fait passer les opérations [android.speech.SpeechRecognizer] par le main thread,
 * via une file séquentielle.
 */
class MainThreadSpeechExecutor(
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) {

    private val busy = AtomicBoolean(false)
    private val queue = ArrayDeque<() -> Unit>()

    val isOnMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Exécute [action] sur le main thread (immédiat si déjà sur le main).
     * Toute invocation hors main est rapportée en violation.
     */
    fun runOnMain(action: () -> Unit) {
        if (isOnMainThread) {
            // Actions are still queued when already on main. An action started by another action
            // is appended and runs after the current one finishes, not nested inside it.
            enqueue(action)
        } else {
            Log.w(TAG, "Violation thread : opération SpeechRecognizer hors main thread — reportée")
            mainHandler.post { enqueue(action) }
        }
    }

    /** Version bloquante : attend la fin de [action] sur le main thread et relance son erreur. */
    fun runOnMainBlocking(action: () -> Unit) {
        if (isOnMainThread) {
            action()
            return
        }
        // This blocks the caller until the main thread runs the action. Calling it while the main
        // looper is stuck would wait forever.
        val latch = CountDownLatch(1)
        var error: Throwable? = null
        mainHandler.post {
            try {
                action()
            } catch (t: Throwable) {
                error = t
            } finally {
                latch.countDown()
            }
        }
        latch.await()
        error?.let { throw it }
    }

    private fun enqueue(action: () -> Unit) {
        queue.addLast(action)
        drain()
    }

    private fun drain() {
        // This guards against reentrancy. A nested call just appends and returns, and the outer
        // loop runs the new item.
        if (!busy.compareAndSet(false, true)) return
        try {
            while (queue.isNotEmpty()) {
                val next = queue.removeFirst()
                try {
                    // Exceptions are logged and swallowed so one failing action does not stop the
                    // rest of the queue. Errors, as opposed to exceptions, still propagate.
                    next()
                } catch (e: Exception) {
                    Log.w(TAG, "Action SpeechRecognizer échouée", e)
                }
            }
        } finally {
            busy.set(false)
            // This re-checks after releasing the flag, in case an item was queued between the loop
            // ending and the flag reset.
            if (queue.isNotEmpty()) drain()
        }
    }

    companion object {
        private const val TAG = "MainThreadSpeechExec"
    }
}
