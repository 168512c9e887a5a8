/*
 * Drives HoldToTalkSpeechController over a real SpeechRecognitionManager and
 * VoiceDiagnosticEngine, with the recognizer replaced by Robolectric's shadow, and records every
 * event the controller emits. A hold is start followed by the recognizer reporting ready.
 * Releasing is stopAndFinalize, after which the final recognition still arrives from the
 * recognizer. The tests cover one Final per hold, how a recognizer error is reported, that the
 * timeout of one stop does not end the next hold, and that a missing microphone permission fails
 * before any recognizer exists.
 */
package fr.dorvoza.app.core.speech

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import fr.dorvoza.app.core.audio.RecognitionBeepSuppressor
import fr.dorvoza.app.core.speech.HoldToTalkSpeechController.Event
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class HoldToTalkSpeechControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val controller = HoldToTalkSpeechController(
        SpeechRecognitionManager(context, RecognitionBeepSuppressor(context)),
        VoiceDiagnosticEngine(context),
    )
    /**
     * Events in emission order; the tests read them with filterIsInstance, last and single.
     */
    private val events = mutableListOf<Event>()

    @Before
    fun onDeviceEngineAndMicrophone() {
        // An on-device engine and the microphone permission are made available before each test,
        // so start reaches the recognizer unless a test revokes the permission.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun startHolding() {
        controller.start { events += it }
        // Idling the main looper lets the manager create its recognizer. The shadow's latest
        // recognizer is only the right one after that.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(Bundle())
    }

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * A Bundle shaped like a recognizer result, holding the single candidate under
     * RESULTS_RECOGNITION.
     */
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun releaseDeliversTheRecognizedPhraseOnce() {
        startHolding()
        recognizer().triggerOnPartialResults(results("appelle"))
        // The release comes between the partial and the final result. The final must still be
        // delivered after stopAndFinalize, and the partial "appelle" must not become a second
        // Final.
        controller.stopAndFinalize()
        recognizer().triggerOnResults(results("appelle Marie"))
        val finals = events.filterIsInstance<Event.Final>()
        assertEquals(listOf("appelle Marie"), finals.map { it.result.text })
        assertEquals(Event.Ended, events.last())
    }

    @Test
    fun recognizerErrorWhileHoldingGivesTemporaryErrorAndItsMessage() {
        startHolding()
        // ERROR_SERVER while holding ends the session in Idle with exactly one Error event.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SERVER)
        val error = events.filterIsInstance<Event.Error>().single()
        assertEquals(
            Event.Error(VoiceErrorMessages.TEMPORARY_ERROR, SpeechRecognizer.ERROR_SERVER, VoiceAvailabilityState.TemporaryError),
            error,
        )
        assertEquals(SpeechSessionState.Idle, controller.getState())
        val listening = VoiceDiagnosticResult(availability = VoiceAvailabilityState.Listening)
        // The diagnostic engine on its own gives the same mapping: a listening diagnosis plus
        // ERROR_SERVER becomes TemporaryError.
        val failed = VoiceDiagnosticEngine(context).withSessionProgress(listening, errorCode = SpeechRecognizer.ERROR_SERVER)
        assertEquals(VoiceAvailabilityState.TemporaryError, failed.availability)
    }

    @Test
    fun aNewHoldIsNotEndedByTheTimeoutOfTheStopBeforeIt() {
        startHolding()
        controller.stopAndFinalize()
        startHolding()
        events.clear()
        // Three seconds of looper time would run any timeout queued by the first stop. The new
        // hold must see no event and stay Listening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(emptyList<Event>(), events)
        assertEquals(SpeechSessionState.Listening, controller.getState())
    }

    @Test
    fun missingMicrophonePermissionStopsBeforeAnyRecognizer() {
        // The permission is denied after setUp granted it. start then reports PermissionDenied at
        // once, with no looper idling and no recognizer becoming ready.
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO)
        controller.start { events += it }
        val error = events.filterIsInstance<Event.Error>().single()
        assertEquals(VoiceErrorMessages.PERMISSION_DENIED to VoiceAvailabilityState.PermissionDenied, error.userMessage to error.availability)
    }
}
