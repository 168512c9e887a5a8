/*
 * Drives CallActivity through the in-call service from startInCallService. Each test adds a
 * TelecomTestCall to the service, waits for the service to start the call screen, then builds the
 * activity with Robolectric and sends it raw touch taps. Results are read back from the fake
 * call's request log, the service's audio state and the text the app spoke. Tap counts mean
 * different things by call state: while ringing, two taps reject and three silence the ringer if
 * the caregiver allows it; on an active call, one tap turns on the speaker and three mute.
 */
package fr.dorvoza.app.feature.callui

import android.content.Intent
import android.os.SystemClock
import android.telecom.Call
import android.telecom.CallAudioState
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import fr.dorvoza.app.DorvoZaApplication
import fr.dorvoza.app.feature.clearStore
import fr.dorvoza.app.service.TelecomTestCall
import fr.dorvoza.app.service.spokenTexts
import fr.dorvoza.app.service.startInCallService
import fr.dorvoza.app.service.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val app: DorvoZaApplication = ApplicationProvider.getApplicationContext()
    /**
     * A new service per test instance, as JUnit creates one instance for each test method.
     */
    private val service = startInCallService()

    @After
    fun clearStoredData() = clearStore()

    @Test
    fun answerFromTheNotificationReachesTheCall() {
        val telecom = TelecomTestCall("0612345678")

        openCallScreen(telecom, CallActivity.AUTO_ACTION_ANSWER)

        // The auto action in the intent extra answers with no tap at all, and answerCall must be
        // the only request sent.
        assertEquals(listOf("answerCall"), telecom.requests)
    }

    @Test
    fun twoTapsRejectTheRingingCall() {
        val telecom = TelecomTestCall("0612345678")
        val activity = openCallScreen(telecom)

        tap(activity, times = 2)

        // Taps are gathered over a window before they act, so the reject arrives later; the log is
        // read only once something is in it.
        waitUntil { telecom.requests.isNotEmpty() }
        assertEquals(listOf("rejectCall"), telecom.requests)
    }

    @Test
    fun threeTapsSilenceTheRingerOnlyWhenTheCaregiverAllowsIt() {
        val settings = app.container.caregiverSettingsRepository
        val telecom = TelecomTestCall("0700000001")
        val activity = openCallScreen(telecom)

        // The setting changes after the screen is open, so the taps must be resolved against the
        // stored flag at that moment.
        runBlocking { settings.updateSettings { it.copy(incomingCallSilenceTripleTapEnabled = false) } }
        tap(activity, times = 3)
        var rounds = 0 // about a second, well past the multi-tap window
        waitUntil { ++rounds > 20 }
        assertFalse(SILENCED in spokenTexts())

        runBlocking { settings.updateSettings { it.copy(incomingCallSilenceTripleTapEnabled = true) } }
        tap(activity, times = 3)
        waitUntil { SILENCED in spokenTexts() }
        // The call keeps ringing: neither answered nor rejected.
        assertEquals(emptyList<String>(), telecom.requests)
    }

    @Test
    fun activeCallTapsToggleSpeakerAndMicrophoneAndTheScreenClosesWhenTheCallEnds() {
        val telecom = TelecomTestCall("0612345678", Call.STATE_ACTIVE)
        val activity = openCallScreen(telecom)

        tap(activity, times = 1)
        // On an active call a single tap routes audio to the speaker, and three taps then mute the
        // microphone.
        waitUntil { service.callAudioState.route == CallAudioState.ROUTE_SPEAKER }
        tap(activity, times = 3)
        waitUntil { service.callAudioState.isMuted }

        // Removing the call from the service ends it, and the screen must then finish by itself.
        service.onCallRemoved(telecom.call)
        waitUntil { activity.isFinishing }
    }

    private fun openCallScreen(telecom: TelecomTestCall, autoAction: String? = null): CallActivity {
        service.onCallAdded(telecom.call)
        // The service opens the call screen once the call is attached and logged.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The started intent is only awaited, not reused: a fresh intent carrying the auto action
        // (null for none) builds the activity, and setup() takes it through create, start and
        // resume.
        val intent = Intent(app, CallActivity::class.java).putExtra(CallActivity.EXTRA_AUTO_ACTION, autoAction)
        return Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
    }

    private fun tap(activity: CallActivity, times: Int) {
        val screen = activity.window.decorView
        repeat(times) {
            // Each tap is a down and an up 50 ms apart at the same point, sharing one downTime;
            // the taps of one call follow each other with no pause, so they fall in a single
            // multi-tap window.
            val downAt = SystemClock.uptimeMillis()
            screen.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, 200f, 400f, 0))
            screen.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt + 50, MotionEvent.ACTION_UP, 200f, 400f, 0))
        }
    }

    private companion object {
        /**
         * Must match the app's spoken sentence exactly, as it is looked up in spokenTexts() by
         * equality.
         */
        const val SILENCED = "Sonnerie coupée. L'appel continue."
    }
}
