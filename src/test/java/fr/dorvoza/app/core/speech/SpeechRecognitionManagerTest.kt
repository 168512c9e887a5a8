/*
 * Tests SpeechRecognitionManager directly, listening through Robolectric's shadow recognizer. It
 * checks the events a recognition yields, which engine is picked, how errors are reported, and
 * what happens when no engine exists. An EngineSelected event records the choice between the
 * on-device and the standard recognizer. A standard recognizer only exists here once
 * installStandardService has registered one with the package manager.
 */
package fr.dorvoza.app.core.speech

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import fr.dorvoza.app.core.audio.RecognitionBeepSuppressor
import fr.dorvoza.app.core.speech.SpeechRecognitionManager.Event
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SpeechRecognitionManagerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val manager = SpeechRecognitionManager(context, RecognitionBeepSuppressor(context))
    private val events = mutableListOf<Event>()

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    /**
     * Registers a service answering the RecognitionService interface in the shadow package
     * manager, so a standard recognizer counts as installed.
     */
    private fun installStandardService() {
        val component = ComponentName("com.example.asr", "com.example.asr.Recognizer")
        shadowOf(context.packageManager).apply {
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    @Test
    fun recognizedPhraseReachesCallerAsResult() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        manager.startListening { events += it }
        // The recognizer is created on the main looper, so the looper is idled before any callback
        // is triggered.
        shadowOf(Looper.getMainLooper()).idle()
        recognizer().triggerOnPartialResults(results("appelle"))
        recognizer().triggerOnResults(results("appelle Marie"))
        // The partial result is second to last and the final result last, so both reach the caller
        // in order, after earlier events such as the engine choice.
        assertEquals(Event.PartialResult("appelle"), events[events.size - 2])
        assertEquals(Event.Result("appelle Marie"), events.last())
    }

    @Test
    fun onDeviceEngineIsPreferredUnlessStandardIsAsked() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        installStandardService()
        manager.startListening { events += it }
        // Asking for the standard engine for hold-to-talk switches to it even though on-device is
        // available, and the event marks that a fallback was announced.
        manager.startHoldToTalkListening({ events += it }, preferStandardImmediate = true)
        val engines = events.filterIsInstance<Event.EngineSelected>()
        assertEquals(SelectedRecognizerType.ON_DEVICE, engines[0].type)
        assertEquals(SelectedRecognizerType.STANDARD to true, engines[1].type to engines[1].announcedFallback)
    }

    @Test
    fun silenceAndNoMatchBecomeNoMatchOtherErrorsKeepTheirCode() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        manager.startListening { events += it }
        shadowOf(Looper.getMainLooper()).idle()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        recognizer().triggerOnError(SpeechRecognizer.ERROR_AUDIO)
        // A speech timeout is reported as NoMatch, not as an error, while ERROR_AUDIO keeps its
        // code.
        assertEquals(listOf(Event.NoMatch, Event.Error(SpeechRecognizer.ERROR_AUDIO)), events.takeLast(2))
    }

    @Test
    fun noEngineAtAllGivesErrorMinusOne() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        manager.startListening { events += it }
        // With no on-device engine and no standard service installed, startListening reports
        // Error(-1) and nothing else, not even an EngineSelected event.
        assertEquals(listOf(Event.Error(-1)), events)
    }
}
