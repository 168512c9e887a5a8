/*
 * Checks that VoiceFeedbackManager accepts speech before its engine is ready. The phrase is held
 * until the shadow engine reports success and the main looper has run, then spoken, and its onDone
 * callback runs.
 */
package fr.dorvoza.app.core.tts

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceFeedbackManagerTest {

    @Test
    fun speechIsQueuedUntilTheEngineIsReadyThenSpoken() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        val manager = VoiceFeedbackManager(ApplicationProvider.getApplicationContext())
        manager.initialize()
        var done = false
        manager.speak("Bonjour Papa", onDone = { done = true })
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing is spoken before onInit, even though speak has already returned.
        assertEquals(emptyList<String>(), engine.spokenTextList)

        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Idling the looper lets the queued phrase and its completion callback run.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("Bonjour Papa"), engine.spokenTextList)
        assertTrue(done)
    }
}
