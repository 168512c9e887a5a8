/*
 * Checks that the gesture tutorial stays on its first step after a double tap but moves on after a
 * single tap, and that two quick single taps still advance it by one step only. The view model
 * speaks and vibrates through the app container's managers. After each gesture the main looper is
 * advanced three seconds, so the step transition can run before stepIndex is read.
 */
package fr.dorvoza.app.feature.gesturetraining

import android.os.Looper
import fr.dorvoza.app.core.gestures.ResolvedGesture
import fr.dorvoza.app.feature.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GestureTrainingTest {

    @Test
    fun tutorialAdvancesOnlyOnTheExpectedGesture() {
        val viewModel = GestureTrainingViewModel(
            voiceFeedbackManager = app.container.voiceFeedbackManager,
            vibrationController = app.container.vibrationController,
        )
        viewModel.start()
        val looper = shadowOf(Looper.getMainLooper())

        viewModel.onGestureDetected(ResolvedGesture.Tap(2))
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(0, viewModel.stepIndex.value)

        // Made twice within the transition delay, the expected gesture still moves on one step.
        viewModel.onGestureDetected(ResolvedGesture.Tap(1))
        viewModel.onGestureDetected(ResolvedGesture.Tap(1))
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(1, viewModel.stepIndex.value)
    }
}
